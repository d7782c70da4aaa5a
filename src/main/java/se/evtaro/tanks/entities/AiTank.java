/*
 * A computer-controlled tank that makes its decisions in process. When a projectile's trajectory
 * crosses its shape, it tries escape points with a 74x74 probe rectangle. Otherwise it may detour
 * to a nearby power-up, aim at the local tank or at a point along that tank's path depending on
 * difficulty, advance, and fire. After a decision, mSkipProcess lets the following frames only
 * follow the queued path through Tank.process, for as long as the path has nodes. getPathPacket,
 * getAimPacket and getHeartBeat fill pooled packets, and hasPathChanged and hasAimChanged report
 * when new packets are due.
 */
package se.evtaro.tanks.entities;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import se.evtaro.tanks.R;
import se.evtaro.tanks.collision.CollisionChecker;
import se.evtaro.tanks.collision.Rectangle;
import se.evtaro.tanks.collision.ResponseObject;
import se.evtaro.tanks.collision.Shape;
import se.evtaro.tanks.config.LocalConfig;
import se.evtaro.tanks.game.World;
import se.evtaro.tanks.model.DirectedSmokeExplosion;
import se.evtaro.tanks.model.PathFollower;
import se.evtaro.tanks.network.protocol.GamePacket;
import se.evtaro.tanks.network.protocol.TankAimPacket;
import se.evtaro.tanks.network.protocol.TankHeartBeatPacket;
import se.evtaro.tanks.network.protocol.TankPathPacket;
import se.evtaro.tanks.util.GamePacketPool;
import se.evtaro.tanks.util.PTPoint;

public class AiTank extends Tank {

	/**
	 * Difficulty codes for the constructor. Only these four values tune rotation, speed and fire
	 * delay; any other value leaves those fields as Tank set them.
	 */
	public static final int CREATE_AI_TANK_PRACTICE = 255;
	public static final int CREATE_AI_TANK_EASY = 256;
	public static final int CREATE_AI_TANK_MEDIUM = 257;
	public static final int CREATE_AI_TANK_HARD = 666;
	
	private boolean mPathChanged;
	private boolean mNewAim;
	private Shape mTestShape;
	/**
	 * Offsets from mTurretAngleTarget, tried in order while looking for a free spot to advance to.
	 * They alternate sides and widen step by step.
	 */
	private static final float[] sTestAngles =   {10.0f, -10.0f, 30.0f, -30.0f, 50.0f, -50.0f, 70.0f, -70.0f, 90.0f, -90.0f, 120.0f, -120.0f, 150.0f, -150.0f, 180.0f, -180.0f};
	/**
	 * Offsets from the body angle, tried while dodging. 180 comes first, so turning straight back
	 * is tried before keeping the current heading (0).
	 */
	private static final float[] sEscapeAngles =   {180.0f, 0.0f, 10.0f, -10.0f, 170.0f, -170.0f, 20.0f, -20.0f, 30.0f, -30.0f, 50.0f, -50.0f, 70.0f, -70.0f, 90.0f, -90.0f, 120.0f, -120.0f, 150.0f, -150.0f};

	private int mDifficultLevel = CREATE_AI_TANK_MEDIUM;
	private GamePacketPool mPool;
	/**
	 * -1 means there is no remembered escape heading.
	 */
	private float mLastTargetAngle = -1.0f;
	/**
	 * Latches true once the local tank has a path or has fired, and is never reset here. Until
	 * then the tank neither chases nor advances.
	 */
	private boolean mGoGoGo = false;
	/**
	 * Chooses which side to sidestep a projectile. It flips only when the opposite side had to be
	 * used.
	 */
	private boolean mGo90 = true;
   
