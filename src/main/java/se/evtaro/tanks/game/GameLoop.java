/*
 * Runs the game simulation on its own thread, one step about every TARGET_FRAME_TIME milliseconds.
 * Touch events are queued from the UI thread and drained at each step. Each step holds the shared
 * GameLock while it rebuilds the world tree, feeds input to interactables, exchanges packets with
 * the remote peer when connected, advances every renderable and checks whether the game has ended;
 * the result is then sent to the UI handler. init runs first on the loop thread and places the
 * tanks, aim, HUD and map edges. In debug mode steps advance with zero time, and when paused only
 * pausable renderables are stepped.
 */
package se.evtaro.tanks.game;

import android.graphics.PointF;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import se.evtaro.tanks.collision.CollisionChecker;
import se.evtaro.tanks.config.GameConfig;
import se.evtaro.tanks.entities.AiTank;
import se.evtaro.tanks.entities.Aim;
import se.evtaro.tanks.entities.HUD;
import se.evtaro.tanks.entities.LocalTank;
import se.evtaro.tanks.entities.MapEdge;
import se.evtaro.tanks.entities.PowerProjectile;
import se.evtaro.tanks.entities.Projectile;
import se.evtaro.tanks.entities.RemoteTank;
import se.evtaro.tanks.entities.Tank;
import se.evtaro.tanks.entities.TouchZone;
import se.evtaro.tanks.game.input.InputTouch;
import se.evtaro.tanks.game.input.MultiTouch;
import se.evtaro.tanks.game.input.SingleTouch;
import se.evtaro.tanks.model.DirectedSmokeExplosion;
import se.evtaro.tanks.model.Interactable;
import se.evtaro.tanks.model.Renderable;
import se.evtaro.tanks.network.protocol.GameConfigPacket;
import se.evtaro.tanks.network.protocol.GameEndedPacket;
import se.evtaro.tanks.network.protocol.GamePacket;
import se.evtaro.tanks.network.protocol.HitPacket;
import se.evtaro.tanks.network.protocol.LifeUpdatePacket;
import se.evtaro.tanks.network.protocol.ObjectRemovedPacket;
import se.evtaro.tanks.network.protocol.ProjectilePacket;
import se.evtaro.tanks.network.protocol.RemoteConnection;
import se.evtaro.tanks.network.protocol.TankAimPacket;
import se.evtaro.tanks.network.protocol.TankHeartBeatPacket;
import se.evtaro.tanks.network.protocol.TankPathPacket;
import se.evtaro.tanks.network.protocol.TimeSyncPacket;
import se.evtaro.tanks.util.FlipableList;
import se.evtaro.tanks.util.Fpser;
import se.evtaro.tanks.util.GameLock;
import se.evtaro.tanks.util.GamePacketPool;
import se.evtaro.tanks.util.TimeKeeper;

/**
 * Contains all logic that should be ran in game-loop.
 * Reads all MotionEvents from View and proceses them depending on what
 * they describe. Processes all renderables and interactables and handles
 * packets from the remote peer.
 */
public class GameLoop implements View.OnTouchListener, Runnable {

	/**
	 * Frame period in milliseconds; after each step the thread sleeps for whatever part of this
	 * period the step did not use.
	 */
	public static long TARGET_FRAME_TIME = 20;
	
	private World mWorld;
	private int mWidth;
	private int mHeight;
	private int mRealWidth;
	private int mRealHeight;
	
	private CollisionChecker mCollisionChecker = new CollisionChecker();
	
	/**
	 * Value of mTime after which the next heartbeat is due. mTime is the sum of step deltas in
	 * milliseconds, so starting from zero the first beat goes out on the first step with a
	 * positive delta.
	 */
	private long mBeatTarget;
	/**
	 * Copy of the last heartbeat actually sent, used to skip sending an identical beat.
	 */
	private TankHeartBeatPacket mLastHeartBeat;
	
	private GameLock mLock;
	
	private boolean mActive;
	private boolean mDebugging;
	private boolean mPaused;
	
	private TimeKeeper mTimeKeeper;
	private LocalTank mLocalTank;
	private RemoteTank mRemoteTank;
	
	/**
	 * Makes the end-of-game handling in process run only once.
	 */
	private boolean mEnded = false;
	private AiTank mAiTank;
	private GameEndedPacket mGameEndedPacket;
	private boolean mAiOn = true;
	
	private GamePacketPool mPool ;
	private Handler mUiHandler;
	private long mTime;
	
	private InputTouch mInput;
	
