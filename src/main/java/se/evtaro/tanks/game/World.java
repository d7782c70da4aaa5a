package se.evtaro.tanks.game;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.PointF;

import dalvik.system.PathClassLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import se.evtaro.tanks.R;
import se.evtaro.tanks.collision.CollisionChecker;
import se.evtaro.tanks.collision.ResponseObject;
import se.evtaro.tanks.collision.Shape;
import se.evtaro.tanks.collision.ShapeFactory;
import se.evtaro.tanks.entities.Entity;
import se.evtaro.tanks.entities.InventoryItem;
import se.evtaro.tanks.entities.LocalTank;
import se.evtaro.tanks.entities.RemoteTank;
import se.evtaro.tanks.entities.StaticImage;
import se.evtaro.tanks.entities.Tank;
import se.evtaro.tanks.entities.VisualDebuggerSurface;
import se.evtaro.tanks.level.ArgsParser;
import se.evtaro.tanks.level.LevelLoader;
import se.evtaro.tanks.model.Animation;
import se.evtaro.tanks.model.Interactable;
import se.evtaro.tanks.model.Inventory;
import se.evtaro.tanks.model.PathFollower;
import se.evtaro.tanks.model.Renderable;
import se.evtaro.tanks.model.VisualDebug;
import se.evtaro.tanks.network.protocol.GamePacket;
import se.evtaro.tanks.network.protocol.HitPacket;
import se.evtaro.tanks.network.protocol.ObjectRemovedPacket;
import se.evtaro.tanks.network.protocol.RemoteConnection;
import se.evtaro.tanks.settings.PTSettings;
import se.evtaro.tanks.ui.GameRenderer;
import se.evtaro.tanks.util.GamePacketPool;
import se.evtaro.tanks.util.Log;
import se.evtaro.tanks.util.PTEffects;
import se.evtaro.tanks.util.PTPoint;
import se.evtaro.tanks.util.QuadTree;
import se.evtaro.tanks.util.TimeKeeper;

public class World {

    private static final String START_POINT = "-start-point";

    private TimeKeeper mTimeKeeper;
    private QuadTree mQuad;
    private List<Entity> mEntities;
    private List<Interactable> mInteractables;
    private List<PointF> mStartPoints;
    private List<Renderable> mPausableRenderable;
    private Inventory mInventory;
    private List<Animation> mAnimations;

    private PTSettings mSettings;

    private LocalTank mLocalTank;

    private RemoteTank mRemoteTank;

    private ArrayList<Renderable> mToRemove = new ArrayList<Renderable>();

    private GameRenderer mRenderer;

    private int mId;

    private boolean mDebugObjectsAdded;
    private PTEffects mEffects;
    private RemoteConnection mConnection;
    private boolean mIsMaster = false;
    private int mLevelDifficulty;
    private VisualDebuggerSurface mDebugSurface;

    private final Comparator<Interactable> mInteractableComparator = new Comparator<Interactable>() {

        @Override
        public int compare(Interactable lhs, Interactable rhs) {
            final int nLhs = lhs.getInteractableRank();
            final int nRhs = rhs.getInteractableRank();
            // Higher rank sorts first, e.g. ranks 1, 3, 2 become 3, 2, 1. Equal ranks return 0,
            // and Collections.sort is stable, so equal-rank objects keep the order they were added
            // in.
            return nLhs == nRhs ? 0 : nLhs > nRhs ? -1 : 1;
        }
    };

    public World(GameRenderer renderer, PTEffects effects, PTSettings settings) {
        mRenderer = renderer;
        mEffects = effects;
        mSettings = settings;
        mTimeKeeper = new TimeKeeper();
        mEntities = new ArrayList<Entity>();
        mInteractables = new ArrayList<Interactable>();
        mStartPoints = new ArrayList<PointF>();
        mPausableRenderable = new ArrayList<Renderable>(2);
        mAnimations = new ArrayList<Animation>();
        mInventory = new Inventory();
    }

    /**
     * Sets a RemoteConnection for use with a multiplayer session
     * @param c the connection
     */
    public void setConnection(RemoteConnection c) {
        mConnection = c;
    }

    /**
     * @return true if a remote connection is set
     */
    public boolean isMultiPlayer() {
        return mConnection != null;
    }

    /**
     * Sets if this world is the server or the client in a multi-player session
     */
    public void setIsMaster(boolean b) {
        mIsMaster = b;
    }

