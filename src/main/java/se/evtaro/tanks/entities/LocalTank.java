/*
 * The player's own tank. Touch drags become path nodes for its PathFollower, and new aims make it
 * fire once the turret reaches its target angle. It also reports its state as pooled network
 * packets. Input handlers set the mPathChanged and mNewAim flags. getPathPackets and getAimPacket
 * clear them, so the network side polls hasPathChanged and hasAimChanged and then fetches the
 * packets. init must run before render, onPress or onDrag, because it builds the touch shape, the
 * back-out test shape and the ring animation. After a collision, tryToBackOut looks for a free
 * spot 30 units ahead or behind and steers there.
 */
package se.evtaro.tanks.entities;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.microedition.khronos.opengles.GL10;

import se.evtaro.tanks.R;
import se.evtaro.tanks.collision.CollisionChecker;
import se.evtaro.tanks.collision.Point;
import se.evtaro.tanks.collision.Rectangle;
import se.evtaro.tanks.collision.ResponseObject;
import se.evtaro.tanks.collision.Shape;
import se.evtaro.tanks.config.LocalConfig;
import se.evtaro.tanks.game.World;
import se.evtaro.tanks.model.AlphaItemAnimation;
import se.evtaro.tanks.model.DirectedSmokeExplosion;
import se.evtaro.tanks.model.Interactable;
import se.evtaro.tanks.model.ItemAnimationSet;
import se.evtaro.tanks.model.PathFollower;
import se.evtaro.tanks.model.ScaledItemAnimation;
import se.evtaro.tanks.model.Texture;
import se.evtaro.tanks.network.protocol.GamePacket;
import se.evtaro.tanks.network.protocol.ProjectilePacket;
import se.evtaro.tanks.network.protocol.TankAimPacket;
import se.evtaro.tanks.network.protocol.TankHeartBeatPacket;
import se.evtaro.tanks.network.protocol.TankPathPacket;
import se.evtaro.tanks.util.PTPoint;
import se.evtaro.tanks.util.RenderItem;
import se.evtaro.tanks.util.TextureUtil;

public class LocalTank extends Tank implements Interactable, Aim.Aimer {

    /**
     * Sets the green body and turret textures and a white tint, and takes the bullet count from
     * LocalConfig. mLastAddedNode starts at the origin until the first onPress overwrites it.
     */
    public LocalTank(World world, float x, float y, float z) {
        super(world, x, y, z);
        mBodyResource1 = R.drawable.tank_green_body_1;
        mBodyResource2 = R.drawable.tank_green_body_2;
        mTurretResource = R.drawable.tank_green_pipe;
        mTurretFireResource = R.drawable.tank_green_pipe_fire;
        r = 1f;
        g = 1f;
        b = 1f;
        mTurretRotation = 400f;
        mIsLocalTank = true;
        mBulletsLeft = LocalConfig.numberOfBullets;
        mLastAddedNode =  new PTPoint(0f, 0f);
    }

    //Test shape used when backing out after a collision
    private Shape mTestShape;

    /**
     * The tank's rectangle, enlarged by 20 in width and height. onDrag ignores points that fall
     * inside it, so nodes are not laid on top of the tank.
     */
    private Rectangle mTouchShape;
    private ItemAnimationSet mBlueRingAnimSet;
    /**
     * Shows the looping ring until the player first presses the tank.
     */
    private boolean mShowRing = true;
    /**
     * Set by onNewAim. process fires once the turret angle equals its target. It stays true while
     * a shot is refused, so the attempt repeats every frame.
     */
    private boolean mFireWhenReady = false;
    private boolean mHasFired;
    /**
     * Dirty flags set by input and cleared when the matching packets are built.
     */
    private boolean mPathChanged, mNewAim;

