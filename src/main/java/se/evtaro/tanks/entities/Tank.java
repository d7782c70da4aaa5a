package se.evtaro.tanks.entities;

import android.graphics.RectF;
import android.util.Pair;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import javax.microedition.khronos.opengles.GL10;

import se.evtaro.tanks.R;
import se.evtaro.tanks.collision.CollisionChecker;
import se.evtaro.tanks.collision.Rectangle;
import se.evtaro.tanks.collision.ResponseObject;
import se.evtaro.tanks.config.GameConfig;
import se.evtaro.tanks.game.World;
import se.evtaro.tanks.model.PathFollower;
import se.evtaro.tanks.model.Renderable;
import se.evtaro.tanks.model.SquareEmitterShape;
import se.evtaro.tanks.model.TankExplosion;
import se.evtaro.tanks.model.TankFire;
import se.evtaro.tanks.model.Texture;
import se.evtaro.tanks.model.TexturedEmitter;
import se.evtaro.tanks.network.protocol.GamePacket;
import se.evtaro.tanks.network.protocol.HitPacket;
import se.evtaro.tanks.network.protocol.LifeUpdatePacket;
import se.evtaro.tanks.util.GamePacketPool;
import se.evtaro.tanks.util.PTPoint;
import se.evtaro.tanks.util.TextureUtil;

/**
 * Base class for all tanks.
 */
public class Tank extends Entity implements Renderable
{
   //Turret angle and angle
   protected float mTurretAngle = 0f;
   /**
    * Angles are in degrees, 0 pointing along +y and growing counter-clockwise, matching glRotatef
    * about z.
    */
   protected float mAngle = 0f;
   
   //Target angle for turret and angle
   protected float mTurretAngleTarget = 1000;
   protected float mTargetAngle;
   
   //How fast the tank moves, in pixels per second
   protected float mSpeed = 90;

   //How fast the body rotates, in degrees per second
   protected float mBodyRotation = 120;
   
   //The stop angle treshold
   protected final float mStopAngleTreshold = 15;
   
   //How fast the turret rotates, in degrees per second
   protected float mTurretRotation = 280;

   // The life of the tank
   protected int mLife = 1;
   
   //The radius of the tank
   protected float mRadius = 0;
   
   //RGB Color
   protected float r, g, b;
   
   //The objects needed to render the texture
   protected FloatBuffer mVertBuffer;
   protected FloatBuffer mTexBuffer;
   protected ShortBuffer mBodyIndices;
   protected ShortBuffer mTurretIndices;
   
   protected Texture mBody1;
   protected Texture mBody2;
   protected Texture mTurret;
   protected Texture mTurretFire;
   protected Texture mTurretDisable;
   
   protected Texture mBodyCollided;
   
   //The texture drawable identifier
   protected int mBodyResource1;
   protected int mBodyResource2;
   protected int mTurretResource;
   protected int mTurretFireResource;
   
   //Flag to indicate that the tank has collided and what
   //alpha value should be used.
   protected float mHasCollidedAplha = 1.0f;
   protected int mHasCollidedFlashNbr = 0;
   
   // TargetInfo 
   protected float mAimX;
   protected float mAimY;
   
   //Is the tank driving backwards towards its target?
   protected boolean mReverse;
   
   //Is this the local player's tank?
   protected boolean mIsLocalTank;
   
   //Is the turret able to fire
   protected boolean mTurretEnabled;
   
   // The time when the next track should be added
   private long mTimeToAddTrack = Long.MIN_VALUE;
   /**
    * Divided by mSpeed this gives nanoseconds between tracks: 1.8E10 / 90 = 2E8 ns = 0.2 s, and
    * 0.2 s at 90 px/s is 18 px, so tracks sit 18 px apart at any speed.
    */
   private static final float ADD_NEW_TRACK = 1.8E10f;
   
   //Frame counter used to alternate between the two body textures
   private int mRenderBody1 = 0;
   
   private GameConfig mConfig;
   
   //Is the turret in a firing state..
   protected boolean mTurretFired = false;
   protected int mTurrentFiredIterations = 10;
   
   
   //Alpha value when the turret is disabled
   protected float mTurretDisabledAplha = 1.0f;
   
   protected boolean mIsMoving;

