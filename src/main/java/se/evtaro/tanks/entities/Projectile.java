/*
 * A tank shell that moves in a straight line each step and bounces off map objects by mirroring
 * its heading about the collision normal. It is removed on map edges, on destroyable objects, on
 * intact power-up crates, or after bouncing more times than mMaxHits allows. Tank hits are handed
 * to the tank. Shells fired by a tank also keep a trajectory rectangle. This rectangle runs from
 * the shell towards the nearest map object ahead, and its start edge follows the shell. Shells
 * built with a latency are advanced through that latency in frame-sized steps. Their textures are
 * shared statically, loaded on the first init and dropped by releaseItems.
 */
package se.evtaro.tanks.entities;

import android.graphics.RectF;

import java.util.List;
import java.util.Set;

import javax.microedition.khronos.opengles.GL10;

import se.evtaro.tanks.R;
import se.evtaro.tanks.collision.Circle;
import se.evtaro.tanks.collision.CollisionChecker;
import se.evtaro.tanks.collision.Line;
import se.evtaro.tanks.collision.Rectangle;
import se.evtaro.tanks.collision.ResponseObject;
import se.evtaro.tanks.collision.Shape;
import se.evtaro.tanks.collision.VectorUtils;
import se.evtaro.tanks.game.GameLoop;
import se.evtaro.tanks.game.World;
import se.evtaro.tanks.model.ProjectileMinorExplosion;
import se.evtaro.tanks.model.Renderable;
import se.evtaro.tanks.model.Texture;
import se.evtaro.tanks.util.RenderItem;
import se.evtaro.tanks.util.TextureUtil;

public class Projectile extends Entity implements Renderable {
	protected float mAngle = 0.0f;
	protected float mVelocity = 150.0f;	// pixels per second
	/**
	 * Bounces allowed. The shell ends when mHits exceeds this, so with 1 the first bounce keeps it
	 * alive and the second removes it.
	 */
	protected int mMaxHits = 1;
	protected int mHits = 0;
	protected int mId = -1;
	protected boolean mToBeRemoved = false;
	protected Tank mTank;
	protected boolean mBelongsToLocalTank = false;
	public boolean mIsPowerProjectile = false;
	protected static RenderItem mRenderItemLocalTank = null;
	protected static RenderItem mRenderItemRemoteTank = null;
	protected static RenderItem mRenderItem = null;
	protected float mOffsetXx;
	protected float mOffsetYy;
	protected Rectangle mTrajectory;
	protected Line mHelpLine;
	/**
	 * Half-width of the trajectory rectangle, equal to the collision circle's radius of 8.
	 */
	protected int OFFSET;
	
	protected boolean mDestroyed = false;
	
	/**
	 * Time to catch up at construction, in the same units as GameLoop.TARGET_FRAME_TIME.
	 */
	protected float mLatency;
	
	public Projectile(int id) {
		mId = id;
	}
	
	public Projectile(float x, float y, float angle, World world, int id, Tank tank) {
		// Delegates with zero latency, so no catch-up steps run before the trajectory is built.
		this(x, y, angle, 0, world, id);
		mId = id;
		setEntityId(id);
		Circle circle = new Circle();
		circle.radius = 8.0f;
		circle.setPosition(mX, mY);
		OFFSET = 8;
		mShape = circle;
		mTank = tank;
		// Only this constructor builds a trajectory. Shells from the latency constructor keep
		// mTrajectory null, so process skips updateTrajectory for them.
		createTrajectory(angle, x, y);
		
		mBelongsToLocalTank = tank instanceof LocalTank;
	}
	
	public Projectile(float x, float y, float angle, float latency, World world, int id) {
		super("projectile");
		mAngle = angle;
		mX = x;
		mY = y;
		mWorld = world;
		mLatency = latency;
		mId = id;
		setEntityId(id);
		
		Circle circle = new Circle();
		circle.radius = 8.0f;
		circle.setPosition(mX, mY);
		OFFSET = 8;
		mShape = circle;
		
		// Catches up in whole frames and then the remainder. For example, with a frame time of 16
		// and a latency of 40, it steps 16, 16 and 8. mWorld is already set, so collisions during
		// catch-up are handled as usual.
		final long frameTime = GameLoop.TARGET_FRAME_TIME;
		long remaining = Math.round(mLatency);
		// Calc movement during packet latency
		while (remaining >= frameTime) {
			process(frameTime);
			remaining -= frameTime;
		}
		if (remaining > 0) {
			process(remaining);
		}
		
		mBelongsToLocalTank = false;
	}
	