    @Override
    public void init(GL10 gl, int width, int height, int realWidth, int realHeight) {
        // Called first because the lines below read mShape and mBody1.
        super.init(gl, width, height, realWidth, realHeight);

        mTouchShape = new Rectangle((Rectangle) mShape);
        mTouchShape.mH = mTouchShape.mH + 20f;
        mTouchShape.mW = mTouchShape.mW + 20f;

        //Test shape
        mTestShape = new Rectangle();
        ((Rectangle) mTestShape).setHeight(mBody1.height - 4);
        ((Rectangle) mTestShape).setWidth(mBody1.width - 6);

        Texture ringtexture = TextureUtil.loadBitmap(gl, R.drawable.ring);

        RenderItem blueRingRenderItem = new RenderItem(ringtexture);
        blueRingRenderItem.init(gl, width, height);
        ScaledItemAnimation scaledAnim = new ScaledItemAnimation(blueRingRenderItem,mX,mY);
        AlphaItemAnimation alphaAnim = new AlphaItemAnimation(blueRingRenderItem, mX ,mY);
        mBlueRingAnimSet = new ItemAnimationSet(blueRingRenderItem,mX,mY);
        mBlueRingAnimSet.add(scaledAnim, 1.0f, 0.0f, 1000);
        mBlueRingAnimSet.add(alphaAnim, 0.0f, 1.0f, 500);
        mBlueRingAnimSet.init();
        // The ring loops, so it keeps pulsing until mShowRing is cleared.
        mBlueRingAnimSet.loop(true);
    }

    @Override
    public boolean isHit(float x, float y) {
        return isTankHit(x, y);
    }

    /**
     * This is a square test, not a circle: both axis distances must be under mRadius. With mRadius
     * 20 and the tank at (100,100), (115,118) hits and (121,100) misses.
     */
    private boolean isTankHit(float x, float y) {
        float absX = Math.abs(x - mX);
        float absY = Math.abs(y - mY);

        if (absX < mRadius && absY < mRadius) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isMoveable() {
        return true;
    }


    @Override
    public void render(GL10 gl) {

        //Render line
        PathFollower.GLPath mPath = mFollower.getLineStrip();
        if (mPath != null) {

            // Texturing is off while the plain coloured line is drawn and is re-enabled before the
            // tank sprite is drawn.
            gl.glDisable(GL10.GL_TEXTURE_2D);
            gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            float[] alpha = {0.4f, 0.2f, 0.2f};
            float[] xplus = {0f, 1f, -1f};
            float[] yplus = {0f, 1f, -1f};
            gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mPath.vertices);
            for (int j = 0; j < alpha.length; ++j) {
                gl.glColor4f(0.43f, 0.78f, 1f, alpha[j]);
                // glTranslatef accumulates, so the three passes land at offsets (0,0), (1,1) and
                // back to (0,0). The last translate leaves the matrix as it was.
                gl.glTranslatef(xplus[j], yplus[j], 0);
                gl.glDrawElements(GL10.GL_LINE_STRIP, mPath.vertCount, GL10.GL_UNSIGNED_SHORT, mPath.indices);
            }
            gl.glEnable(GL10.GL_TEXTURE_2D);
            gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        }
        if (mShowRing) {
            // The ring is drawn before super.render, so the tank appears on top of it.
            mBlueRingAnimSet.render(gl);
        }

        super.render(gl);
    }

    @Override
    public void process(long _dt) {
        super.process(_dt);
        if (mShowRing) {
            // This runs after super.process, so the ring follows the position just updated.
            mBlueRingAnimSet.setPosition(mX, mY);
            mBlueRingAnimSet.process(_dt);
        }

        // This is an exact float comparison. The turret must have settled precisely on its target
        // angle.
        if ((mTurretAngle == mTurretAngleTarget) && mFireWhenReady) {
            fireProjectile();
        }
    }

