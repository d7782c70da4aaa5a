/*
 * Ring of particles spreading evenly outward from one point. The resource constructor fixes speed
 * at 180 and life at 400 ms and sets the colour floor to -1, which selects the default tint.
 * explode starts the burst without further emission.
 */
package se.evtaro.tanks.model;

import se.evtaro.tanks.game.World;

public class RingExplosion extends TexturedEmitter {

	public RingExplosion(World world) {
		super(world);
	}
	
	public RingExplosion(World world, int resId) {
		super(world, resId);
		mSPEED_UPPER = 180;
		mSPEED_LOWER = 180;
		mTTL_UPPER = 400;
		mTTL_LOWER = 400;
		mCOLOR_LOWER = -1f;
	}
	
	@Override
	public void initiate(float x, float y, int count) {
		super.initiate(x, y, count);
		// A count of 8 gives a 45 degree step, placing particles at 0, 45 and so on up to 315.
		float inc = 360f / (float)count;
		for (int i = 0; i < count; i++) {
			mParticles[i] = makeParticle(i * inc, x, y);
		}
	}
	
	private Particle makeParticle(float angle, float x, float y) {
		Particle p = new Particle();
		p.angle = angle;
		p.x = x;
		p.y = y;
		float sin = (float)Math.sin(Math.toRadians(angle));
		float cos = (float)Math.cos(Math.toRadians(angle));
		float speed = mSPEED_LOWER + (mRand.nextFloat() * (mSPEED_UPPER -  mSPEED_LOWER));
		p.vx = speed * sin;
		p.vy = speed * cos;
		p.vz = 0f;
		// Above -1, one grey level from the floor up to floor plus mCOLOR_UPPER is shared by r, g
		// and b.
		if (mCOLOR_LOWER > -1f) {
			p.r = p.g = p.b = mCOLOR_LOWER + mRand.nextFloat() * mCOLOR_UPPER;
		} else {
			p.r = 1f;
			p.g = 0.4f + (mRand.nextFloat() * 0.2f);
			p.b = 0.1f;
		}
		p.a = 1f;
		p.TTL = (int)(mTTL_LOWER + (mRand.nextFloat() * (mTTL_UPPER - mTTL_LOWER)));
		return p;
	}
	
	public void explode() {
		mEmitting = true;
		start();
		stopEmitting();
	}
}
