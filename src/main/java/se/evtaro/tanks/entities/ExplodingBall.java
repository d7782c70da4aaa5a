/*
 * Destroyable map object that, when stacking is on, layers each damage texture over the earlier
 * ones at the shape's rotation angle, and spawns a one-off ring particle explosion at its position
 * when destroyed.
 */
package se.evtaro.tanks.entities;

import se.evtaro.tanks.R;
import se.evtaro.tanks.model.RingExplosion;

public class ExplodingBall extends DestroyableMapObject{

	public ExplodingBall() {
	}
	
	public ExplodingBall(int[] resIds) {
		mDestResIds = resIds;
	}
	
	@Override
	protected void objectHit(Projectile p) {
		if(mStackTextures) {
			mItem.addTexture(mTextures[mHits - 1], mShape.rotationAngle);
		} else {
			mItem.setTexture(mTextures[mHits - 1]);
		}
	}

	@Override
	protected void objectDestroyed(Projectile p) {
		
		RingExplosion ex = new RingExplosion(mWorld, R.drawable.particle8);
		ex.setSpeed(90, 180);
		ex.setColor(0.9f, 1.0f);
		ex.setTTL(300, 600);
		ex.initiate(mX, mY, 30);
		ex.explode();
	}
	
}