	@Override
	public void init(GL10 gl, int width, int height, int realWidth,	int realHeight) {
		// Shared by every projectile and loaded only while null, so later inits reuse them until
		// releaseItems clears them.
		if (mRenderItemLocalTank == null) {
			Texture texture = TextureUtil.loadBitmap(gl, R.drawable.bullet);
			mRenderItemLocalTank = new RenderItem(texture);
			
			mRenderItemLocalTank.init(gl, width, height);
		}
		
		if (mRenderItemRemoteTank == null) {
			Texture texture = TextureUtil.loadBitmap(gl, R.drawable.bullet_red);
			mRenderItemRemoteTank = new RenderItem(texture);
			
			mRenderItemRemoteTank.init(gl, width, height);
		}
	}
	@Override
	public void destroy() {}
	
	public void toBeRemoved() {
		// Also stops process from moving or colliding this shell from now on.
		mToBeRemoved = true;
		// Explosion
		if (mWorld != null) {
			new ProjectileExplosion(mWorld, mX, mY);
		}
	}
	
	/**
	 * Notifies the associated tank that the projectile is removed
	 * from the world, at most once.
	 */
	public void preDestroy() {
		// The flag makes repeat calls do nothing, so the tank is notified at most once.
		if (!mDestroyed && mTank != null) {
			mTank.projectileRemovedFromWorld();
			mDestroyed = true;
		}
	}