	/**
	 * Number of time-sync requests sent, capped at 5; it selects the interval to the next request.
	 */
	private int mSyncCount;
	private long mSyncTarget;
	
	/**
	 * Filled by onTouch on the UI thread and drained by the input handler on the loop thread.
	 */
	private FlipableList<MotionEvent> mEvents = new FlipableList<MotionEvent>();
	/**
	 * Reusable buffer for the local tank's path packets; it is cleared after each send.
	 */
	private List<TankPathPacket> mPathPackets;

	private Thread mThread;
	
	public GameLoop(GameLock lock, World world) {
		mEvents.setStatisticName("MotionEvents");
		mPathPackets = new ArrayList<TankPathPacket>();
		mWorld = world;
		mLock = lock;
	}

	/**
	 * Everything not copied here starts fresh and is set up again by init when the new loop is
	 * started.
	 */
	public GameLoop(GameLoop old) {
		this(old.mLock, old.mWorld);
		mUiHandler = old.mUiHandler;
    	mWidth = old.mWidth;
    	mHeight = old.mHeight;
	}

	/**
	 * Each call creates a new thread. mActive is set before the thread starts so that run enters
	 * its loop.
	 */
	public void start() {
		mThread = new Thread(this, "Processer");
		mActive = true;
		mThread.start();
	}
	
	/**
	 * The interrupt wakes a loop sleeping between frames, and join waits until run has finished
	 * its last step and its cleanup. An interrupt during join is swallowed.
	 */
	public void stop() {
		mActive = false;
		mPaused = false;
		if (mThread != null) {
			mThread.interrupt();
			try { mThread.join(); } catch (InterruptedException e) {}
		}
	}
	
	public void pause() {
		mPaused = true;
	}

	public void setUIHandler(Handler handler) {
		mUiHandler = handler;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Runs on the UI thread. Copies of the events are only queued here and are handled on the
		// loop thread in process(), after the framework has recycled the originals. Returning true
		// consumes the event.
		mEvents.add(MotionEvent.obtain(event));
		return true;
	}

	/**
	 * Stores the sizes for later steps. Input is updated only if it already exists; otherwise init
	 * applies these values when it creates the input.
	 */
	public void viewportUpdated(int width, int height, int realWidth, int realHeight) {
		mWidth = width;
		mHeight = height;
		mRealWidth = realWidth;
		mRealHeight = realHeight;
		
		if (mInput != null) {
			mInput.setOffsetWidths(mWidth, mHeight, mRealWidth, mRealHeight);
		}
	}
	
	@Override
	public void run() {
		// Setup runs on the loop thread, before the first step.
		init();
		
		long startTime;
		long diff;
		long frameTime = TARGET_FRAME_TIME;
		Fpser fps = new Fpser();
		fps.setStatisticName("Processer");
		long then = System.nanoTime();
		startTime = then;
		while (mActive) {
			try {
				// The lock is held for the whole step so that other holders of the same GameLock,
				// such as level loading and leaveDebug, never interleave with processing.
				mLock.lock.lock();
				
				startTime = System.nanoTime();
				// Elapsed time since the previous step in milliseconds; steps 20 ms apart give
				// diff = 20.
				diff = (startTime - then) / 1000000L;
				then = startTime;
			
				if (mDebugging || mPaused) {
					if (mPaused) {
						processWhenPaused(diff);
					}
					else {
						if (!mWorld.isDebugging()) {
							// Debug objects are added once, when the world is not yet debugging.
							mWorld.addDebuggableObjects(mCollisionChecker);
						}

						mWorld.rebuildTree(mWidth, mHeight);
						// Input and renderables are still processed, but with zero elapsed time,
						// so nothing moves on its own.
						process(0);
					}
				}
				else {
					mWorld.rebuildTree(mWidth, mHeight);
					process(diff);
				}
				// The world's bin is emptied at the end of the step, while the lock is still held.
				if (mWorld.isBinFilled()) {
					mWorld.emptyBin();
				}
				
			}
			finally {
				mLock.lock.unlock();
			}
			
			fps.tick();
			
			// diff now holds the work time of this step. If a step took 7 ms, the thread sleeps 13
			// ms; a step longer than 20 ms does not sleep, and the next step's dt grows to match.
			diff = (System.nanoTime() - startTime) / 1000000L;
			if (diff < frameTime) {
				// An interrupt from stop cuts the sleep short, after which the loop condition sees
				// mActive is false.
				try { Thread.sleep(frameTime - diff); } catch (InterruptedException e) { }
			}
			
		}
		
		cleanUp();
	}

	public void destroy() {
		cleanUp();
	}

