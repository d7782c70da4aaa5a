/*
 * Tracks which interactable each touch pointer holds, keyed by pointer id in mPressed, and turns
 * each batch of motion events into press, drag and release calls. A down event, or a move by a
 * pointer that holds nothing, hit-tests the interactables in list order; the pointer claims the
 * first one hit unless another pointer already holds it. Moves replay the batched history and then
 * the current position as drags. A pointer-up releases one pointer, while up and cancel release
 * all of them. Positions are scaled and Y-flipped with the base-class ratios, so setOffsetWidths
 * must run first.
 */
package se.evtaro.tanks.game.input;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import se.evtaro.tanks.model.Interactable;
import se.evtaro.tanks.util.FlipableList;
import se.evtaro.tanks.util.Log;

public class MultiTouch extends InputTouch {
	private static final boolean DEBUG = false;
	/**
	 * Starts with 11 slots and grows on demand; it persists across calls, so a press made in one
	 * batch is still held in the next.
	 */
	Interactable[] mPressed = new Interactable[11];
	@Override
	public void processEvents(FlipableList<MotionEvent> events, List<Interactable> interactables) {
		StringBuilder sb = null, sb2 = null;
		if (DEBUG) {
			sb = new StringBuilder();
			sb2 = new StringBuilder();
		}
		
		ArrayList<MotionEvent> events2 = events.flipAndRetrieve();
		
		// Local to one batch, so each pointer id is handled as a down at most once per call; a
		// second down for the same id in the batch is ignored even if the pointer was lifted in
		// between.
		ArrayList<Integer> downedIds = new ArrayList<Integer>();
		for (MotionEvent e : events2) {
			if (DEBUG) {
				sb.setLength(0);
			}
			int action = e.getActionMasked()&MotionEvent.ACTION_MASK;
			switch (action) {
				// No break here, so the first pointer runs the same code as later ones; its action
				// index is 0.
				case MotionEvent.ACTION_DOWN: {
					if (DEBUG) {
						sb.append("ACTION_DOWN: ");
					}
				}
				case MotionEvent.ACTION_POINTER_DOWN: {
					if (DEBUG && sb.length() == 0) {
						sb.append("ACTION_POINTER_DOWN: ");
					}
					// idx is the pointer's position within this event only, while id stays stable
					// for the whole gesture, which is why mPressed is indexed by id.
					int idx = e.getActionIndex();
					int id = e.getPointerId(idx);
					if (!downedIds.contains(id)) {
						downedIds.add(id);
						ensurePressedSize(id);
						float x = getX(e, idx);
						float y = getY(e, idx);
						// The break stops at the first hit even when that interactable is already
						// held, so nothing behind it is tried; this pointer's slot stays null and
						// later moves retry the hit test.
						for (Interactable i : interactables) {
							if (i.isHit(x, y)) {
								if (!pressedContains(i)) {
									i.onPress(x, y);
									mPressed[id] = i;
									if (DEBUG) {
										sb.append(id + ": (" + mPressed[id].getClass().getSimpleName() + ": " + x + ", " + y + ")");
										Log.d(sb.toString());
									}
								}
								break;
							}
						} // for interactables
					} // if !downedIds.contains(id)
					break;
				} // case ACTION_DOWN, ACTION_POINTER_DOWN
				
				// Falls through, so a cancel releases every pointer like the last lift.
				case MotionEvent.ACTION_CANCEL: {
					if (DEBUG) {
						sb.append("ACTION_CANCEL: ");
					}
				}
				case MotionEvent.ACTION_UP: {
					if (DEBUG && sb.length() == 0) {
						sb.append("ACTION_UP: ");
					}
					// Last pointer lifted: release everything still pressed
					for (int i = 0; i < mPressed.length; ++i) {
						if (mPressed[i] != null) {
							mPressed[i].onRelease();
							if (DEBUG) {
								sb.append("(" + i + ": " + mPressed[i].getClass().getSimpleName() + ") ");
							}
						}
						mPressed[i] = null;
					}
					if (DEBUG) {
						Log.d(sb.toString());
					}
					break;
				} // case ACTION_CANCEL, ACTION_UP
				
				case MotionEvent.ACTION_POINTER_UP: {
					if (DEBUG) {
						sb.append("ACTION_POINTER_UP: ");
					}
					int idx = e.getActionIndex();
					int id = e.getPointerId(idx);
					// POINTER_UP never grows the array, and an id beyond its length was never
					// pressed, so the check avoids an index error.
					if (id < mPressed.length) {
						if (mPressed[id] != null) {
							mPressed[id].onRelease();
							if (DEBUG) {
								sb.append(id + ": (" + mPressed[id].getClass().getSimpleName() + ")]");
								Log.d(sb.toString());
							}
						} else if (DEBUG) {
							sb.append(id + ": ]");
							Log.d(sb.toString());
						}
						mPressed[id] = null;
					}
					
					break;
				} // case ACTION_POINTER_UP
				
				case MotionEvent.ACTION_MOVE: {
					if (DEBUG) {
						sb.append("ACTION_MOVE: ");
					}
					float x, y;
					int count = e.getPointerCount();
					// A move event carries every active pointer, so each pointer is handled, not
					// just the one at the action index.
					for (int idx = 0; idx < count; ++idx) {
						int id = e.getPointerId(idx);
						ensurePressedSize(id);
						// A pointer that missed at its down, or was blocked because its target was
						// held, presses whatever it later slides onto.
						if (mPressed[id] == null) {
							ensurePressedSize(id);
							x = getX(e, idx);
							y = getY(e, idx);
							for (Interactable i : interactables) {
								if (i.isHit(x, y)) {
									if (!pressedContains(i)) {
										i.onPress(x, y);
										mPressed[id] = i;
									}
									break;
								}
							}
							if (DEBUG) {
								sb.append("[" + id + ":DOWN: ");
								if (mPressed[id] != null) {
									sb.append("(" + mPressed[id].getClass().getSimpleName() + ": " + x + ", " + y + ")");
								}
								sb.append("]");
							}
						}
						if (mPressed[id] == null) {
							continue;
						}
						if (DEBUG) {
							sb2.setLength(0);
						}
						Interactable i = mPressed[id];
						// History holds the samples batched since the previous move; they are
						// replayed oldest first so drags see every point, not only the latest.
						int hsize = e.getHistorySize();
						try {
							for (int h = 0; h < hsize; ++h) {
								x = getHistoricalX(e, idx, h);
								y = getHistoricalY(e, idx, h);
								i.onDrag(x, y);
								if (DEBUG) {
									sb2.append("(" + x + ", " + y + ") ");
								}
							}
						} catch (IllegalArgumentException ex) {
							// History unavailable for this pointer; continue with the current position
						}
						x = getX(e, idx);
						y = getY(e, idx);
						i.onDrag(x, y);
						if (DEBUG) {
							sb.append("[" + id + ":" + mPressed[id].getClass().getSimpleName() + ": ");
							if (hsize > 0) {
								sb.append("[H:" + sb2.toString() + "] ");
							}
							sb.append("(" + x + ", " + y + ")]");
							Log.d(sb.toString());
						}
					} // for count
					break;
				} // case ACTION_MOVE
				
			} // switch action
		} // for events
	} // fun processEvents
	/**
	 * Compares by identity, so one interactable is held by at most one pointer at a time.
	 */
	private boolean pressedContains(Interactable needle) {
		boolean found = false;
		for (Interactable i : mPressed) {
			if (i == needle) {
				found = true;
				break;
			}
		}
		return found;
	}
	/**
	 * With length 11 and id 11, allocates 12 slots and copies the old 11, keeping existing
	 * presses.
	 */
	private void ensurePressedSize(int minLength) {
		if (mPressed.length <= minLength) {
			Interactable[] temp = new Interactable[minLength+1];
			System.arraycopy(mPressed, 0, temp, 0, mPressed.length);
			mPressed = temp;
		}
	}
	private float getX(MotionEvent e, int idx) {
		return e.getX(idx)*mWidthRatio;
	}
	private float getY(MotionEvent e, int idx) {
		// Flips Y so it grows upward: with real height 1000 and game height 500, a touch at y=100
		// maps to (1000-100)*0.5 = 450.
		return (mRealHeight-e.getY(idx))*mHeightRatio;
	}
	private float getHistoricalX(MotionEvent e, int idx, int pos) {
		return e.getHistoricalX(idx, pos)*mWidthRatio;
	}
	private float getHistoricalY(MotionEvent e, int idx, int pos) {
		return (mRealHeight-e.getHistoricalY(idx, pos))*mHeightRatio;
	}
}