   // The list of hits from projectiles and their ttl that should be removed
   private HashMap<Integer, Pair<Long, Projectile>> mHitByLocalProjectiles;
   /**
    * Keyed by projectile id, holding the nanoTime deadline and the projectile.
    */
   private HashMap<Integer, Pair<Long, Projectile>> mHitByRemoteProjectiles;
   
   // We use a TTL (Time To Life) object to optimize the removal of a projectile
   // as soon as we want to remove it from the world we track it in this list
   // with the time it should be removed.
   private static final long TTL = 5000000000l;
   
   //The rate at which the bullet is shot
   protected long PROJECTILE_FIRE_DELAY = 500000000;
   
   //The timer that tells us that we can enable turret
   protected long mEnableTurrentTime = 0;
   
   //The path follower
   protected PathFollower mFollower;
   
   protected GamePacketPool mPool;
   
   //The number of bullets the tank has
   protected int mBulletsLeft = 3;
   
   // Marks the number of power projectiles we have. 
   protected int mNbrOfPowerProjectileLeft;
   
   protected int mProjectileIdIncrementer = -1;

   //Emitter shown when the tank is hit
   private TexturedEmitter mEmitter;
   private TankExplosion mExplosion;
   private long mEmitterStopTime = 0;

   //Can the tank fire or not
   //Cant fire if turret isnt in wanted state
   protected boolean readyToShoot()
   {
      // Exact float equality works because calculateAngle clamps onto the target. With no aim the
      // target is 1000, which rotation never reaches, so the tank cannot fire.
      return mTurretAngle == mTurretAngleTarget;
   }
   
   /**
    * Create a new Tank object.
    */
   public Tank(World world, float x, float y, float z)
   {
      mWorld = world;
      mX = x;
      mY = y;
      mZ = z;
      // Random starting heading in [0, 360).
      mAngle = (float)(360 * Math.random());
      mReverse = false;
      mAimX = -1;
      mAimY = -1;
      mIsInteractable = true;
      mFollower = new PathFollower();
      
      if(mWorld.isMultiPlayer())
      {
         if(mWorld.isMaster())
         {
            // Master starts at 1000 and the other side at 1001; single player keeps -1.
            mProjectileIdIncrementer = 1000;
         }
         else
         {
            mProjectileIdIncrementer = 1001;
         }
         
         // Created only in multiplayer; process checks the local map for null to skip hit matching
         // in single player.
         mHitByLocalProjectiles = new HashMap<Integer, Pair<Long, Projectile>>();
         mHitByRemoteProjectiles = new HashMap<Integer, Pair<Long, Projectile>>();
      }
      
      mTracks = new Tracks(mWorld, x, y, z);
      
      mNbrOfPowerProjectileLeft = 0;
      
      mPool = GamePacketPool.getInstance();
   }