	private void cleanUp() {
		Projectile.releaseItems();
	}

	private void init() {
		
		if (mWorld.getSettings().multitouchIsEnabled()) {
			mInput = new MultiTouch();
		}
		else {
			mInput = new SingleTouch();
		}
		mInput.setOffsetWidths(mWidth, mHeight, mRealWidth, mRealHeight);
		
		mPool = GamePacketPool.getInstance();
		// Packets left in the shared pool from an earlier session are dropped.
		mPool.clear();
		mTimeKeeper = mWorld.getTimeKeeper();
		
		TouchZone aimZone = new TouchZone();
		Aim aim = new Aim();
		
		List<PointF> startpoints = mWorld.getStartPoints();
		
		Tank player = null;
		Tank opponent = null;
		GameConfig config = GameConfig.fromLocalConfig();
		RemoteConnection connection = mWorld.getConnection();
		// Network play needs a connection and two start points. The master takes the first point
		// and the other peer takes the second, so each peer's local tank sits where the other
		// peer's remote tank is.
		if (connection != null && startpoints.size() > 1) {
			
			PointF p1;
			PointF p2;
			if (mWorld.isMaster()) {
				p1 = startpoints.get(0);
				p2 = startpoints.get(1);
			}
			else {
				p1 = startpoints.get(1);
				p2 = startpoints.get(0);
			}
			mRemoteTank = new RemoteTank(mWorld, p2.x, p2.y, 1);
			mRemoteTank.setEntityId(mWorld.getNextEntityId());
			mWorld.addRemoteTank(mRemoteTank);
			mLocalTank = new LocalTank(mWorld, p1.x, p1.y, 1);
			mLocalTank.setEntityId(mWorld.getNextEntityId());
			mWorld.addLocalTank(mLocalTank);
			player = mLocalTank;
			opponent = mRemoteTank;
			
			// Sends the local rules to the peer, which applies them to its remote tank in the
			// TYPE_GAME_CONFIG branch of process.
			GameConfigPacket packet = (GameConfigPacket) mPool.obtainPacket(GamePacket.TYPE_GAME_CONFIG);
			packet.canUsePowerUps = config.canUsePowerUps;
			packet.numberOfLifes = config.numberOfLifes;
			connection.sendObject(packet);
			
			player.setConfig(config);
			
		}
		else if (startpoints.size() > 0){
			PointF p = startpoints.get(0);
			
			mLocalTank = new LocalTank(mWorld, p.x, p.y, 1);
			mLocalTank.setEntityId(mWorld.getNextEntityId());
			if (mAiOn && startpoints.size() > 1) {
				p = startpoints.get(1);
				mAiTank = new AiTank(mWorld, p.x, p.y, 1, mWorld.getLevelDifficulty());
				mAiTank.setEntityId(mWorld.getNextEntityId());
				mWorld.addObject(mAiTank);
				opponent = mAiTank;
				opponent.setConfig(config);
			}
			mWorld.addLocalTank(mLocalTank);
			player = mLocalTank;
			player.setConfig(config);
		}
		
		aim.setAimer(mLocalTank);
		aimZone.addListener(aim);
		mWorld.addObject(aim);
		HUD hud = new HUD(mWorld);
		hud.setTanks(player, opponent);
		mWorld.addObject(hud);
		mWorld.addObject(aimZone);
		// Four edges forming the rectangle from (-10,-10) to (864,490) around the play area.
		mWorld.addObject(new MapEdge(-10, -10, -10, 490));
		mWorld.addObject(new MapEdge(-10, -10, 864, -10));
		mWorld.addObject(new MapEdge(-10, 490, 864, 490));
		mWorld.addObject(new MapEdge(864, -10, 864, 490));
	}
	
