/*
 * Emitter shape that spawns particles uniformly inside a rectangle whose top lies above its bottom
 * in y.
 */
package se.evtaro.tanks.model;

import android.graphics.RectF;

import java.util.Random;

public class SquareEmitterShape implements Emitter.EmitterShape {
	
	private RectF mBounds = new RectF(0,0,0,0);

	@Override
	public void newInitialPosition(Random rand, Emitter.Particle p) {
		float f;
		f = rand.nextFloat();
		// Here top minus bottom is the height, so y falls between bottom and top.
		float y = f * (mBounds.top - mBounds.bottom);
		f = rand.nextFloat();
		float x = f * mBounds.width();
		p.x = mBounds.left + x;
		p.y = mBounds.bottom + y;
	}

	@Override
	public void setPosition(float x, float y) {
		// Keeps the current size and recentres the rectangle on x, y, so a 0x0 rectangle stays a
		// point.
		float w2 = (mBounds.right - mBounds.left) / 2f;
		float h2 = (mBounds.top - mBounds.bottom) / 2f;
		mBounds.left = x - w2;
		mBounds.right = x + w2;
		mBounds.top = y + h2;
		mBounds.bottom = y - h2;
	}
	
	public void setBounds(RectF bounds) {
		mBounds = bounds;
	}

}