   /**
    * Init all data.
    */
   public void init(GL10 gl, int width, int height, int realWidth, int realHeight)
   {
      mBody1 = TextureUtil.loadBitmap(gl, mBodyResource1);
      mBody2 = TextureUtil.loadBitmap(gl, mBodyResource2);
      mTurret = TextureUtil.loadBitmap(gl, mTurretResource);
      mTurretFire = TextureUtil.loadBitmap(gl, mTurretFireResource);
      mTurretDisable = TextureUtil.loadBitmap(gl, R.drawable.tank_pipe_empty);
      
      mBodyCollided = TextureUtil.loadBitmap(gl, R.drawable.tank_red_body);
     
      // Vertices 0-3 form a 64x64 body square centred on the tank. Vertices 4-7 form the turret
      // quad, spanning y -25..39, so it sits forward and rotates about the tank centre, not its
      // own.
      int size = 32;
      
      // Create list to hold the vertices and use DirectBuffer
      float[] vertexList = new float[] {
                  -size, size, 0f, 
                  size, size, 0f,
                  -size, -size, 0f,
                  size, -size, 0f, 
                                    
                  -16, 39, 0f, 
                  16, 39, 0f,
                  -16, -(25), 0f,
                  16, -(25), 0f, 
                    };
      
      // Create texture list
      float[] textures = new float[] {
                  0.0f, 1.0f,   // A. left-bottom
                  1.0f, 1.0f,   // B. right-bottom
                  0.0f, 0.0f,   // C. left-top
                  1.0f, 0.0f,   // D. right-top
                  
                  0.0f, 1.0f,   // A. left-bottom
                  1.0f, 1.0f,   // B. right-bottom
                  0.0f, 0.0f,   // C. left-top
                  1.0f, 0.0f,   // D. right-top
                  };

      // Create indices list
      short[] indexBody1 = {0, 1, 2, 1, 2, 3};
      // Both quads share one vertex buffer; the turret indices pick vertices 4-7, two triangles
      // each.
      short[] indexTurret = {4, 5, 6 , 5, 6, 7};
      
      // 4 bytes per float and 2 per short; the GL pointer calls read direct buffers in native
      // order.
      mVertBuffer = ByteBuffer.allocateDirect(vertexList.length * 4).order(
                  ByteOrder.nativeOrder()).asFloatBuffer();
      
      mTexBuffer = ByteBuffer.allocateDirect(textures.length * 4).order(
                  ByteOrder.nativeOrder()).asFloatBuffer();
      
      mBodyIndices = ByteBuffer.allocateDirect(indexBody1.length*2).order(
                  ByteOrder.nativeOrder()).asShortBuffer();
      
      mTurretIndices = ByteBuffer.allocateDirect(indexTurret.length*2).order(
                  ByteOrder.nativeOrder()).asShortBuffer();
      
      mVertBuffer.put(vertexList);
      mTexBuffer.put(textures);
      mBodyIndices.put(indexBody1);
      mTurretIndices.put(indexTurret);
     
 
      // Rewind after put, otherwise GL would read from the end of each buffer.
      mVertBuffer.position(0);
      mTexBuffer.position(0);
      mBodyIndices.position(0);
      mTurretIndices.position(0);

      // sqrt(w * w) is just the body width, e.g. 64 for a 64 px wide texture.
      mRadius = (float)Math.sqrt(mBody1.width * mBody1.width);

      // 6 narrower and 4 shorter than the body texture. Until init creates it, getBounds returns
      // null.
      mShape = new Rectangle();
      ((Rectangle)mShape).setHeight(mBody1.height-4);
      ((Rectangle)mShape).setWidth(mBody1.width-6);
      ((Rectangle)mShape).updatePosition(mX, mY, 0);

      mShape.setIsTankShape(true);
      mTurretEnabled = true;
      
      // Copied so the edits below leave the collision shape's bounds untouched.
      RectF bound = new RectF(getBounds());
      // bottom - top grows by 20 while right - left shrinks by 20.
      bound.bottom += 10.0f;
      bound.top -= 10.0f;
      bound.left += 10.0f;
      bound.right -= 10.0f;

      
      SquareEmitterShape emitterShape = new SquareEmitterShape();
      emitterShape.setBounds(bound);
      
      // The emitter exists only after init; isHit and startFire use it without a check.
      mEmitter = new TexturedEmitter(mWorld);
      mEmitter.setColor(0.3f,0.6f);
      mEmitter.setTTL(500, 2000);
      mEmitter.setSpeed(5, 15);
      mEmitter.initiate(mX, mY, 10);
      mEmitter.setEmitterShape(emitterShape);
   }

   public void destroy()
   {
   
   }

