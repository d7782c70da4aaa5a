/*
 * A rotating crosshair sprite driven by touch. Touch-down and drag move it and report the point to
 * the registered Aimer; pressing it also reports that the aim was pressed. init places it at
 * (-1,-1), which keeps it hidden until it is first moved.
 */
package se.evtaro.tanks.entities;

import javax.microedition.khronos.opengles.GL10;

import se.evtaro.tanks.R;
import se.evtaro.tanks.model.Interactable;
import se.evtaro.tanks.model.Renderable;
import se.evtaro.tanks.model.Texture;
import se.evtaro.tanks.util.RenderItem;
import se.evtaro.tanks.util.TextureUtil;

public class Aim extends Entity implements Renderable, Interactable, TouchZone.TouchListener{

	/**
	 * Applied per 1000 units of _dt, so a _dt of 500 turns it 30 degrees.
	 */
	protected static final float ROTATIONAL_VELOCITY = 60.0f;
	
	protected float mAngle = 0.0f;
	protected RenderItem mItem;
	protected int mW, mH;
    protected boolean mIsInitated;
	
	public static interface Aimer {
		public void onNewAim(float x, float y);
		public void onAimPressed();
	}
	
	protected Aimer mAimer = null;
	
    @Override
	public void init(GL10 _gl, int width, int height, int viewWidth, int viewHeight) {
		Texture tex = TextureUtil.loadBitmap(_gl, R.drawable.cross);
		mItem = new RenderItem(tex);
		mItem.init(_gl, viewWidth, viewHeight);
		mW = tex.width;
		mH = tex.height;
		mX = -1.0f;
		mY = -1.0f;
		mIsInitated = true;
	}

	@Override
	public void render(GL10 _gl) {
		// Drawn only when both coordinates exceed -1.
		if(mX > -1.0f && mY > -1.0f) mItem.render(_gl, mX, mY, mAngle);
	}

	@Override
	public void process(long _dt) {
		float dt = _dt/1000.0f;
		mAngle -= ROTATIONAL_VELOCITY * dt;
		
		// A loop, not a single add, so a large _dt still ends in 0..360.
		while(mAngle < 0) {
			mAngle += 360.0f;
		}
	}
	
	@Override
	public boolean isHit(float x, float y) {
		// The squared distance is compared to mW*mH/2. A 64x64 texture gives 2048, a radius of
		// about 45. It is always false before init.
		return mIsInitated && ((mX - x) * (mX - x) + (mY - y) * (mY - y)) < mW * mH/2.0f;
	}

	@Override
	public boolean isMoveable() {
		return true;
	}

	@Override
	public boolean onPress(float x, float y) {
		// Without an Aimer, the press is not consumed.
		if(mAimer != null) {
			mAimer.onNewAim(x, y);
			mAimer.onAimPressed();
			return true;
		}
		
		return false;
	}

	@Override
	public void onRelease() {
	}

	@Override
	public void onDrag(float x, float y) {
		mX = x;
		mY = y;
		if(mAimer != null) mAimer.onNewAim(x, y);
	}

	@Override
	public int getRank() {
		return 6;
	}

	@Override
	public void destroy() {
	}

	@Override
	public int getInteractableRank() {
		return 4;
	}
	
	public void setAimer(Aimer aimer){
		mAimer = aimer;
	}
	
	@Override
	public void onTouchDown(float x, float y) {
		mX = x;
		mY = y;
		if(mAimer != null) mAimer.onNewAim(x, y);
	}

	@Override
	public void onTouchUp() {
	}

	@Override
	public void onTouchEnded() {
	}

}
