/*
 * Robolectric tests of the touch input handlers. Built MotionEvents are queued in a FlipableList
 * and passed with a list of Control objects to processEvents. Each Control records the presses,
 * drags and releases that reach it, with y rounded to game units. The tests check how screen
 * heights map to game heights, what a cancel releases, and that a finger which slides onto a
 * control does not press it.
 */
package se.evtaro.tanks.game.input;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.evtaro.tanks.model.Interactable;
import se.evtaro.tanks.util.FlipableList;

@RunWith(RobolectricTestRunner.class)
public class TouchTest {

	/** A control over game x from left to right, at any height, that notes what reaches it. */
	static class Control implements Interactable {
		final float left, right;
		final List<String> seen = new ArrayList<String>();

		Control(float left, float right) {
			this.left = left;
			this.right = right;
		}

		public int getInteractableRank() { return 0; }
		/**
		 * A hit depends only on x, so any height reaches the control and the recorded y shows
		 * where the touch landed.
		 */
		public boolean isHit(float x, float y) { return x >= left && x < right; }
		public boolean isMoveable() { return true; }
		public boolean onPress(float x, float y) { seen.add("press " + Math.round(y)); return true; }
		public void onDrag(float x, float y) { seen.add("drag " + Math.round(y)); }
		public void onRelease() { seen.add("release"); }
	}

	private static MotionEvent event(int action, float... xy) {
		// The float arguments are x,y pairs, one for each pointer, and pointer ids run from 0 in
		// pair order.
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	private static void process(InputTouch input, List<Interactable> controls, MotionEvent... events) {
		FlipableList<MotionEvent> queue = new FlipableList<MotionEvent>();
		for (MotionEvent e : events) {
			queue.add(e);
		}
		input.processEvents(queue, controls);
	}

	@Test
	public void touchesOnAScreenOfAnotherShapeLandAtTheirGameHeight() {
		Control control = new Control(0, 854);
		MultiTouch multi = new MultiTouch();
		// For the 854×480 game on an 800×600 screen, y flips and is scaled by 0.8: game y = (600 -
		// y) × 0.8. So 600 gives 0, 450 gives 120, 375 gives 180, and 300 gives 240.
		multi.setOffsetWidths(854, 480, 800, 600);
		MotionEvent drag = event(MotionEvent.ACTION_MOVE, 400, 450);
		// The batch makes 450 a past sample and 375 the current one. The expected order shows past
		// samples are delivered first, one drag each.
		drag.addBatch(0, 400, 375, 1, 1, 0);
		process(multi, Arrays.<Interactable>asList(control), event(MotionEvent.ACTION_DOWN, 400, 600), drag);
		assertEquals(Arrays.asList("press 0", "drag 120", "drag 180"), control.seen);

		Control single = new Control(0, 854);
		SingleTouch touch = new SingleTouch();
		touch.setOffsetWidths(854, 480, 800, 600);
		process(touch, Arrays.<Interactable>asList(single), event(MotionEvent.ACTION_DOWN, 400, 300));
		assertEquals(Arrays.asList("press 240"), single.seen);
	}

	@Test
	public void cancelledGestureReleasesEveryHeldControl() {
		Control left = new Control(0, 400);
		Control right = new Control(400, 854);
		MultiTouch multi = new MultiTouch();
		// The screen size equals the game size, so y 100 lands at 480 - 100 = 380.
		multi.setOffsetWidths(854, 480, 854, 480);
		process(multi, Arrays.<Interactable>asList(left, right),
				event(MotionEvent.ACTION_DOWN, 100, 100),
				event(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 100, 600, 100),
				event(MotionEvent.ACTION_CANCEL, 100, 100, 600, 100));
		// Each finger pressed its own control, and the single cancel released both of them.
		assertEquals(Arrays.asList("press 380", "release"), left.seen);
		assertEquals(Arrays.asList("press 380", "release"), right.seen);
	}

	@Test
	public void fingerLiftedOverAControlAfterSlidingFromEmptyGroundPressesNothing() {
		Control control = new Control(400, 854);
		SingleTouch touch = new SingleTouch();
		touch.setOffsetWidths(854, 480, 854, 480);
		process(touch, Arrays.<Interactable>asList(control),
				event(MotionEvent.ACTION_DOWN, 100, 100),
				event(MotionEvent.ACTION_MOVE, 120, 100),
				event(MotionEvent.ACTION_UP, 500, 100));
		// The press started over empty ground at x 100, so neither moving nor lifting over the
		// control at x 500 delivers anything to it.
		assertEquals(new ArrayList<String>(), control.seen);
	}
}