   public void process(long elapsedTime)
   {
      // elapsedTime is in milliseconds; the deadlines below (tracks, emitter, hit TTL) use
      // System.nanoTime instead.
      final float cElapsedSeconds = elapsedTime / 1000.0f;
      long currentNanoSeconds = System.nanoTime();
      
      
      // Update the follower position
      // Update target position if we are been followed.
      mFollower.updatePosition(mX, mY);
      
      // No waypoint means nothing to follow: the tank stops and the reverse flag is cleared.
      PTPoint point = mFollower.getNextWaypoint();
      
      if(point != null)
      {
         float tmpX = point.x - mX;
         float tmpY = (point.y - mY);
      
         
         float length = (float)Math.sqrt(tmpX * tmpX + tmpY * tmpY);
         
         tmpX /= length;
         tmpY /= length;
         
         // acos gives the angle from +y (0 to 180); for tmpX >= 0 both branches mirror it to 360
         // minus that, e.g. (1, 0) gives 270 and (-1, 0) gives 90. Straight up (0, 1) gives 360,
         // not 0.
         mTargetAngle = (float) ((180 * Math.acos(tmpY)) / Math.PI);
         
         if(tmpX >= 0 && tmpY >= 0)
         {
            mTargetAngle = 360 - mTargetAngle;
         }
         else if(tmpX >= 0 && tmpY < 0)
         {
            mTargetAngle = 360 - mTargetAngle;
         }
         
         float dist = Math.abs(mTargetAngle - mAngle);
         
         // Reversing is decided only at a path start point: if the target lies more than 90 and up
         // to 270 degrees from the heading, the tank backs up rather than turning round. The raw
         // difference is used, so heading 350 and target 10 give 340 and it drives forward.
         if(!mReverse && point.startPoint)
         {
            if(dist > 90 && dist <= 270)
            {
               mReverse = true;
            }
         }
         
         // The body faces away from the travel direction, while the position update below still
         // moves toward the waypoint. E.g. heading 0 with target 180 becomes target 0, so no turn
         // is needed.
         if(mReverse)
         {
            if(mTargetAngle < 180)
            {
               mTargetAngle += 180;
            }
            else
            {
               mTargetAngle -= 180;
            }
         }
         
         // Pose before this frame's move, restored if the move collides.
         float tmpMX = mX;
         float tmpMY = mY;
         float tmpMA = mAngle;
         
         if(mTargetAngle != 1000)
         {
            // The tank starts moving once its angle is within the
            // threshold of the target angle.
            mIsMoving = Math.abs(mTargetAngle - mAngle) < mStopAngleTreshold;
            mAngle = calculateAngle(cElapsedSeconds, mTargetAngle, mAngle, mBodyRotation);
         }
         
         // Recalculate the position
         if(mIsMoving)
         {
            // Movement follows the unit vector to the waypoint, not the body heading: at 90 px/s
            // and 16 ms that is 1.44 px.
            mX += (tmpX * cElapsedSeconds * mSpeed);
            mY += (tmpY * cElapsedSeconds * mSpeed);
         }
         
         ((Rectangle)mShape).updatePosition(mX, mY, mAngle);
         
         // Check if there is any objects close that we can hit
         Set<Entity> candidates = mWorld.findCandidates(this);
         // Local and remote tanks skip MapEdge entities while AiTank tests them too, since &&
         // binds tighter than ||. Only map objects and tanks are tested, and a Tank outside these
         // three subclasses tests nothing.
         for(Entity entity : candidates)
         {
            if(entity != this && 
                        ((this instanceof LocalTank || this instanceof RemoteTank) && 
                                    !(entity instanceof MapEdge) ||
                                    this instanceof AiTank
                                    ) && 
                        (entity.isMapObject() || entity instanceof Tank))
            {


               ResponseObject retObj = CollisionChecker.hasCollided(mShape, 
                           entity.getShape());
               
               if(retObj != null)
               {
                  boolean shouldStop = true;
                  
                  // A power up decides itself whether the tank should stop.
                  if(entity instanceof PowerUp)
                  {
                     PowerUp p = (PowerUp)entity;
                     shouldStop = p.hitByTank(this);
                  }
                  
                  if(shouldStop)
                  {
                     // Several colliding candidates in one frame each roll back to the same saved
                     // pose and call both hooks again.
                     stopTank();
                     
                     // Put the tank back to where it was
                     mX = tmpMX;
                     mY = tmpMY;
                     mAngle = tmpMA;
                     
                     ((Rectangle)mShape).updatePosition(mX, mY, mAngle);
                     
                     hasCollided();
                  }
               }
            }
         }
         
         // mTimeToAddTrack starts at Long.MIN_VALUE, so the first frame with a waypoint adds a
         // track. Tracks are added whenever a waypoint exists, even while turning in place.
         if(currentNanoSeconds > mTimeToAddTrack)
         {
            mTracks.addNewTrack(mX, mY, mAngle);   
            mTimeToAddTrack = (long)(currentNanoSeconds + (ADD_NEW_TRACK / mSpeed));
         }
      }
      else
      {
         mReverse = false;
         mIsMoving = false;
         
         if(mShape != null)
         {
            // Update to make sure collision is calculated on the latest position
            ((Rectangle)mShape).updatePosition(mX, mY, mAngle);
         }
      }
      
      // If we have an aim at the other tank
      if(mAimX != -1 && mAimY != -1)
      {
         float tmpX = mAimX - mX;
         float tmpY = (mAimY - mY);
      
         float length = (float)Math.sqrt(tmpX * tmpX + tmpY * tmpY);
         
         tmpX /= length;
         tmpY /= length;
         
         mTurretAngleTarget = (float) ((180 * Math.acos(tmpY)) / Math.PI);
         
         if(tmpX >= 0 && tmpY >= 0)
         {
            mTurretAngleTarget = 360 - mTurretAngleTarget;            
         }
         else if(tmpX >= 0 && tmpY < 0)
         {
            mTurretAngleTarget = 360 - mTurretAngleTarget;            
         }
      }
      else
      {
         // 1000 lies outside 0..360 and means no turret target: rotation below is skipped and
         // readyToShoot stays false.
         mTurretAngleTarget = 1000;
      }
      
      if(mTurretAngleTarget != 1000)
      {
         if(mTurretAngle != mTurretAngleTarget)
         {
            mTurretAngle = calculateAngle(cElapsedSeconds, 
                        mTurretAngleTarget, mTurretAngle, mTurretRotation);
         }
      }
      
      // Recomputed every frame, so this overrides the value set in init.
      if(mBulletsLeft > 0)
      {
         mTurretEnabled = true;
      }
      else
      {
         mTurretEnabled = false;
      }
      
      // Smoke stops 0.6 s after the last hit only while life is above 2; at 2 or less, once
      // started it keeps going.
      if(mLife > 2 && currentNanoSeconds > mEmitterStopTime)
      {
         mEmitter.stopEmitting();
      }
      
      if(mEmitter != null)
      {
         mEmitter.setPosition(mX, mY);
         mEmitter.process(elapsedTime);
      }
      
      if(mExplosion != null)
      {
         mExplosion.process(elapsedTime);
      }
      
      
      // A hit counts only when this side's collision (local map) and the other side's HitPacket
      // (remote map) name the same projectile id. Unmatched entries are dropped after the 5 s TTL.
      // Ids are gathered in tmpList because removing from a HashMap while iterating its values
      // throws ConcurrentModificationException.
      if(mHitByLocalProjectiles != null)
      {
         ArrayList<Integer> tmpList = new ArrayList<Integer>();
         for (Pair<Long, Projectile> p : mHitByLocalProjectiles.values())
         {
            // An expired entry is still checked for a match below on this last pass.
            if(currentNanoSeconds > p.first)
            {
               //The entry has expired, so remove it.
               tmpList.add(p.second.getId());
            }

            // Check if we have registered this projectile to hit us
            if(mHitByRemoteProjectiles.containsKey(p.second.getId()))
            {
               // Both sides agree on the hit, so apply the damage.
               isHit(p.second.mIsPowerProjectile ? 2:1);
                              
               // The set should be cleared of that projectile.
               tmpList.add(p.second.getId());
               
               //Remove it so we can check the tmpList for remote projectiles
               mHitByRemoteProjectiles.remove(p.second.getId());
               
               //We register as we want to remove this object and therefore do not want
               //to select it again in the collision system.
               p.second.toBeRemoved();
               
               //The projectile has hit us and should be removed from the world
               mWorld.removeObject(p.second);
            }
         }
         
         for(Integer i : tmpList)
         {
            //Remove all id's that are marked for removal
            mHitByLocalProjectiles.remove(i);
         }
         
         tmpList.clear();
         
         // Any remote projectiles that has expired
         for(Pair<Long, Projectile> p : mHitByRemoteProjectiles.values())
         {
            if(currentNanoSeconds > p.first)
            {
               tmpList.add(p.second.getId());
            }
         }
         
         for(Integer i : tmpList)
         {
            mHitByRemoteProjectiles.remove(i);
         }
      }
   }