    /** master is the server in a multiplayer session */
    public boolean isMaster() {
        return mIsMaster;
    }

    /**
     * Adds a reference to a local-tank in the world
     * @param tank the reference @Nullable
     */
    public void addLocalTank(LocalTank tank) {
        mLocalTank = tank;
        addObject(tank);
    }

    /**
     * Adds a reference to a remote-tank in the world
     * @param tank the reference
     */
    public void addRemoteTank(RemoteTank tank) {
        mRemoteTank = tank;
        addObject(tank);
    }

    /**
     * Registers a packet as a hit to the corresponding tank in the world.
     * @param hp packet with information how to register the hit.
     */
    public void registerHit(HitPacket hp) {
        // The flag picks which tank takes the hit. That tank's reference must have been set
        // through addLocalTank/addRemoteTank.
        if (hp.localTank) {
            mLocalTank.registerRemoteHit(hp);
        } else {
            mRemoteTank.registerRemoteHit(hp);
        }
    }

    /**
     * Returns the next unused id for an entity
     *
     * @return the next id
     */
    public int getNextEntityId() {
        // Post-increment returns the current id and then advances. Before any level is loaded the
        // first id is 0.
        return mId++;
    }

    /**
     * Adds an object to the world and renderer.
     * @param o the object to be added.
     */
    public void addObject(Object o) {
        // The checks are independent, so an object of several kinds goes into every matching
        // collection.
        if (o instanceof Entity) {
            mEntities.add((Entity) o);
        }
        if (o instanceof Interactable) {
            // TODO: re-sort everytime we add a new-object might be a little over-kill..
            mInteractables.add((Interactable) o);
            // Sorting after every add keeps mInteractables in descending rank order at all times,
            // so readers of getInteractables() never see it unsorted.
            Collections.sort(mInteractables, mInteractableComparator);
        }
        if (o instanceof Renderable) {
            final Renderable r = (Renderable) o;
            mRenderer.addObject(r);
        }
    }

    /**
     * Rebuilds the dynamic area quad tree.
     * @param width width of the map
     * @param height height of the map
     */
    public void rebuildTree(int width, int height) {
        // The first call only creates an empty tree of the given size. Later calls rebuild it from
        // the current mEntities.
        if (mQuad == null) {
            mQuad = new QuadTree(width, height);
        } else {
            mQuad.rebuild(width, height, mEntities);
        }
    }

    /**
     * @return true if bin is filled; false if there is nothing to empty
     */
    public boolean isBinFilled() {
        return !mToRemove.isEmpty();
    }

    /**
     * Empties the recycle bin from the world and all its parents ends life for the objects in
     * there.
     */
    public void emptyBin() {
        // Removal is deferred. removeObject() only queues, so code iterating mEntities or
        // mInteractables can queue removals without changing those lists mid-loop. Each queued
        // entry is processed once per time it was queued, including preDestroy().
        for (Renderable o : mToRemove) {
            if (o instanceof Entity) {
                ((Entity) o).preDestroy();
                mEntities.remove((Entity) o);
            }
            if (o instanceof Interactable) {
                mInteractables.remove(((Interactable) o));
            }
            mRenderer.removeObject(o);
        }
        mToRemove.clear();
    }

    /**
     * Removes an entity from the world based on its id.
     * @param entityId the id of the entity to remove.
     */
    public void removeObject(int entityId) {
        // TODO: check for o.id == 0 for debug objects like "line" etc
        for (Entity e : mEntities) {
            // Only the first entity with this id is queued. An unknown id does nothing.
            if (e.getEntityId() == entityId) {
                removeObject((Renderable) e);
                break;
            }
        }
    }

    /**
     * Adds an object (Entity) to the remove-queue, it will preDestroy() and then later be removed
     * from the world. In a multiplayer session with notifyRemote the removal is sent to the remote
     * side.
     *
     * @param o the object to be removed.
     */
    public void removeObject(Renderable o, boolean notifyRemote) {
        removeObject(o);
        // Only Entities are announced, because the packet carries just the entity id for the other
        // side to match.
        if (notifyRemote && isMultiPlayer() && o instanceof Entity) {
            Entity e = (Entity) o;
            final int id = e.getEntityId();
            final ObjectRemovedPacket op = (ObjectRemovedPacket) GamePacketPool
                    .getInstance().obtainPacket(GamePacket.TYPE_OBJECT_REMOVED);
            op.entityId = id;
            sendObject(op);
        }
    }