	private void process(long dt) {
		Iterable<Renderable> toRender;
		List<Interactable> interactables;
		TimeKeeper keeper;
		
		toRender = mWorld.getRenderables();
		interactables = mWorld.getInteractables();
		keeper = mTimeKeeper;
		RemoteConnection connection = mWorld.getConnection();
		mInput.processEvents(mEvents, interactables);

		// Packets are handled only in network play, once the remote tank exists.
		if (connection != null && mRemoteTank != null) {
			ArrayList<GamePacket> objects = connection.getReceivedObjects();
			Iterator<GamePacket> iter = objects.iterator();
			while (iter.hasNext()) {
				GamePacket packet = iter.next();
				float latency;
				switch (packet.type) {
				// A sync request is turned around and echoed back; the reply to our own request
				// updates the time keeper.
				case GamePacket.TYPE_TIMESYNC_REQ:
					TimeSyncPacket syncPacket = (TimeSyncPacket) packet;
					syncPacket.convertToReply();
					connection.sendObject(syncPacket);
					break;
				case GamePacket.TYPE_TIMESYNC_REPLY:
					TimeSyncPacket syncReply = (TimeSyncPacket) packet;
					keeper.updateTime(syncReply);
					break;
				case GamePacket.TYPE_TANK_HEARTBEAT:
					// Heartbeats whose latency is above the running average are ignored, so the
					// remote tank is corrected only from timely beats.
					latency = keeper.getPacketLatency(packet);
					if (latency <= keeper.getAverageLatency()) {
						mRemoteTank.update((TankHeartBeatPacket) packet, latency);
					}
					break;
				case GamePacket.TYPE_HIT:
					HitPacket hp = (HitPacket) packet;
					mWorld.registerHit(hp);
					break;
				case GamePacket.TYPE_LIFE:
					LifeUpdatePacket lp = (LifeUpdatePacket) packet;
					mRemoteTank.setLife(lp.newLife);
					break;
				case GamePacket.TYPE_OBJECT_REMOVED:
					ObjectRemovedPacket op = (ObjectRemovedPacket) packet;
					mWorld.removeObject(op.entityId);
					break;
				case GamePacket.TYPE_PROJECTILE:
					ProjectilePacket pp = (ProjectilePacket) packet;
					Projectile pr;
					if (pp.powerProjectile) {
						// The remote shot is created with its packet latency so that it can start
						// advanced, and a smoke burst is shown at its origin.
						pr = new PowerProjectile(pp.x, pp.y, pp.angle, keeper.getPacketLatency(packet), mWorld, pp.projectileId);
					}
					else {
						pr = new Projectile(pp.x, pp.y, pp.angle, keeper.getPacketLatency(packet), mWorld, pp.projectileId);
					}
					mWorld.addObject(pr);
					
					DirectedSmokeExplosion ex = new DirectedSmokeExplosion(mWorld);
					ex.setSpeed(110, 130);
					ex.setDispersalAngle(15);
					ex.initiate(pp.x, pp.y, pp.angle, 3);
					ex.explode();
					break;
				case GamePacket.TYPE_TANK_AIM:
					TankAimPacket aim = (TankAimPacket) packet;
					mRemoteTank.aim(aim);
					break;
				case GamePacket.TYPE_TANK_PATH:
					TankPathPacket tpp = (TankPathPacket) packet;
					mRemoteTank.setPath(tpp);
					break;
				case GamePacket.TYPE_GAME_CONFIG:
					GameConfigPacket cfg = (GameConfigPacket) packet;
					GameConfig config = new GameConfig();

					config.numberOfLifes = cfg.numberOfLifes;
					config.canUsePowerUps = cfg.canUsePowerUps;
    
					mRemoteTank.setConfig(config);
					// Tells the UI that the opponent has sent its rules.
					mUiHandler.sendEmptyMessage(Game.GAME_OPPONENT_READY_MSG);
					break;
				case GamePacket.TYPE_GAME_ENDED:
					// Stored only here; hasGameEnded then reports the end on this same step.
					mGameEndedPacket = (GameEndedPacket) packet;
					break;
				default:
					break;
				}
			}
			
			// Paths and aim are sent only when they have changed.
			if (mLocalTank.hasPathChanged()) {
				mLocalTank.getPathPackets(mPathPackets);
				connection.sendPath(mPathPackets);

				mPathPackets.clear();
			}
			
			if (mLocalTank.hasAimChanged()) {
				TankAimPacket aim = mLocalTank.getAimPacket();
				connection.sendObject(aim);
			}
			
			// At most one heartbeat per 1000 ms of game time. An identical beat is freed without
			// being sent; otherwise it is sent, the previous copy is freed, and a clone is kept
			// for the next comparison.
			mTime += dt;
			if (mTime > mBeatTarget) {
				TankHeartBeatPacket beat = mLocalTank.getHeartBeat();
				
				if (mLastHeartBeat != null && mLastHeartBeat.isSame(beat)) {
					mPool.freePacket(beat);
				}
				else {
					connection.sendObject(beat);
					if (mLastHeartBeat != null) {
						mPool.freePacket(mLastHeartBeat);
					}
					mLastHeartBeat = beat.clone();
				}
				
				mBeatTarget = mTime + 1000;
			}
			
			// Sync requests go out 2000 ms apart until the count reaches 5: requests 1 to 4 leave
			// the count at 1 to 4, and request 5 sets it to 5, so every later gap is 10000 ms.
			if (mTime > mSyncTarget) {
				TimeSyncPacket timePacket = (TimeSyncPacket) mPool.obtainPacket(GamePacket.TYPE_TIMESYNC_REQ);
				timePacket.initialTimestamp = System.nanoTime() / 1000000;
				connection.sendObject(timePacket);
				if (mSyncCount < 5) {
					mSyncCount++;
				}
				mSyncTarget = mTime + (mSyncCount < 5 ? 2000 : 10000);
			}
			
		}
		
		// Every renderable advances by dt, which is zero in debug mode.
		for (Renderable r : toRender) {
			r.process(dt);
		}

		if (hasGameEnded() && !mEnded) {
			mEnded = true;
			
			Tank opponent = null;
			Message msg = mUiHandler.obtainMessage(Game.GAME_ENDED_MSG);
			
			if (mRemoteTank != null) {
				// The peer's packet holds lives from its own view, so its local value belongs to
				// our remote tank and its remote value to our local tank.
				if (mGameEndedPacket != null) {
					mRemoteTank.setLife(mGameEndedPacket.localLife);
					mLocalTank.setLife(mGameEndedPacket.remoteLife);
				}
				
				msg.obj = new GameResult(mLocalTank.getLife(), mRemoteTank.getLife(), mLocalTank.getNbrOfProjectilesFired());
				opponent = mRemoteTank;
			}
			else if (mAiTank != null) {
				msg.obj = new GameResult(mLocalTank.getLife(), mAiTank.getLife(), mLocalTank.getNbrOfProjectilesFired());
				opponent = mAiTank;
			}
			else {
				msg.obj = new GameResult(mLocalTank.getLife());
			}
			
			// Fire is started on the losing tank. A tie counts against the opponent.
			if (opponent != null && opponent.getLife() <= mLocalTank.getLife()) {
				opponent.startFire();
			}
			else {
				mLocalTank.startFire();
			}
			
			// Only the side that detects the end first sends the packet; a side that received one
			// does not answer.
			if (mWorld.isMultiPlayer() && mGameEndedPacket == null) {
				GameEndedPacket packet = (GameEndedPacket) mPool.obtainPacket(GamePacket.TYPE_GAME_ENDED);
				packet.localLife = mLocalTank.getLife();
				packet.remoteLife = mRemoteTank.getLife();
				mWorld.sendObject(packet);
			}
			
			mUiHandler.sendMessage(msg);
		}
	}
	