    private PTPoint mLastAddedNode;
    int maxNodesInPacket = 5;
    @Override
    public void onDrag(float x, float y) {
        // A node is accepted only within 130 units of the last node (squared distance under 16900)
        // and outside the touch shape. From (0,0), a drag to (100,80) gives 16400 and is accepted;
        // (100,90) gives 18100 and is skipped.
        if (!((((x - mLastAddedNode.x) * (x - mLastAddedNode.x)) + ((y - mLastAddedNode.y) * (y - mLastAddedNode.y))) > (130f * 130f))) {
            mTouchShape.updatePosition(mShape.x, mShape.y, mShape.rotationAngle);
            if (mTouchShape.hasCollided(new Point(x, y)) == null) {
                mFollower.addAbsoluteNode(x, y);
                mLastAddedNode.x = x;
                mLastAddedNode.y = y;
            }
        }
    }

    @Override
    public boolean onPress(float x, float y) {
        // Clears the current path. It records the press point so the first drag is measured from
        // the finger, and hides the ring.
        stopTank();
        mTouchShape.updatePosition(mShape.x, mShape.y, mShape.rotationAngle);
        mLastAddedNode.x = x;
        mLastAddedNode.y = y;
        if(mShowRing) {
            mShowRing = false;
        }
        return false;
    }

    @Override
    public void stopTank() {
        // Sets mPathChanged so the next path packets report the now empty path.
        mFollower.reset();
        mFollower.setEnabled(false);
        //Reset path
        mPathChanged = true;
    }

    @Override
    public void onRelease() {
        // The tank is re-enabled only if the drag added nodes past the follower's mark. Smoothing
        // happens only in single player; in multiplayer the nodes are kept as added.
        if (mFollower.getMarkIndex() < mFollower.getNodes().size()) {
            mPathChanged = true;
            if (!mWorld.isMultiPlayer())
                mFollower.convertToSmoothPath();
            mFollower.setEnabled(true);
        }
    }

    public int getNbrOfProjectilesFired() {
        // Each successful shot adds 2 to the counter. From a start of 0, three shots give 6, and
        // this returns 3.
        return (int) ((float) mProjectileIdIncrementer / 2f);
    }

    private void fireProjectile() {
        if (readyToFire()) {
            // Angles are degrees, and 0 points along +y. For 90 the direction is (-1,0). The
            // projectile spawns mRadius+10 ahead of the centre.
            float v_x = -(float) Math.sin(Math.PI * mTurretAngle / 180);
            float v_y = (float) Math.cos(Math.PI * mTurretAngle / 180);

            Projectile p;
            boolean powerProjectile = false;
            if (mNbrOfPowerProjectileLeft > 0) {
                // The id is the counter plus 2. The counter itself moves only when the shot is
                // accepted, so the packet id matches the projectile's id.
                p = new PowerProjectile(mX + (mRadius + 10) * v_x, mY + (mRadius + 10) * v_y, mTurretAngle, mWorld, mProjectileIdIncrementer + 2, this);
                powerProjectile = true;
            } else {
                p = new Projectile(mX + (mRadius + 10) * v_x, mY + (mRadius + 10) * v_y, mTurretAngle, mWorld, mProjectileIdIncrementer + 2, this);
            }
            boolean addProjectile = true;
            // A shot whose shape overlaps a solid map object is discarded, so it cannot spawn
            // inside a wall. Destroyable objects and power-ups do not block it.
            Set<Entity> candidates = mWorld.findCandidates(p);
            for (Entity r : candidates) {
                if (r instanceof MapObject && r.getShape() != null) {

                    //Prevent fire from inside DestroyableMapObjects
                    if (r instanceof DestroyableMapObject)
                        continue;
                    //Prevent fire from inside Powerups
                    if (r instanceof PowerUp)
                        continue;

                    ResponseObject resp = CollisionChecker.hasCollided(p.getShape(), r.getShape());
                    if (resp != null) {
                        addProjectile = false;
                        break;
                    }
                }
            }
            if (addProjectile) {
                // The counter moves on only for a shot that is actually made.
                mProjectileIdIncrementer += 2;
                if (!mHasFired)
                    mHasFired = true;
                if (powerProjectile)
                    mNbrOfPowerProjectileLeft--;
                mWorld.addObject(p);
                //Network
                ProjectilePacket pp = (ProjectilePacket) mPool.obtainPacket(GamePacket.TYPE_PROJECTILE);
                pp.x = p.mX;
                pp.y = p.mY;
                pp.angle = mTurretAngle;
                pp.powerProjectile = powerProjectile;
                pp.projectileId = mProjectileIdIncrementer;
                //Send network
                mWorld.sendObject(pp);
                projectileFired();

                DirectedSmokeExplosion s = new DirectedSmokeExplosion(mWorld);
                s.setSpeed(30, 60);
                s.setDispersalAngle(20f);
                s.initiate(mX + mRadius * v_x, mY + mRadius * v_y, mTurretAngle, 4);
                s.explode();

                // This is cleared only on a successful shot.
                mFireWhenReady = false;
            } else
                p.destroy();
        }
    }