    /**
     * Adds an object (Entity) to the remove-queue, it will preDestroy() and then later be removed
     * from the world.
     *
     * @param o the object to be removed.
     */
    public void removeObject(Renderable o) {
        mToRemove.add(o);
    }

    /**
     * @param p the packet to send, if a connector is available
     */
    public void sendObject(GamePacket p) {
        // Without a connection the packet is dropped, so this is a no-op in single player.
        if (mConnection != null) {
            mConnection.sendObject(p);
        }
    }

    /**
     * @return the reference to the time-keeper
     */
    public TimeKeeper getTimeKeeper() {
        return mTimeKeeper;
    }

    /**
     * Gets all the Renderable objects in the world.
     * @return all renderables.
     */
    public Iterable<Renderable> getRenderables() {
        return mRenderer.getRenderables();
    }

    /**
     * Gets all the Interactable objects in the world.
     * @return all interactables.
     */
    public List<Interactable> getInteractables() {
        return mInteractables;
    }

    /**
     * @return the remote connection, or null if there is none
     */
    public RemoteConnection getConnection() {
        return mConnection;
    }

    public void loadPreScene() {
        clear();
        final StaticImage image = new StaticImage(R.drawable.menu_bg, 0, 0, 0);
        addObject(image);
    }

    /**
     * Loads a level based on a Level-object and sets up the environment. Uses reflection to create
     * the game-object from its path.
     *
     * @param l a level object with all the entities of the game.
     */
    public void loadLevel(Context c, LevelLoader.Level l) {
        clear();
        try {
            final PackageManager pkgMgr = c.getPackageManager();
            String sourceDir = pkgMgr.getApplicationInfo(l.getPackage(), 0).sourceDir;
            if (!l.getPackage().equals(c.getPackageName())) {
                sourceDir += ":" + pkgMgr.getApplicationInfo(c.getPackageName(), 0).sourceDir;
            }

            // Level classes are loaded from the level package's APK. When the level comes from
            // another package, this app's APK is appended with ':' so its classes resolve too.
            // Using Entity's loader as parent means Entity is the same class on both sides, which
            // the cast below depends on.
            final ClassLoader cl = new PathClassLoader(sourceDir, Entity.class.getClassLoader());

            // Ids restart at 1 on every load, so loaded entities get 1..N in the order of
            // l.getObjects(). getNextEntityId() then continues at N+1.
            mId = 1;
            mLevelDifficulty = l.getDifficulty();

            for (LevelLoader.Level.Object o : l.getObjects()) {
                // Errors are caught per object, so one bad entry is logged and skipped while the
                // rest of the level still loads.
                try {
                    // Load entity
                    if (!o.special && o.klass != null) {
                        final Class<?> c1 = Class.forName(o.klass, true, cl);
                        final Entity e = Entity.class.cast(c1.newInstance());
                        // The id and world are set before construct(), so construct() can rely on
                        // both.
                        e.setEntityId(mId++);
                        e.setWorld(this); // set the world the object lives in
                        e.construct(o.args); // construct (set parsed args)
                        if (o.shape != null) {
                            // create the shape and link it to the object
                            e.setShape(ShapeFactory.createShape(o.shape));
                        }

                        // TODO: create the shape and plot it into the quad, static linked-list,
                        // check collides here.
                        addObject(e);

                        // Entity entries skip the start-point check below.
                        continue;

                    } else if (o.special && o.klass.endsWith(START_POINT)) {
                        try {
                            final float x = ArgsParser.parseFloat(o, "x");
                            final float y = ArgsParser.parseFloat(o, "y");
                            mStartPoints.add(new PointF(x, y));
                        } catch (ArgsParser.ParseException e) {
                            e.printStackTrace();
                        }
                    }

                } catch (ClassNotFoundException e) {
                    Log.e("Failed to load, " + o.klass);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (ClassCastException e) {
                    e.printStackTrace();
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // If a package can't be found, the whole load is abandoned after clear(), leaving the
            // world empty.
            e.printStackTrace();
        }
    }

    /**
     * Removes all game-objects from world.
     */
    private void clear() {
        mStartPoints.clear();
        mEntities.clear();
        mInteractables.clear();
        mPausableRenderable.clear();
        mAnimations.clear();
        mRenderer.removeAllObjects();
        // With the tank references cleared, getLocalTankPath(), getLocalTankPosition() and
        // localTankFired() return null or false until a tank is added again.
        mRemoteTank = null;
        mLocalTank = null;
    }

    /**
     * Adds a view-able surface to the world
     */
    public void addDebuggableObjects(CollisionChecker c) {
        // TODO: add surface to loaded-levels, IT MUST BE DROPPED EVERY LEVEL-LOADED
        mDebugSurface = new VisualDebuggerSurface();
        for (Entity e : mEntities) {
            if (e instanceof VisualDebug) {
                mDebugSurface.add((VisualDebug) e);
            }
        }
        mDebugSurface.add(mQuad);
        mDebugSurface.add(c);
        mRenderer.addObject(mDebugSurface);
        mDebugObjectsAdded = true;
    }

    public void removeDebuggableObjects() {
        mDebugObjectsAdded = false;
        mDebugSurface.removeAll();
        // The surface leaves the renderer only on the next emptyBin().
        mToRemove.add(mDebugSurface);
        mDebugSurface = null;
    }

    public VisualDebuggerSurface getDebugSurface() {
        return mDebugSurface;
    }

    public boolean isDebugging() {
        return mDebugObjectsAdded;
    }

    public QuadTree getDynamicQuadTree() {
        return mQuad;
    }

    public Set<Entity> findCandidates(Entity r) {
        return mQuad.findCandidates(r);
    }

    public Set<Entity> findCandidates(Shape s) {
        return mQuad.findCandidates(s);
    }

    /**
     * @return the list of all entities in this world
     */
    public List<Entity> getWorldEntites() {
        return mEntities;
    }

    public boolean doesShapeCollide(Shape s) {
        Set<Entity> list = findCandidates(s);
        for (Entity e : list) {
            // Tanks and shape-less entities never count as obstacles. The first collision found
            // returns true.
            if (e instanceof Tank
                    || e.getShape() == null) {
                continue;
            }
            final ResponseObject resp = CollisionChecker.hasCollided(s, e.getShape());
            if (resp != null) {
                return true;
            }
        }
        return false;
    }

    public List<PointF> getStartPoints() {
        return mStartPoints;
    }

    public void localTankHitByProjectile() {
        mEffects.tankHitVib();
    }

    public void tankFiredProjectile() {
        mEffects.tankFireProjectile();
    }

    /**
     * Adds a object that can be paused
     * @param r the pausable renderable
     */
    public void registerPausableRenderable(Renderable r, boolean addToWorld) {
        mPausableRenderable.add(r);
        // With addToWorld false the object is only tracked for pausing, and the caller must add it
        // to the world itself.
        if (addToWorld) {
            addObject(r);
        }
    }

    /**
     * Removes an object from the pauseable collection, and the world.
     * @param r the object to remove.
     */
    public void unregisterPausableRenderable(Renderable r, boolean removeFromWorld) {
        mPausableRenderable.remove(r);
        if (removeFromWorld) {
            // This goes through the notifying overload, so in multiplayer an Entity's removal is
            // sent to the remote side.
            removeObject(r, true);
        }
    }

    /**
     * Gets the list of renderables that can be paused and resumed.
     * @return pausable renderables.
     */
    public List<Renderable> getPausableRenderables() {
        return mPausableRenderable;
    }

    public PathFollower getLocalTankPath() {
        return mLocalTank != null ? mLocalTank.getPathFollower() : null;
    }

    public PTPoint getLocalTankPosition() {
        return mLocalTank != null ? mLocalTank.getPosition() : null;
    }

    public boolean localTankFired() {
        return mLocalTank != null ? mLocalTank.hasFired() : false;
    }

    public int getLevelDifficulty() {
        return mLevelDifficulty;
    }

    public void addAnimation(Animation anim) {
        mAnimations.add(anim);
        addObject(anim);
    }

    public void removeAnimation(Animation anim) {
        // The animation leaves mAnimations at once, but it stays rendered until emptyBin().
        mAnimations.remove(anim);
        removeObject(anim);
    }

    public List<Animation> getAnimations() {
        return mAnimations;
    }

    public PTSettings getSettings() {
        return mSettings;
    }

    public boolean addToInventory(InventoryItem item) {
        // When the inventory is full, the item is neither linked nor added, and false is returned.
        if (mInventory.hasRoom()) {
            mInventory.add(item);
            item.setInventory(mInventory);
            item.setWorld(this);
            addObject(item);
            return true;
        }
        return false;
    }

    public Inventory getInventory() {
        return mInventory;
    }
}
