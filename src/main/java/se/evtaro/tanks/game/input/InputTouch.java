/*
 * Converts raw screen touch positions into game coordinates for its subclasses. setOffsetWidths
 * stores the game size and the real screen size and derives one scale ratio per axis, which
 * subclasses multiply into event positions before they dispatch queued events to interactables;
 * until it is called both ratios stay 0.
 */
package se.evtaro.tanks.game.input;

import android.view.MotionEvent;

import java.util.List;

import se.evtaro.tanks.model.Interactable;
import se.evtaro.tanks.util.FlipableList;

public abstract class InputTouch {
	protected float mWidthRatio, mHeightRatio;
	protected int mWidth, mHeight;
	protected int mRealWidth, mRealHeight;
	public void setOffsetWidths(int width, int height, int realWidth, int realHeight) {
		mWidth = width;
		mHeight = height;
		mRealWidth = realWidth;
		mRealHeight = realHeight;
		// Float division: a game width of 800 on a real width of 1600 gives 0.5, while a real size
		// of 0 gives Infinity or NaN instead of throwing.
		mWidthRatio = (float)mWidth/mRealWidth;
		mHeightRatio = (float)mHeight/mRealHeight;
	}
	public abstract void processEvents(FlipableList<MotionEvent> events, List<Interactable> interactables);
}