	public AiTank (World _world, float _x, float _y, float _angle, int difficultLevel) {
		super(_world, _x, _y, _angle);
		
		mDifficultLevel = difficultLevel;
		mPool = GamePacketPool.getInstance();
		
		mBodyResource1 = R.drawable.tank_red_body_1;
		mBodyResource2 = R.drawable.tank_red_body_2;
		
		mTurretResource = R.drawable.tank_red_pipe;
		mTurretFireResource = R.drawable.tank_red_pipe_fire;
		
		r = 1.0f;
		g = 1.0f;
		b = 1.0f;
		
		//Set the tank in different levels of difficulty
		if(mDifficultLevel == CREATE_AI_TANK_PRACTICE) {
			mTurretRotation = 10.0f;
			mBodyRotation = 60.0f;
			mSpeed = 20.0f;
			// In nanoseconds, because projectileFired adds it to System.nanoTime(). 10e9 is ten
			// seconds between shots.
			PROJECTILE_FIRE_DELAY = (long)10e9;
		}
		else if(mDifficultLevel == CREATE_AI_TANK_EASY) {
			mTurretRotation = 20.0f;
			mBodyRotation = 40.0f;
			mSpeed = 30.0f;
			PROJECTILE_FIRE_DELAY = (long)3e9;
		}
		else if(mDifficultLevel == CREATE_AI_TANK_MEDIUM) {
			mTurretRotation = 60.0f;
			mBodyRotation = 90.0f;
			mSpeed = 70.0f;
			PROJECTILE_FIRE_DELAY = (long)1.3e9; 
		} 
		else if(mDifficultLevel == CREATE_AI_TANK_HARD) {
			mTurretRotation = 80.0f;
			mBodyRotation = 120.0f;
			mSpeed = 90.0f;
			PROJECTILE_FIRE_DELAY = (long)1.2e9; 
		}
		
		mIsLocalTank = false;
		
		mFollower.setEnabled(true);
	}
	
	@Override 
	public void init(GL10 _gl, int width, int height, int viewWidth, int viewHeight) {
		super.init(_gl, width, height, viewWidth, viewHeight);
		
		// The probe for candidate positions. process and hasCollided cast and move it, so init
		// must run before them.
		mTestShape = new Rectangle();
        ((Rectangle)mTestShape).setHeight(74);
        ((Rectangle)mTestShape).setWidth(74);
        
        // Reused by fireProjectile to hold a shot's path to the aim point.
        mTestTrajectory = new Rectangle();
	}
	
	private Rectangle mTestTrajectory;
	