   public RectF getBounds()
   {
      return mShape != null ? mShape.getBounds() : null;
   }

   
   public int getRank()
   {
      return 5;
   }

   /**
    * Called when a projectile hits this tank.
    * @param p the projectile
    */
   public void isHit(Projectile p)
   {
      if(mWorld.isMultiPlayer())
      {
         if(!mHitByLocalProjectiles.containsKey(p.getId()))
         {
            // One HitPacket per projectile id while it is in the local map; repeated collisions
            // with the same projectile within the TTL send nothing. No damage is applied here;
            // process applies it once the remote side confirms.
            HitPacket hp = (HitPacket) mPool.obtainPacket(GamePacket.TYPE_HIT);
            
            // Tell the other side which tank was hit
            hp.localTank = mIsLocalTank ? false: true;
            hp.projectileId = p.getId();
            hp.powerProjectile = p.mIsPowerProjectile;
           
            mWorld.sendObject(hp);
            // Deadline is now + TTL, 5E9 ns = 5 s.
            mHitByLocalProjectiles.put(p.getId(), Pair.create(System.nanoTime() + 
                        (TTL), p));
         }
      }
      else
      {
         // Single player applies damage at once: 2 for a power projectile, otherwise 1.
         isHit(p.mIsPowerProjectile ? 2:1);

         new ProjectileExplosion(mWorld, p.mX, p.mY);
         mWorld.removeObject(p);
      }
   }
   