	@Override
	public void process(long dt) {
		if (!mToBeRemoved) {	
			// Heading convention: x moves by -sin(angle) and y by cos(angle). For example, at 0
			// degrees, 150 px/s and dt of 100, y grows by 15. At 90 degrees, x shrinks by 15.
			float seconds = dt / 1000.0f;
			float deltaY = -(float)Math.sin(Math.PI * mAngle / 180.0);
			float deltaX = (float)Math.cos(Math.PI  * mAngle / 180.0);
			
			float newX = deltaY * seconds * mVelocity;
			float newY = deltaX * seconds * mVelocity;
			
			mX += (newX);
			mY += (newY);
			
			// The test uses mShape, which still sits at the previous step's position, because
			// setPosition runs only at the end. Only the first candidate that has a shape and
			// returns a response is handled.
			Set<Entity> candidates = mWorld.findCandidates(this);
			for (Entity entity : candidates) {
				if (entity.getShape() == null) {
					continue;
				}
				
				ResponseObject resp = CollisionChecker.hasCollided(mShape, entity.getShape());
				if (resp == null) {
					continue;
				}
				
				// First check for tank hit
				if (entity instanceof Tank) {
					((Tank)entity).isHit(this); 
					break;
				}
				// Colliding with other projectiles has no effect
				if (entity instanceof Projectile) {
					// Stops the scan, so any other object overlapping in this step is ignored.
					break;
				}
				if (entity instanceof MapEdge) {
					mWorld.removeObject(this, true);
					return;
				}
				
				// Counted before the type checks, so every bounce and every object hit raises
				// mHits.
				mHits++;
				if (entity instanceof DestroyableMapObject) {
					((DestroyableMapObject)entity).hitByProjectile(this);
					mWorld.removeObject(this);
					new ProjectileExplosion(mWorld, mX, mY);
					return;
				} else if (entity instanceof PowerUp) {
					if (((PowerUp)entity).hitByProjectile(this)) {
						mWorld.removeObject(this);
						new ProjectileExplosion(mWorld, mX, mY);
						return;
					} else {
						// Not the powerup we want to interact with now. Make
						// it think it hit more than it really did (i.e. un-lethal).
						mHits = mMaxHits + 1;
					}
				}
				// Vector3D math to calculate direction of reflection
				float[] respNorm = resp.getNormal();
				// Angle of the collision normal, taken before the normal array is overwritten
				// below.
				float possibleAngle = VectorUtils.getAngle(respNorm);
				
				// Reverse the projectile direction
				mAngle -= 180;
				if (mAngle < 0) {
					mAngle = mAngle + 360;
				} else if (mAngle > 360) {
					mAngle = mAngle - 360;
				}
				
				// Pushes the shell back along the reversed heading by the overlap so it leaves the
				// obstacle.
				if (resp.getOverlap() > 0.0f) {
					float overlapX = -(float)Math.sin(Math.PI * mAngle / 180.0) * resp.getOverlap();
					float overlapY = (float)Math.cos(Math.PI * mAngle / 180.0) * resp.getOverlap();
					
					mX += overlapX;
					mY += overlapY;
					
					respNorm[0] = mShape.x - entity.getShape().x;
					respNorm[1] = mShape.y - entity.getShape().y;
				}
				
				// Both branches give mAngle = 2 * possibleAngle - mAngle, which mirrors the
				// heading about the normal. For example, a reversed heading of 210 with a normal
				// of 180 gives 150.
				float possibleAngleDiff = mAngle - possibleAngle;
				if (possibleAngleDiff < 0) {
					mAngle += (-possibleAngleDiff * 2);
				} else {
					mAngle -= (possibleAngleDiff * 2);
				}
				
				// Normalize adjusted angle
				if (mAngle >= 360) {
					mAngle = mAngle - 360;
				} else if (mAngle < 0) {
					mAngle = mAngle + 360;
				}
				
				deltaY = -(float)Math.sin(Math.PI * mAngle / 180.0);
				deltaX = (float)Math.cos(Math.PI  * mAngle / 180.0);
				
				newX = deltaY * seconds * mVelocity;
				newY = deltaX * seconds * mVelocity;
				
				// Restarts from the shape's position, which is still last step's position, plus
				// 1.5 steps along the new heading. This moves the shell clear of the obstacle.
				mX = mShape.x + (newX * 1.5f);
				mY = mShape.y + (newY * 1.5f);
				
				
				// Out of bounces: plays larger green sparks and an explosion, then removes the
				// shell.
				if (mHits > mMaxHits) {
					// Sparks
					ProjectileMinorExplosion px = new ProjectileMinorExplosion(mWorld);
					px.setColor(0.5f, 0.8f, 0.5f);
					px.setDispersalAngle(50.0f);
					px.setSpeed(120, 175);
					px.initiate(mX, mY, mAngle, 20);
					px.explode();
					
					new ProjectileExplosion(mWorld, mX, mY);
					
					mWorld.removeObject(this);
					return;
				} else {
					// Add some sparks
					ProjectileMinorExplosion px = new ProjectileMinorExplosion(mWorld);
					px.setDispersalAngle(30.0f);
					px.setSpeed(150, 160);
					px.initiate(mX, mY, mAngle, 10);
					px.explode();
				}
				// The old rectangle points the wrong way after a bounce.
				createTrajectory(mAngle, mX, mY);
				// Only one collision is handled per step
				break;
			}
			// Syncs the collision circle with the new position for the next step's test.
			mShape.setPosition(mX, mY);
			if (mTrajectory != null) {
				updateTrajectory();
			}
		}
	}

	
	/**
	 * Builds a rectangle 2*OFFSET wide from (x, y) along the heading to the horizontal line found
	 * by calculteLength. It then shortens the rectangle to end at the projection of the nearest
	 * overlapping map object's centre onto the heading line.
	 */
	protected void createTrajectory(float angle, float x, float y) {	
		float length = calculteLength(angle, x, y);
		float endX = (float)-(length * Math.sin(Math.PI * angle/180f)) + x;
		float endY = (float)(length * Math.cos(Math.PI * angle/180f)) + y;
	
		mOffsetXx = Math.abs((float)(OFFSET * Math.sin(Math.PI * angle/180f)));
		mOffsetYy = Math.abs((float)(OFFSET * Math.cos(Math.PI * angle/180f)));
		
		// The sign changes keep (mOffsetYy, mOffsetXx) perpendicular to the heading with length
		// OFFSET. At 0 degrees this gives (8, 0), so the corners sit at x plus or minus 8.
		if (angle < 90) {
			// 0 => 90
		} else if (angle < 180) {
			mOffsetXx = -mOffsetXx;
			// 90 => 180
		} else if (angle < 270) {
			mOffsetXx = -mOffsetXx;
			mOffsetYy = -mOffsetYy;
			// 180+ => 270
		} else {
			mOffsetYy = -mOffsetYy;
			// 270 => 360
		}
		mHelpLine = new Line(x, y, endX, endY);
		
		mTrajectory = new Rectangle();
		mTrajectory.vertices[0] = x + mOffsetYy;
		mTrajectory.vertices[1] = y + mOffsetXx;
		mTrajectory.vertices[2] = x - mOffsetYy;
		mTrajectory.vertices[3] = y - mOffsetXx;
		mTrajectory.vertices[4] = endX - mOffsetYy;
		mTrajectory.vertices[5] = endY - mOffsetXx;
		mTrajectory.vertices[6] = endX + mOffsetYy;
		mTrajectory.vertices[7] = endY + mOffsetXx;
		
		mTrajectory.updateBounds();
		
		float lenthToClosesObject = Float.MAX_VALUE;
		
		// Distance to each object is measured from the shell's current mX, mY, so the closest
		// overlapping object sets the end.
		List<Entity> candidates = mWorld.getWorldEntites();
		for (Entity entity : candidates) {
			Shape shape = entity.getShape();
			if (shape == null ||
					!entity.isMapObject() ||
					entity instanceof MapEdge ||
					entity instanceof Projectile) {
				continue;
			}
			
			ResponseObject resp = CollisionChecker.hasCollided(mTrajectory, shape);
			if (resp == null) {
				continue;
			}
			
			float lengthToObject = getLengthToShape(shape);
			if (lengthToObject < lenthToClosesObject) {
				// Line construction from two points
				float[] l = mHelpLine.vertices;
				// Slope-intercept form of the heading line. A vertical heading (0 or 180 degrees)
				// divides by zero here, so that case is replaced just below.
				float m = (l[3] - l[1]) /
						  (l[2] - l[0]);
				float b = l[1] - (l[0] * m);
				
				// Projection of the shape center onto the line
				float xn = (shape.y*m + shape.x - m*b)/(m*m + 1);
			    float yn = (m*m*shape.y + m*shape.x + b)/(m*m + 1);
			    // A vertical line has no slope; the projection keeps its x and the centre's y
			    if (l[2] == l[0]) {
			    	xn = l[0];
			    	yn = shape.y;
			    }
				
			    // Moves only the end edge to the obstacle, keeping the same width.
			    mTrajectory.vertices[4] = xn - mOffsetYy;
			    mTrajectory.vertices[5] = yn - mOffsetXx;
			    mTrajectory.vertices[6] = xn + mOffsetYy;
			    mTrajectory.vertices[7] = yn + mOffsetXx;
			    
			    lenthToClosesObject = lengthToObject;
			}
		}
	}
	
	
	protected void updateTrajectory() {
		// Moves only the start corners to the shell, so the end stays on the obstacle found in
		// createTrajectory.
		mTrajectory.vertices[0] = mX + mOffsetYy;
		mTrajectory.vertices[1] = mY + mOffsetXx;
		mTrajectory.vertices[2] = mX - mOffsetYy;
		mTrajectory.vertices[3] = mY - mOffsetXx;
		mTrajectory.updateBounds();
	}
	
