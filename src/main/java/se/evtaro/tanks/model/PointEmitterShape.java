/*
 * Emitter shape that places every particle at one stored point with z set to zero.
 */
package se.evtaro.tanks.model;

import java.util.Random;

public class PointEmitterShape implements Emitter.EmitterShape {
	
	private float mX, mY;

	@Override
	public void newInitialPosition(Random rand, Emitter.Particle p) {
		p.x = mX;
		p.y = mY;
		p.z = 0f;
	}

	@Override
	public void setPosition(float x, float y) {
		mX = x;
		mY = y;
	}

}