    private void projectileFired() {
        // Disables the turret until PROJECTILE_FIRE_DELAY nanoseconds from now. The bullet taken
        // here is returned by projectileRemovedFromWorld.
        mEnableTurrentTime = System.nanoTime() + PROJECTILE_FIRE_DELAY;
        mBulletsLeft--;
        //Show turret fire
        mTurretFired = true;
        mWorld.tankFiredProjectile();
    }

    @Override
    public void projectileRemovedFromWorld() {
        mBulletsLeft++;
    }

    private boolean readyToFire() {
        // Firing needs an enabled turret, readyToShoot, and an elapsed fire delay.
        return mTurretEnabled && readyToShoot() && System.nanoTime() > mEnableTurrentTime;
    }

    /*
     * Network
     */
    public TankHeartBeatPacket getHeartBeat() {
        // A snapshot of position, aim, angles and life in a pooled packet.
        TankHeartBeatPacket p = (TankHeartBeatPacket) mPool.obtainPacket(GamePacket.TYPE_TANK_HEARTBEAT);
        p.x = mX;
        p.y = mY;
        p.aimX = mAimX;
        p.aimY = mAimY;
        p.angle = mAngle;
        p.turretAngle = mTurretAngle;
        p.life = mLife;
        return p;
    }

    public void getPathPackets(List<TankPathPacket> packets) {
        // The caller's list is cleared and refilled. The nodes are split into packets of at most
        // maxNodesInPacket, so 12 nodes give packets of 5, 5 and 2.
        packets.clear();
        LinkedList<PTPoint> list = mFollower.getNodes();
        // With no nodes, one packet marked empty carries the tank's position and angle so the
        // receiver can place it.
        if (list.size() == 0) {
            TankPathPacket p = (TankPathPacket) mPool.obtainPacket(GamePacket.TYPE_TANK_PATH);
            p.empty = true;
            p.delta = false;
            p.pointList = null;
            p.x = mX;
            p.y = mY;
            p.angle = mAngle;
            packets.add(p);
        } else {
            int leftToSend = list.size();
            TankPathPacket p = (TankPathPacket) mPool.obtainPacket(GamePacket.TYPE_TANK_PATH);
            p.empty = false;
            p.angle = mAngle;
            // A single node is sent without delta, with x and y set to -1. Longer paths send the
            // current position in the first packet.
            if (list.size() == 1) {
                p.delta = false;
                p.pointList = null;
                p.x = -1f;
                p.y = -1f;
            } else {
                p.x = mX;
                p.y = mY;
                p.delta = true;
            }

            int pointsSent = 0;
            if (leftToSend > maxNodesInPacket)
                pointsSent += maxNodesInPacket;
            else
                pointsSent += leftToSend;

            // Copying each subList into a new ArrayList detaches the packet's list from the
            // follower's node list.
            p.pointList = new ArrayList<PTPoint>(list.subList(0, pointsSent));
            packets.add(p);

            // Follow-up packets carry only delta points, not the position.
            while (pointsSent < leftToSend) {
                p = (TankPathPacket) mPool.obtainPacket(GamePacket.TYPE_TANK_PATH);
                p.delta = true;
                p.empty = false;

                if (leftToSend - pointsSent > maxNodesInPacket) {
                    p.pointList = new ArrayList<PTPoint>(list.subList(pointsSent, maxNodesInPacket + pointsSent));
                    pointsSent += maxNodesInPacket;
                } else {
                    p.pointList = new ArrayList<PTPoint>(list.subList(pointsSent, leftToSend));
                    pointsSent += leftToSend;
                }
                packets.add(p);
            }
        }
        // Clears the flag even when the path is empty.
        mPathChanged = false;
    }

