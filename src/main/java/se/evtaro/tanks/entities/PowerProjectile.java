/*
 * A heavier projectile with a 16 by 32 rectangle. Each tick it moves along its angle at mVelocity.
 * On its first qualifying contact it explodes. Besides the hit target, the explosion damages
 * tanks, destroyable objects and power-ups within a 50 unit circle. mDone makes the movement and
 * the explosion happen once.
 */
package se.evtaro.tanks.entities;

import java.util.Set;

import javax.microedition.khronos.opengles.GL10;

import se.evtaro.tanks.R;
import se.evtaro.tanks.collision.Circle;
import se.evtaro.tanks.collision.CollisionChecker;
import se.evtaro.tanks.collision.Rectangle;
import se.evtaro.tanks.collision.ResponseObject;
import se.evtaro.tanks.game.World;
import se.evtaro.tanks.model.Texture;
import se.evtaro.tanks.util.RenderItem;
import se.evtaro.tanks.util.TextureUtil;

public class PowerProjectile extends Projectile {

	public PowerProjectile(float x, float y, float angle, float latency, World world, int id) {
		super(x, y, angle, latency, world, id);
        // OFFSET is set before createTrajectory, which runs after the superclass constructor.
        OFFSET = 10;
		createTrajectory(angle, x, y);
        mIsPowerProjectile = true;
        // The rotation is the angle truncated to an int.
        mShape = new Rectangle(16, 32, (int) angle);
        mShape.setPosition(x, y);
	}
	
	public PowerProjectile(float x, float y, float angle, World world, int id, Tank tank) {
		super(x, y, angle, world, id, tank);
        OFFSET = 10;
        createTrajectory(angle, x, y);
        mIsPowerProjectile = true;
        mShape = new Rectangle(16, 32, (int) angle);
        mShape.setPosition(x, y);
	}
	
	/**
	 * This constructor has only an id: the shape has angle 0 and no position until set.
	 */
	public PowerProjectile(int id) {
		super(id);
        mIsPowerProjectile = true;
        mShape = new Rectangle(16, 32, 0);
	}
	
	@Override
	public void init(GL10 gl, int width, int height, int realWidth, int realHeight) {
		// The texture is loaded only once per instance.
		if(mRenderItem == null) {
			Texture texture = TextureUtil.loadBitmap(gl, R.drawable.power_projectile);
			mRenderItem = new RenderItem(texture);
			mRenderItem.init(gl, width, height);
		}
	}

	@Override
	public void render(GL10 gl) {
		if(mRenderItem != null) {
			mRenderItem.render(gl, mX, mY, mAngle);
		}
	}
	
	private boolean mDone = false;
	@Override
	public void process(long _dt) {
		if(!mToBeRemoved && !mDone) {
			// dt is converted from milliseconds to seconds. At angle 0 with a velocity of 200, 16
			// ms moves it 3.2 along +y.
			float dt = _dt / 1000f;
			float dx;
			float dy;
			
			float v_x = -(float) Math.sin(Math.PI * mAngle / 180);
			float v_y = (float) Math.cos(Math.PI * mAngle / 180);

			dx = v_x * dt * mVelocity;
			dy = v_y * dt * mVelocity;
			
			mX += dx;
			mY += dy;

            //	Check if projectile has hit an enemy
			Set<Entity> candidates = mWorld.findCandidates(this);
			for(Entity r : candidates) {
				if(r.getShape() == null)
					continue;

				// Tests the shape's last set position, since mShape is moved only after this scan.
				ResponseObject resp = CollisionChecker.hasCollided(mShape, r.getShape());
				if(resp != null) {
					if(r instanceof Tank) {
						((Tank) r).isHit(this);
                        // The explosion excludes the directly hit tank, so that tank is not
                        // damaged twice.
                        explode(((Tank) r).getEntityId());
						return;
					} else if(r instanceof Projectile) {
						// Touching another projectile stops the scan, but this one keeps flying.
						break;
					} else if(r instanceof MapEdge) {
						// Leaving through the map edge removes it with no explosion.
						mWorld.removeObject(this, true);
						return;
					}else if (r instanceof DestroyableMapObject) {
                        ((DestroyableMapObject) r).hitByProjectile(this);
                        explode(-1);
                        return;
                    }else if (r instanceof PowerUp) {
                        if (((PowerUp) r).hitByProjectile(this)) {
                            explode(-1);
                            return;
                        }else {
                            explode(-1);
                            return;
                        }
                    }else{
                        explode(-1);
                        return;
                    }
				}
			}
			mShape.setPosition(mX, mY);
			if(mTrajectory != null) 
				updateTrajectory();
		}
		
	}

    private void explode(int tankId) {
        if (!mDone) {
            mWorld.removeObject(this);

            // The visual explosion sits 16 units ahead along the angle, but the damage circle is
            // centred on mX, mY.
            float x = -(float) Math.sin(mAngle * Math.PI / 180) * 16 + mX;
            float y = (float) Math.cos(mAngle * Math.PI / 180) * 16 + mY;
            new Explosion(mWorld, x, y);

            Circle hitArea = new Circle();
            hitArea.setRadius(50);
            hitArea.setPosition(mX, mY);
            // A plain Projectile with id mId+1000 serves as the damage source for splash hits.
            Projectile p = new Projectile(mId + 1000);

            Set<Entity> candidates = mWorld.findCandidates(hitArea);
            for (Entity r : candidates) {
                if (r.getShape() == null)
                    continue;

                ResponseObject resp = CollisionChecker.hasCollided(hitArea, r.getShape());
                if (resp != null) {
                    if (r instanceof Tank) {
                        if (((Tank) r).getEntityId() != tankId)
                            ((Tank) r).isHit(p);
                    } else if (r instanceof DestroyableMapObject) {
                        ((DestroyableMapObject) r).hitByProjectile(p);
                    } else if (r instanceof PowerUp) {
                        ((PowerUp) r).hitByProjectile(p);
                    }
                }
            }
            mDone = true;
        }
    }

}