	private float calculteLength(float angle, float x, float y) {
		float length = 0;

		// Distance along the heading to y = 480 when moving towards larger y, otherwise to y = 0.
		// For example, y = 100 at 60 degrees gives |380 / 0.5| = 760. Near 90 or 270 degrees the
		// cosine approaches zero and the length grows very large.
		if ((angle < 90) || (angle > 270)) {
			length = (float)Math.abs((480.0f-y) / Math.cos((angle*Math.PI)/180));
		} else {
			length = (float)Math.abs(y / Math.cos((angle*Math.PI)/180));
		}
		
		return length; 
	}
	private float getLengthToShape(Shape s) {
		return (float)Math.sqrt((mX - s.x)*(mX - s.x) + (mY - s.y)*(mY - s.y));
	}
	
	public RectF getBounds() {
		return mShape != null ? mShape.getBounds() : null;
	}
	
	@Override
	public void render(GL10 gl) {
		// Shells not fired by a LocalTank, and local shells before their item is loaded, use the
		// red bullet item.
		if (mBelongsToLocalTank && mRenderItemLocalTank != null) {
			mRenderItemLocalTank.render(gl, mX, mY, 0);
		} else if (mRenderItemRemoteTank != null) {
			mRenderItemRemoteTank.render(gl, mX, mY, 0);
		}
	}
	
	public static void releaseItems() {
		mRenderItemLocalTank = null;
		mRenderItemRemoteTank = null;
		mRenderItem = null;
	}

	@Override
	public int getRank() {
		return 7;
	}
	
	public Integer getId() {
		return mId;
	}

	public float getAngle() {
		return mAngle;
	}

	public Rectangle getTrajectory() {
		return mTrajectory;
	}
	
	/**
	 * Copies the current start corners and builds the end edge around the given point, with the
	 * same width as mTrajectory.
	 */
	public void fillTrajectoryUsingEndPoint(Rectangle outR, float inEndX, float inEndY) {
		outR.vertices[0] = mTrajectory.vertices[0];
		outR.vertices[1] = mTrajectory.vertices[1];
		outR.vertices[2] = mTrajectory.vertices[2];
		outR.vertices[3] = mTrajectory.vertices[3];

		outR.vertices[4] = inEndX - mOffsetYy;
		outR.vertices[5] = inEndY - mOffsetXx;
		outR.vertices[6] = inEndX + mOffsetYy;
		outR.vertices[7] = inEndY + mOffsetXx;
		outR.updateBounds();
		
	}
	
}