	/**
	 * The index advances only when processing left the list size unchanged, because an element may
	 * remove itself. For example, with 3 elements, if element 0 removes itself the size drops to
	 * 2, idx stays 0, and the element that moved into slot 0 is processed next.
	 */
	private void processWhenPaused(long dt) {
		List<Renderable> toRender;
		toRender = mWorld.getPausableRenderables();
		
		Renderable e;
		int idx = 0;
		int size;
		int now;
		while (idx < toRender.size()) {
			size = toRender.size();
			e = toRender.get(idx);
			e.process(dt);
			now = toRender.size();
			
			// only advance if processing didn't remove an element from the list.
			if (size == now) {
				idx++;
			}
		}
		
		
	}

	/**
	 * The game is over when the peer reported an end or any tank in play has life 0 or less; with
	 * no opponent, only the local tank counts.
	 */
	private boolean hasGameEnded() {
		
		if (mGameEndedPacket != null) {
			return true;
		}
		
		if (mRemoteTank != null) {
			return mRemoteTank.getLife() <= 0 || mLocalTank.getLife() <= 0;
		}
		else if (mAiTank != null) {
			return mAiTank.getLife() <= 0 || mLocalTank.getLife() <= 0;
		}
		
		return mLocalTank.getLife() <= 0;
	}

	public void enterDebug() {
		mDebugging = true;
	}

	/**
	 * Called from another thread. Taking the lock ensures debug objects are not removed in the
	 * middle of a step, and the flag is cleared under that same lock.
	 */
	public void leaveDebug() {
		try {
			mLock.lock.lockInterruptibly();
			mWorld.removeDebuggableObjects();
			mDebugging = false;
		} catch (InterruptedException e) {
		} finally {
			// An interrupt can come before the lock is taken
			if (mLock.lock.isHeldByCurrentThread()) mLock.lock.unlock();
		}
	}

	public void showToolbar() {
		mWorld.getDebugSurface().showShapes(mWorld.getRenderables());
		mWorld.getDebugSurface().showLocalTankTouch(mWorld.getRenderables());
	}

}
