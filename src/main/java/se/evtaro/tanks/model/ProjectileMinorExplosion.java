/*
 * Short burst of particles fanned around a firing angle. Each of the count particles gets a
 * direction randomly offset to either side, a fixed speed of 150, a 300 ms life and a set or
 * default colour. explode starts the burst and stops further emission.
 */
package se.evtaro.tanks.model;

import se.evtaro.tanks.R;
import se.evtaro.tanks.game.World;

public class ProjectileMinorExplosion extends TexturedEmitter {

	private float mAngle;
	private float mRed = -1f, mGreen, mBlue;
	private float mDispAngle = 35f;
	
	public ProjectileMinorExplosion(World world) {
		super(world, R.drawable.particle8);
		mSPEED_LOWER = 150;
		mSPEED_UPPER = 150;
	}
	
	public void initiate(float x, float y, float angle, int count) {
		super.initiate(x, y, count);
		mAngle = angle;
		mParticles = new Particle[count];
		for (int i = 0; i < count; i++) {
			float f = mDispAngle * mRand.nextFloat();
			// With the default spread of 35, an angle of 90 gives directions between 55 and 125
			// degrees.
			float a = mAngle + ((mRand.nextBoolean()?1:-1) * f);
			mParticles[i] = makeParticle(a, x, y);
		}
	}
	
	private Particle makeParticle(float angle, float x, float y) {
		Particle p = new Particle();
		p.angle = angle;
		p.x = x;
		p.y = y;
		// Because sine is negated, angle 0 moves along +y and angle 90 moves toward -x.
		float sin = -(float)Math.sin(Math.toRadians(angle));
		float cos = (float)Math.cos(Math.toRadians(angle));
		float speed = mSPEED_LOWER + (mRand.nextFloat() * (mSPEED_UPPER -  mSPEED_LOWER));
		p.vx = speed * sin;
		p.vy = speed * cos;
		p.vz = 0f;
		// mRed starts at -1, so the default tint (r 1, g 0.4 to 0.6, b 0.1) applies until setColor
		// passes a non-negative red.
		if (mRed >= 0f) {
			p.r = mRed;
			p.g = mGreen;
			p.b = mBlue;
		} else {
			p.r = 1f;
			p.g = 0.4f + (mRand.nextFloat() * 0.2f);
			p.b = 0.1f;
		}
		p.a = 1f;
		p.TTL = 300;
		return p;
	}
	
	@Override
	public void setColor(float r, float g, float b) {
		mRed = r;
		mGreen = g;
		mBlue = b;
	}
	
	public void explode() {
		mEmitting = true;
		start();
		stopEmitting();
	}
	
	public void setDispersalAngle(float angle) {
		mDispAngle = angle;
	}
	
}