	/**
	 * Tests the current shape against every projectile's trajectory, including projectiles this
	 * tank fired.
	 */
	private boolean willTankBeHitByProjectile() {
		List<Entity> entities = mWorld.getWorldEntites();
		
		for(Entity e : entities) {
			if(e instanceof Projectile) {
				ResponseObject resp = CollisionChecker.hasCollided(getShape(), ((Projectile)e).getTrajectory());

				if(resp != null) {	
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Vets a probe position. It is rejected if it crosses a projectile trajectory or overlaps a
	 * map object or the local tank. Unlike willTankCollideWithMapObject, available power-ups are
	 * not skipped.
	 */
	private boolean willTankBeHitByProjectileOrMapObject(Shape shape) {
		List<Entity> entities = mWorld.getWorldEntites();
		
		for(Entity e : entities) {
			if(e instanceof Projectile) {
				ResponseObject resp = CollisionChecker.hasCollided(shape, ((Projectile)e).getTrajectory());

				if(resp != null) {	
					return true;
				}
			}
			else if((e.isMapObject() || e instanceof LocalTank) && e.getShape() != null) {
				ResponseObject resp = CollisionChecker.hasCollided(shape, e.getShape());

				if(resp != null) {	
					return true;
				}
			}
		}
		
		return false;
	}
	
	private boolean willTankCollideWithMapObject(Shape shape) {
		List<Entity> entities = mWorld.getWorldEntites();
		
		for(Entity e : entities) {
			if((e.isMapObject() || e instanceof LocalTank) && e.getShape() != null) {
				// Available power-ups don't block, so the tank can drive onto them.
				if(e instanceof PowerUp && ((PowerUp)e).isAvailable()) continue;
				
				ResponseObject resp = CollisionChecker.hasCollided(shape, e.getShape());			
				if(resp != null) {	
					return true;
				}
			}
		}
		
		return false;
	}

	/**
	 * Returns the angle of the first projectile, in list order, whose own shape overlaps the given
	 * shape, or 0 if none does.
	 */
	private float getAngleOfFirstProjectile(Shape shape) {
		List<Entity> entities = mWorld.getWorldEntites();
		
		for(Entity e : entities) {
			if(e instanceof Projectile && e.getShape() != null) {
				ResponseObject resp = CollisionChecker.hasCollided(shape, e.getShape());

				if(resp != null) {	
					Projectile p = (Projectile)e;
					return p.getAngle();
				}
			}
		}
		
		return 0.0f;
	}
	
	/**
	 * mSkipProcess counts the decision frames still to skip; starting at -1 makes the first frame
	 * decide. Power-up detours are allowed only while mSkipPowerups is positive. hasCollided sets
	 * it to -40 and only skipped frames increment it, so 41 skipped frames pass before detours
	 * resume.
	 */
	private int mSkipProcess = -1, mSkipPowerups = 1;
	
	private PTPoint powerupNearBy() {
		List<Entity> entities = mWorld.getWorldEntites();
		
		for(Entity e : entities) {
			if(e instanceof PowerUp) {
				PowerUp p = (PowerUp)e;
				if(!p.isAvailable()) continue;
				// Squared distances avoid a square root. With dx 90 and dy 120, the sum is
				// 8100+14400=22500, which equals 150², so that power-up is still considered near.
				if((mX - p.mX) * (mX - p.mX) + (mY - p.mY)*(mY - p.mY) > 150 * 150) continue;
				// Life power-ups count only while below the configured number of lives. Types
				// other than life and projectile are ignored.
				if(p.getType() == PowerUp.TYPE_LIFE && mLife < LocalConfig.numberOfLifes) {
					return new PTPoint(p.getX(), p.getY());
				}
				else if(p.getType() == PowerUp.TYPE_PROJECTILE) {
					return new PTPoint(p.getX(), p.getY());
				}
			}
		}
		
		return null;
	}
	
    @Override
	public void process(long _dt) {
    	// Emptying the path ends the skip early, so a reached target triggers a new decision at
    	// once.
    	if(mSkipProcess > 0 && !mFollower.isEmpty()) {
    		--mSkipProcess;
    		++mSkipPowerups;
    		super.process(_dt);
    		return;
    	}
    	
    	boolean tankWillBeHitByProjectile = willTankBeHitByProjectile();
    	
    	if(tankWillBeHitByProjectile) {
			float testAngle;
			float length;
   		
			// Runs with two probe distances, 50 and then 70.
			for(length = 50.0f; length <= 70.0f; length += 20.0f) {
    		
	    		int nbrOfTests = 0;
	    		testAngle = mAngle;
	    		
	    		// Starting from the last escape heading keeps the tank fleeing the same way
	    		// instead of jittering between choices.
	    		if(mLastTargetAngle != -1.0f) testAngle = mLastTargetAngle;
	    		
	    		// 0° points along +y. With testAngle 90 and length 50, x=-50 and y≈0.
	    		float x = -(float)(length * Math.sin(Math.PI * testAngle/180.0f));
	    		float y = (float)(length * Math.cos(Math.PI * testAngle/180.0f));
	    		
	    		while (nbrOfTests < sEscapeAngles.length) {	
					((Rectangle)mTestShape).updatePosition(mX + x, mY + y, testAngle);
					
					if(willTankBeHitByProjectileOrMapObject(mTestShape)) {
						// After a blocked probe, the next heading is mAngle plus the next offset.
						// A single wrap suffices when mAngle lies in 0..360, since offsets are at
						// most 180.
						testAngle = (mAngle + sEscapeAngles[nbrOfTests]);
						
						if(testAngle > 360.0f) testAngle -= 360.0f;
						else if(testAngle < 0.0f) testAngle += 360.0f;
						
				   		x = -(float)(length * Math.sin(Math.PI * testAngle/180.0f));
				   		y = (float)(length * Math.cos(Math.PI * testAngle/180.0f));
		    			
				   		++nbrOfTests;
					}
					else {
						
						// The first free spot replaces the whole path with that single point. The
						// tank then fires, moves, and skips the next 10 decisions.
						mFollower.reset();
						
						mLastTargetAngle = testAngle;
						PTPoint p = new PTPoint(mTestShape.x, mTestShape.y, true);
						mFollower.addPoint(p);
						mFollower.setEnabled(true);
						mReverse = false;
						fireProjectile(mAimX, mAimY);
						super.process(_dt);
						mSkipProcess = 10;
						return;
					}
				}
	    		
	    		// Cleared so the next distance starts from the body angle. If both distances fail,
	    		// control falls through to the code below.
	    		mLastTargetAngle = -1.0f;	    		
			}
    	}
    	
    	PathFollower otherTankPath = mWorld.getLocalTankPath();
    	
    	if(!mGoGoGo && (!otherTankPath.isEmpty() || mWorld.localTankFired())) mGoGoGo = true;
    	
    	PTPoint powerup = powerupNearBy();
    	
    	// Detours only when not locked out and not already following a path. Because of the
    	// else-if chain, the aim stays unchanged on a detour frame.
    	if(mSkipPowerups > 0 && powerup != null && mFollower.isEmpty()) {
    		mPathChanged = true;
    		mFollower.reset();
			mFollower.addPoint(powerup);
			mFollower.setEnabled(true);
			mReverse = false;
    	}
    	else if(!tankWillBeHitByProjectile && otherTankPath != null && !otherTankPath.isEmpty()) {
    		PTPoint pt = mWorld.getLocalTankPosition();
    		
    		// Easy aims at where the local tank is now.
    		if(mDifficultLevel == CREATE_AI_TANK_EASY) {
    			mAimX = pt.x;
    			mAimY = pt.y;
    			mNewAim = true;
    		}
    		else if(mDifficultLevel == CREATE_AI_TANK_MEDIUM) {
    			PTPoint p = otherTankPath.getNodes().get(0);
		    	mAimX = p.x;
		    	mAimY = p.y;    			
		    	mNewAim = true;
    		}
    		else {
    			float distanceToTank = (float)Math.sqrt((mX - pt.x) * (mX - pt.x) + (mY - pt.y)*(mY - pt.y));
    	    	LinkedList<PTPoint> opponetPath = otherTankPath.getNodes();
    			
    	    	PTPoint p;
    			
    			if(distanceToTank > 500.0f && opponetPath.size() > 5) {
    				p = opponetPath.get(4);
    			}
    			else if(distanceToTank > 300.0f && opponetPath.size() > 2) {
    				p = opponetPath.get(2);
    			}
    			else {
    				p = opponetPath.get(0);
    				
    				//Aim at the tank itself if the first path node is far from it
    				float dist2local = (float)Math.sqrt((pt.x - p.x)*(pt.x - p.x) + (pt.y - p.y)*(pt.y-p.y));
    				if(dist2local > 120.0f) p = pt;
    			}
    			
    	    	mAimX = p.x;
    	    	mAimY = p.y;		
    	    	mNewAim = true;
    		}
    	}
    	else if(mGoGoGo) {
    		PTPoint pt = mWorld.getLocalTankPosition();
    		mAimX = pt.x;
	    	mAimY = pt.y;
	    	mNewAim = true;
    	}
    	
    	mFollower.updatePosition(mX, mY);
    	
    	float testAngle = 0.0f;
    	
    	// Advances only when not threatened, latched, idle and mTargetAngle < 360. It probes 50
    	// units along the turret target, then along the turret target plus each sTestAngles
    	// offset.
    	if(!tankWillBeHitByProjectile && mGoGoGo && mFollower.isEmpty() && mTargetAngle < 360.0f ) {
    		
    		boolean willCollide = true;

    		testAngle = mTurretAngleTarget;
    		float tryDistance = 50.0f;
    		
			int nbrOfTries = 0;
    		
    		while(willCollide && nbrOfTries < sTestAngles.length) {
		   		
		   		float x = -(float)(tryDistance * Math.sin(Math.PI * testAngle/180.0f));
	    		float y = (float)(tryDistance * Math.cos(Math.PI * testAngle/180.0f));

    			((Rectangle)mTestShape).updatePosition(mX + x, mY + y, testAngle);
			    
			    if(willTankBeHitByProjectileOrMapObject(mTestShape)) {
			    	testAngle = (mTurretAngleTarget + sTestAngles[nbrOfTries]);
					if(testAngle > 360.0f) testAngle -= 360.0f;
					else if(testAngle < 0.0f) testAngle += 360.0f;
					++nbrOfTries;
				}
			    else {
			    	willCollide = false;
			    }
    		}
    		
    		if(!willCollide) {
				mLastTargetAngle = testAngle;
				PTPoint p = new PTPoint(mTestShape.x, mTestShape.y, true);
    			// No reset is needed here, because the follower was empty.
    			mFollower.addPoint(p);
    			mFollower.setEnabled(true);
    			mReverse = false;
    			fireProjectile(mAimX, mAimY);
    			super.process(_dt);
    			mSkipProcess = 10;
    			return;
    		}
    		
    	}
    	
    	// Sidesteps perpendicular to the overlapping projectile, on the side mGo90 picks. If that
    	// side is blocked, it tries the opposite side. For a projectile at 30° with mGo90 true, it
    	// tries 120 first, then -60, which wraps to 300.
    	if(tankWillBeHitByProjectile) {
    		float x, y;

    		if(mGo90) testAngle = getAngleOfFirstProjectile(mShape) + 90.0f;
    		else testAngle = getAngleOfFirstProjectile(mShape) - 90.0f;
    		
    		if(testAngle > 360.0f) testAngle -= 360.0f;
			else if(testAngle < 0.0f) testAngle += 360.0f;

    		x = -(float)(50 * Math.sin(Math.PI * testAngle/180.0f));
    		y = (float)(50 * Math.cos(Math.PI * testAngle/180.0f));

    		((Rectangle)mTestShape).updatePosition(mX + x, mY + y, testAngle);

    		// Only map objects and the local tank are checked here; projectile trajectories are
    		// not rechecked.
    		if(!willTankCollideWithMapObject(mTestShape)) {
				PTPoint p = new PTPoint(mTestShape.x, mTestShape.y, true); 
    			mFollower.addPoint(p);
    			mFollower.setEnabled(true);
    			mReverse = false;
    		}
    		else {
    			if(mGo90) testAngle -= 180.0f;
        		else testAngle += 180.0f;
        		if(testAngle > 360.0f) testAngle -= 360.0f;
    			else if(testAngle < 0.0f) testAngle += 360.0f;
    			
    			x = -(float)(50 * Math.sin(Math.PI * testAngle/180.0f));
        		y = (float)(50 * Math.cos(Math.PI * testAngle/180.0f));
        		
        		((Rectangle)mTestShape).updatePosition(mX + x, mY + y, testAngle);
        		
        		if(!willTankCollideWithMapObject(mTestShape)) {
    				PTPoint p = new PTPoint(mTestShape.x, mTestShape.y, true); 
        			mFollower.addPoint(p);
        			mFollower.setEnabled(true);
        			mReverse = false;
        			mGo90 = !mGo90;
        		}
    		}
    	}
    	
    	// Every decision frame tries to fire at the current aim. fireProjectile enforces the
    	// cooldown itself.
    	fireProjectile(mAimX, mAimY);
    	
    	// This only skips frames while the path is non-empty.
    	mSkipProcess = 10;
    	
    	super.process(_dt);
    	
    }
    
    @Override
    public void hasCollided() {
		mFollower.reset();
		mPathChanged = true;
		mReverse = false;
		mFollower.setEnabled(true);
		float testAngle = mAngle;

		if(testAngle > 360.0f) testAngle -= 360.0f;
		else if(testAngle < 0.0f) testAngle += 360.0f;
		
		float x = -(float)(Math.sin((Math.PI * testAngle)/180.0f) * 30);
   		float y = (float)(Math.cos((Math.PI * testAngle)/180.0f) * 30);
		
   		((Rectangle)mTestShape).updatePosition(mX + x, mY + y, testAngle);
   		
   		if(!willTankCollideWithMapObject(mTestShape)) {
			mLastTargetAngle = testAngle;
			PTPoint p = new PTPoint(mTestShape.x, mTestShape.y, true); 
			mFollower.addPoint(p);				
			mSkipProcess = 20;
			mSkipPowerups = -40;
		}
		else {
			testAngle += 180.0f;
    		if(testAngle > 360.0f) testAngle -= 360.0f;
			else if(testAngle < 0.0f) testAngle += 360.0f;
			
			x = -(float)(Math.sin((Math.PI * testAngle)/180.0f) * 30);
	   		y = (float)(Math.cos((Math.PI * testAngle)/180.0f) * 30);
	   		
	   		((Rectangle)mTestShape).updatePosition(mX + x, mY + y, testAngle);
			
	   		if(!willTankCollideWithMapObject(mTestShape)) {
				mLastTargetAngle = testAngle;
				PTPoint p = new PTPoint(mTestShape.x, mTestShape.y, true); 
				mFollower.addPoint(p);				
			}
	   		
	   		// These are set even when neither point is free. The skip needs a non-empty path, so
	   		// the next process then decides normally.
	   		mSkipProcess = 20;
			mSkipPowerups = -40;
   		}
    }
    
	/**
	 * The trajectory check uses mAimX and mAimY rather than the parameters; every caller passes
	 * those fields.
	 */
	private void fireProjectile(float targetX, float targetY) {
		
		if(!readyToFire()) return;
		
		// The unit vector of the turret heading. Shots spawn mRadius+8 out for a power projectile
		// and mRadius+10 out otherwise.
		float velocityX = -(float)Math.sin(Math.PI * mTurretAngle/180.0f);
		float velocityY = (float)Math.cos(Math.PI * mTurretAngle/180.0f);
		boolean addProjectile = true;
		
		// Ids advance by 2 on every attempt, even when the shot is discarded.
		mProjectileIdIncrementer += 2;
		
		Projectile p;
		
		boolean powerProjectile = false;
		
		if(mNbrOfPowerProjectileLeft > 0) {
    		p = new PowerProjectile(mX + (mRadius + 8.0f) * velocityX, mY + (mRadius + 8.0f) * velocityY, mTurretAngle, mWorld, mProjectileIdIncrementer, this);
    		powerProjectile = true;
    	}
    	else {
    		p = new Projectile(mX + (mRadius + 10.0f) * velocityX, mY + (mRadius + 10.0f) * velocityY, mTurretAngle, mWorld, mProjectileIdIncrementer, this);
    	}
		
		// A throwaway Entity whose only job is to carry the trajectory rectangle as a shape.
		Entity e = new Entity();
		
		p.fillTrajectoryUsingEndPoint(mTestTrajectory, mAimX, mAimY);
		e.setShape(mTestTrajectory);
		
		addProjectile = true;
		
		List<Entity> entities = mWorld.getWorldEntites();
		
		//We need to disable all projectile that hits in a an obstacle
		for(Entity entity : entities) {
        	if(entity.isMapObject() && entity.getShape() != null) {
        		
        		// Shapes flagged as tank shapes never block a shot.
        		if(entity.getShape().isTankShape()) continue;
        		
        		// The shot is dropped if either the projectile's own shape or its path to the aim
        		// point overlaps a map object.
        		ResponseObject resp = CollisionChecker.hasCollided(p.getShape(), entity.getShape());

        		if(resp != null) {	
        			addProjectile = false;
        			break;
        		}
        		
        		resp = CollisionChecker.hasCollided(e.getShape(), entity.getShape());
        		if(resp != null) {	
        			addProjectile = false;
        			break;
        		}
        	}
        }
   
        if(addProjectile) {
        	// The power shot count drops only when the shot is actually added.
        	if(powerProjectile) --mNbrOfPowerProjectileLeft;
	        
        	mWorld.addObject(p);
        	projectileFired();
        	
        	//Show smoke explosion from turret
        	DirectedSmokeExplosion ex = new DirectedSmokeExplosion(mWorld);
        	ex.setSpeed(30, 60);
        	ex.setDispersalAngle(20);
        	ex.initiate(mX + (mRadius) * velocityX, mY + (mRadius) * velocityY, mTurretAngle, 4);
        	ex.explode();
        } 
        else {
        	// A discarded shot leaves the cooldown and the bullet count untouched, so the next
        	// decision can retry.
        	p.destroy();
        }
	}
	
	private void projectileFired() {
		// On medium, the next shot is allowed once System.nanoTime() passes a point 1.3 s later.
		mEnableTurrentTime = System.nanoTime()+PROJECTILE_FIRE_DELAY;
    	// Paired with projectileRemovedFromWorld, which returns the bullet.
    	--mBulletsLeft;
    	mTurretFired = true;
    	mWorld.tankFiredProjectile();
	}
	
	@Override
	public void projectileRemovedFromWorld() {
		++mBulletsLeft;
	}
	
	private boolean readyToFire() {
		if(mTurretEnabled && readyToShoot() && System.nanoTime() > mEnableTurrentTime) return true;
		
		return false;
		
	}
	
	public void onTouchUp() { };
	
	public TankHeartBeatPacket getHeartBeat() {
		TankHeartBeatPacket p = (TankHeartBeatPacket)mPool.obtainPacket(GamePacket.TYPE_TANK_HEARTBEAT);
		
		p.x = mX;
		p.y = mY;
		p.aimX = mAimX;
		p.aimY = mAimY;
		p.angle = mAngle;
		p.turretAngle = mTurretAngle;
		
		return p;
	}
	
    /**
     * Caps the path nodes sent in one packet.
     */
    int maxNodesInPacket = 5;
    
    public GamePacket getPathPacket() {
    	
    	TankPathPacket p = (TankPathPacket)mPool.obtainPacket(GamePacket.TYPE_TANK_PATH);
    	
    	LinkedList<PTPoint> list = mFollower.getNodes();
    	
    	int sent = 0;
    	
    	// An empty path sends only position and angle, and mark(0) is called.
    	if(list.size() == 0) {
    		p.empty = true;
    		p.delta = false;
    		p.pointList = null;
    		p.x = mX;
    		p.y = mY;
    		p.angle = mAngle;
    		mPathChanged = false;
    	}
    	else {
	    	int size = list.size();
	    	int idx = mFollower.getMarkIndex();
	    	
	    	p.empty = false;
	    	// A non-zero mark index makes this a delta packet. Its start point is set to -1
	    	// instead of the current position.
	    	p.delta = idx != 0;
	    	
	    	if(!p.delta) p.startPoint.x = mX;
	    	else p.startPoint.x = -1.0f;
	    	if(!p.delta)p.startPoint.y = mY;
	    	else p.startPoint.y = -1.0f;
	    	
	    	ArrayList<PTPoint> array;
	    	
	    	//If the nodes of the path doesn't fit in the packet;
	    	if(p.delta) {
		    	// With size 12 and idx 5, sent is 10 and nodes 5 to 9 go out. mark(10) is called,
		    	// and mPathChanged stays true because 10 < 12.
		    	if(maxNodesInPacket + idx < size) sent = maxNodesInPacket + idx;
	    		else sent = size;
	    		
	    		array = new ArrayList<PTPoint>(list.subList(idx, sent));
	    	} 
	    	else {
	    		// With idx 0, at most the first 5 nodes are sent.
	    		if(size > maxNodesInPacket) sent = maxNodesInPacket;
	    		else sent = size;
	    		
	    		array = new ArrayList<PTPoint>(list.subList(0, sent));
	    	}
	    	
	    	p.pointList = array;
	    	
	    	// Stays true while nodes remain beyond this packet, so another path packet is due.
	    	mPathChanged = maxNodesInPacket + idx < size;
    	}
    	
    	mFollower.mark(sent);
    	
    	return p;
    }
    
    public GamePacket getAimPacket() {
    	TankAimPacket p = (TankAimPacket)mPool.obtainPacket(GamePacket.TYPE_TANK_AIM);
	    
    	p.aimX = mAimX;
    	p.aimY = mAimY;
    	
    	// hasAimChanged stays false until process sets a new aim.
    	mNewAim = false;
	    
	    return p;
    }
    
    public boolean hasPathChanged() {
    	return mPathChanged;
    }
    
    public boolean hasAimChanged() {
    	return mNewAim;
    }
}