   /**
    * Registers a hit reported by the remote side.
    * @param hp
    */
   public void registerRemoteHit(HitPacket hp)
   {
      // Duplicate packets for an id already waiting are ignored until it expires or is matched.
      if(!mHitByRemoteProjectiles.containsKey(hp.projectileId))
      {
         Projectile p = null;
         
         if(hp.powerProjectile)
         {
            p = new PowerProjectile(Integer.valueOf(hp.projectileId));
         }
         else
         {
            p = new Projectile(Integer.valueOf(hp.projectileId));
         }

         mHitByRemoteProjectiles.put(p.getId(), Pair.create(System.nanoTime() + 
            (TTL), p));
      }
   }
   
   private void isHit(int damage)
   {
      // Two red flashes, each about ten frames as render fades the alpha from 1.0.
      mHasCollidedFlashNbr = 2;
      // No lower bound: a power hit at life 1 leaves -1.
      mLife -= damage;
      
      if(!mEmitter.isEmitting())
      {
         mEmitter.setPosition(mX, mY);
         mEmitter.start();
      }
      
      // Each hit pushes the smoke stop deadline to 0.6 s after the latest hit.
      mEmitterStopTime = System.nanoTime() + 600000000l;
      
      mExplosion = new TankExplosion(mWorld);
      mExplosion.initiate(mX, mY, 30);
      mExplosion.start();
      
      playIsHitMedia();
   }

   protected void playIsHitMedia()
   {
      mWorld.localTankHitByProjectile();
   }
   

   protected void stopTank()
   {
      //Overridden by tanks that need to react when they are stopped.
   }
   
   protected void hasCollided()
   {
      
   }
   
