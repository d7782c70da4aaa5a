/*
 * Combines a ring burst with a textured fade burst. start fires the ring at once. process holds
 * the fade back until the accumulated time passes 40 ms, then starts it once and advances both.
 * render draws the fade first, so the ring appears on top.
 */
package se.evtaro.tanks.model;

import javax.microedition.khronos.opengles.GL10;

import se.evtaro.tanks.game.World;

public class TankExplosion extends Emitter {
	
	private RingExplosion mRing;
	private TexturedEmitter mFade;
	private long mTime;
	private boolean mFadeRunning;

	public TankExplosion(World world) {
		super(world);
		mRing = new RingExplosion(world);
		mFade = new TexturedEmitter(world);
		mFade.setTTL(300, 600);
		mFade.setSpeed(80, 130);
		mFade.setColor(0.9f, 1f);
		
		mTime = 0;
		mFadeRunning = false;
	}

	@Override
	public void init(GL10 gl, int width, int height, int realWidth, int realHeight) {
		mRing.init(gl, width, height, realWidth, realHeight);
		mFade.init(gl, width, height, realWidth, realHeight);
	}

	@Override
	public void initiate(float x, float y, int count) {
		mRing.initiate(x, y, count);
		mFade.initiate(x, y, count);
	}

	@Override
	public void process(long dt) {
		mTime += dt;
		// Nothing here resets mTime, so the 40 ms delay counts from construction.
		if (mTime > 40) {
			if (!mFadeRunning) {
				mFade.mEmitting = true;
				mFade.start();
				mFade.stopEmitting();
				mFadeRunning = true;
			}
			mFade.process(dt);
		}
		mRing.process(dt);
	}
	
	@Override
	public void start() {
		mRing.explode();
	}

	@Override
	public void render(GL10 gl) {
		if (mFadeRunning) {
			mFade.render(gl);
		}
		mRing.render(gl);
	}

}
