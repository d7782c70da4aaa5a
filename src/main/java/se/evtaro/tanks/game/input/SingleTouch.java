package se.evtaro.tanks.game.input;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import se.evtaro.tanks.model.Interactable;
import se.evtaro.tanks.util.FlipableList;

/**
 * Single touch input handler. Processes the queued MotionEvents and
 * dispatches them onto the Interactable that was hit.
 * 
 * A move arriving while nothing is pressed makes the next move be
 * treated as a press.
 */
public class SingleTouch extends InputTouch {
	private Interactable mPressed;
	private boolean mTreatAsDown = false;
	@Override
	public void processEvents(FlipableList<MotionEvent> eventList, List<Interactable> interactables) {
		// Press state carries across batches, so a press from an earlier batch still receives
		// drags and its release.
		boolean down = mPressed != null;
		float x, y;
		ArrayList<MotionEvent> events = eventList.flipAndRetrieve();
		for (MotionEvent e : events) {
			final int action = e.getAction();
			x = getX(e);
			y = getY(e);
			// A press happens only when the point hits an Interactable. On a miss nothing is
			// pressed and mTreatAsDown stays as it was.
			if (!down && action == MotionEvent.ACTION_DOWN || !down && mTreatAsDown && action == MotionEvent.ACTION_MOVE) {
				for (Interactable i : interactables) {
					if (i.isHit(x, y)) {
						down = true;
						i.onPress(x, y);
						mPressed = i;
						mTreatAsDown = false;
						break;
					}
				}
			} else if (down && mPressed != null && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
				mPressed.onRelease();
				down = false;
				mPressed = null;
			} else if (down && mPressed != null && action == MotionEvent.ACTION_MOVE) {
				mPressed.onDrag(x, y);
			} else if (!down) {
				mTreatAsDown = true;
			}
		}
	}
	private float getX(MotionEvent e) {
		return e.getX()*mWidthRatio;
	}
	private float getY(MotionEvent e) {
		return (mRealHeight-e.getY())*mHeightRatio;
	}
}