    public TankAimPacket getAimPacket() {
        TankAimPacket p = (TankAimPacket) mPool.obtainPacket(GamePacket.TYPE_TANK_AIM);
        p.aimX = mAimX;
        p.aimY = mAimY;
        // Fetching the packet consumes the flag that hasAimChanged reports.
        mNewAim = false;
        return p;
    }

    public boolean hasPathChanged() {
        return mPathChanged;
    }

    public boolean hasAimChanged() {
        return mNewAim;
    }

    private void tryToBackOut() {
        // Places the test shape 30 units along mAngle. If that spot is blocked, it tries 30 units
        // behind with the angle flipped and wrapped: 270 becomes 450 and then 90.
        float testAngle = mAngle;
        float x = (float) -(30 * Math.sin(Math.PI * testAngle / 180));
        float y = (float) (30 * Math.cos(Math.PI * testAngle / 180));
        ((Rectangle) mTestShape).updatePosition(mX + x, mY + y, testAngle);
        if (willTankCollideWithMapObject(mTestShape)) {
            testAngle += 180f;
            if (testAngle > 360)
                testAngle -= 360f;
            else if (testAngle < 0)
                testAngle += 360f;
            ((Rectangle) mTestShape).updatePosition(mX - x, mY - y, testAngle);
        }

        // Tests whichever spot was placed last. If both are blocked, nothing changes.
        if (!willTankCollideWithMapObject(mTestShape)) {
            // Queues the free spot as the only path target and starts following it.
            PTPoint p = new PTPoint(mTestShape.x, mTestShape.y, true);
            mFollower.addPoint(p);
            mFollower.mark(0);
            mFollower.setEnabled(true);
            mReverse = false;
        }
    }

    private boolean willTankCollideWithMapObject(Shape shape) {
        // Scans every world entity, not just nearby candidates. Only map objects and remote tanks
        // that have a shape count.
        List<Entity> candidates = mWorld.getWorldEntites();
        for (Entity r : candidates) {
            if (r.getShape() == null)
                continue;
            if (r.isMapObject() || r instanceof RemoteTank) {
                ResponseObject resp = CollisionChecker.hasCollided(shape, r.getShape());
                if (resp != null) {
                    return true;
                }
            }

        }
        return false;
    }

    @Override
    public void hasCollided() {
        tryToBackOut();

        // Starts a single collision flash at full alpha after the back-out attempt.
        mHasCollidedAplha = 1f;
        mHasCollidedFlashNbr = 1;
    }

    public float getTouchRadius() {
        return mRadius;
    }

    @Override
    public int getInteractableRank() {
        return 6;
    }

    public Rectangle getTouchShape() {
        return mTouchShape;
    }

    public boolean hasFired() {
        return mHasFired;
    }

    @Override
    public void onNewAim(float x, float y) {
        mAimX = x;
        mAimY = y;
        mNewAim = true;
        // Overwriting the flag means an aim made while the turret is disabled or cooling down
        // cancels an earlier pending shot.
        mFireWhenReady = mTurretEnabled && System.nanoTime() > mEnableTurrentTime;
    }

    @Override
    public void onAimPressed() {
        // Fires at once if ready, without waiting for the turret to reach the aim.
        fireProjectile();
    }
}