   /**
    * Render the tank.
    */
   public void render(GL10 gl)
   {
      // get objects
      Texture tBody1 = mBody1;
      Texture tBody2 = mBody2;
      Texture tTurrent = mTurret;
      Texture tTurrentFire = mTurretFire;
      Texture tTurrentDisable = mTurretDisable;
      Texture tBodyColied = mBodyCollided;

      if(tBody1 == null || tTurrent == null)
      {
         return;
      }
      
      if(!tBody1.loaded || !tTurrent.loaded || !tTurrentDisable.loaded || !tTurrentFire.loaded)
      {
         //Body and turret must exists
         return;
      }
      
      gl.glPushMatrix(); //Save matrix
         // setup color
         gl.glColor4f(r, g, b, 1);
         
         //Bind the texture
         if(mIsMoving)
         {
            // While moving, body1 and body2 alternate every 5 frames; the counter is kept, not
            // reset, while standing still.
            if(mRenderBody1 < 5)
            {
               gl.glBindTexture(GL10.GL_TEXTURE_2D, tBody1.name);
               mRenderBody1++;
            }
            else if(mRenderBody1 < 10)
            {
               gl.glBindTexture(GL10.GL_TEXTURE_2D, tBody2.name);
               mRenderBody1++;
               if(mRenderBody1 == 10)
               {
                  mRenderBody1 = 0;                  
               }
            }
         }
         else
         {
            gl.glBindTexture(GL10.GL_TEXTURE_2D, tBody1.name);
         }
          
          
         //Specific for the rendering
         gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVertBuffer);
         gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTexBuffer);
 
         
         // Translate before rotate so the quad turns about the tank's own centre; swapped, it
         // would swing around the origin.
         gl.glTranslatef(mX,mY, -1.0f);

         gl.glRotatef(mAngle, 0, 0, 1);
         
         gl.glDrawElements(GL10.GL_TRIANGLES, 6, GL10.GL_UNSIGNED_SHORT, 
                     mBodyIndices);
      
      gl.glPopMatrix();      //Restore matrix;
 
      // Check if we should show red tank instead of normal tank.
      if(mHasCollidedFlashNbr > 0)
      {
         gl.glPushMatrix(); //Save matrix            
           
            gl.glBindTexture(GL10.GL_TEXTURE_2D, tBodyColied.name);         
            gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVertBuffer);
            gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTexBuffer);
            
            gl.glColor4f(mHasCollidedAplha, mHasCollidedAplha, mHasCollidedAplha, mHasCollidedAplha);
                     
            gl.glTranslatef(mX,mY,-1.0f);
            
            gl.glRotatef(mAngle, 0, 0, 1);
            
            gl.glDrawElements(GL10.GL_TRIANGLES, 6, GL10.GL_UNSIGNED_SHORT, 
                        mBodyIndices);
         
         gl.glPopMatrix(); //Restore matrix;;
         
         // The overlay fades by 0.1 per frame; once below 0.1 one flash ends and alpha resets to
         // 1.0.
         if(mHasCollidedAplha >= 0.1f)
         {
            mHasCollidedAplha -= 0.1f;
         }
         else
         {
            mHasCollidedFlashNbr--;
            mHasCollidedAplha = 1.0f;
         }
      }
      
      // Draw turret
      gl.glPushMatrix();
      
         // setup color
         gl.glColor4f(r, g, b, 1);
 
         //Bind the texture
         gl.glBindTexture(GL10.GL_TEXTURE_2D, tTurrent.name);
         
         // The vertex and texture pointers set for the body still apply, since glPushMatrix saves
         // only the matrix. The turret uses z -2, the body -1.
         gl.glTranslatef(mX, mY, -2f);
         gl.glRotatef(mTurretAngle, 0.0f, 0.0f, 1.0f);
         
         gl.glDrawElements(GL10.GL_TRIANGLES, 6, GL10.GL_UNSIGNED_SHORT, 
                     mTurretIndices);
      
      gl.glPopMatrix(); //Restore matrix    
      
      // Render firing turret
      if(mTurretFired)
      {
         gl.glPushMatrix();
         
            // setup color
            gl.glColor4f(r, g, b, .5f);

            //Bind the texture
            gl.glBindTexture(GL10.GL_TEXTURE_2D, tTurrentFire.name);
                      
            gl.glTranslatef(mX,mY, -2f);
            gl.glRotatef(mTurretAngle, 0.0f, 0.0f, 1.0f);
            
            gl.glDrawElements(GL10.GL_TRIANGLES, 6, GL10.GL_UNSIGNED_SHORT, 
                        mTurretIndices);
         
         gl.glPopMatrix(); //Restore matrix    
         
         // The fire texture shows for 10 render frames, then the counter resets for the next shot.
         mTurrentFiredIterations--;
         
         if(mTurrentFiredIterations == 0)
         {
            mTurretFired = false;
            mTurrentFiredIterations = 10;
         }
      }
      else if(!mTurretEnabled)
      {
         // Render turret disable
         gl.glPushMatrix();
             
            //Bind the texture
            gl.glBindTexture(GL10.GL_TEXTURE_2D, tTurrentDisable.name);
            
            gl.glColor4f(mTurretDisabledAplha, mTurretDisabledAplha, mTurretDisabledAplha, .65f);
                      
            gl.glTranslatef(mX,mY, -2f);
            gl.glRotatef(mTurretAngle, 0.0f, 0.0f, 1.0f);
            
            gl.glDrawElements(GL10.GL_TRIANGLES, 6, GL10.GL_UNSIGNED_SHORT, 
                        mTurretIndices);
         
         gl.glPopMatrix(); //Restore matrix    
      }
      
   }

   /**
    * Calculate the next angle the tank wants to turn to and calculate what to
    * do from there. Check the turn rate and check if the tank should turn
    * clockwise or counter clockwise
    */
   private float calculateAngle(float elapsed, float angleTarget, 
               float angle, float rotationPerSecond)
   {      
      // Steps the angle toward the target by rotationPerSecond * elapsed, the shorter way round.
      // E.g. angle 10, target 350: diff 340, so it turns down, 10 - 120 * 0.1 = -2, wrapped to
      // 358.
      float tmpAngle = 0.0f;
      float diff = angleTarget - angle;
      
      if(diff > 0 && diff < 180)
      {
         tmpAngle = angle + (rotationPerSecond * elapsed);
         
         if(tmpAngle > angleTarget)
         {
            tmpAngle = angleTarget;
         }
      }
      // If we have a too large difference we should rotate over 360 -> 0
      else if(diff > 0 && diff > 180)
      {
         // The wrapping branches do not clamp; once across 0/360 the difference is small and a
         // clamping branch takes over.
         tmpAngle = angle - (rotationPerSecond * elapsed);
         
         if(tmpAngle < 0)
         {
            tmpAngle += 360;            
         }
      }
      // If we have a too large difference we should rotate over 0 -> 360
      else if(diff < 0 && diff < -180)
      {
         tmpAngle = angle + (rotationPerSecond * elapsed);
         
         if(tmpAngle > 360)
         {
            tmpAngle -= 360;
         }
      }
      else
      {
         // Clamping onto the target lets readyToShoot match exactly; a diff of 0 lands here and
         // returns the target unchanged.
         tmpAngle = angle - (rotationPerSecond * elapsed);
         
         if(tmpAngle < angleTarget)
         {
            tmpAngle = angleTarget;
         }
      }
      
      return tmpAngle;
   }

   public int getLife()
   {
      return mLife;
   }
   
   /**
    * Sets the life of the tank, capped at the configured number of lifes.
    */
   public void setLife(int life)
   {
      // Needs setConfig first.
      mLife = Math.min(mConfig.numberOfLifes, life);
   }
   
   /**
    * Add a life to the tank
    */
   public boolean addLife()
   {
      // Returns false only when power ups are allowed and life is full; with power ups off it
      // returns true and changes nothing.
      boolean retVal = true;      
      if(mConfig.canUsePowerUps)
      {
         if(mLife < mConfig.numberOfLifes)
         {
            // If the number of lifes are at maximum minus one, we will just give one
            // to fill up all lifes.
            mLife += (mLife == mConfig.numberOfLifes - 1) ? 1:2;
            
            if(mWorld.isMultiPlayer())
            {
               LifeUpdatePacket lp = (LifeUpdatePacket) mPool.obtainPacket(GamePacket.TYPE_LIFE);
               lp.newLife = mLife;
               mWorld.sendObject(lp);
            }
            
         }
         else
         {
            retVal = false;
         }
      }
      
      return retVal;
   }
   
   
   /**
    * Add power projectiles for the tank to use.
    * @return always true
    */
   public boolean addPowerProjectiles()
   {
      if(mConfig.canUsePowerUps)
      {
         // Four more power projectiles can be fired
         mNbrOfPowerProjectileLeft += 4;
      }
      
      return true;
   }
   
   public boolean canUsePowerUps()
   {
      return mConfig.canUsePowerUps;
   }

   /**
    * Save the tracks
    */
   private Tracks mTracks;

   
   /**
    * The path follower for the tank.
    * @return
    */
   public PathFollower getPathFollower()
   {
      return mFollower;
   }

   /**
    * Get the absolute position
    * @return PTPoint position
    */
   public PTPoint getPosition()
   {
      // A new point each call, so changing it does not move the tank.
      return new PTPoint(mX, mY);
   }
   
   public void setConfig(GameConfig config)
   {
      mConfig = config;
      // Resets life to the configured full count.
      mLife = mConfig.numberOfLifes;
   }

   public int getShotsLeft()
   {
      return mBulletsLeft;
   }
   
   public int getPowerBulletsLeft()
   {
      return mNbrOfPowerProjectileLeft;
   }

   public void projectileRemovedFromWorld()
   {
   
   }
   
   public void startFire()
   {
      // A TankFire starts over the same emitter area; no reference to it is kept here.
      mEmitter.stopEmitting();
      
      TankFire fire = new TankFire(mWorld);
      fire.setPosition(mX, mY);
      fire.setEmitterShape(mEmitter.getEmitterShape());
      fire.initiate(mX, mY, 0);
      fire.start();
   }
}
