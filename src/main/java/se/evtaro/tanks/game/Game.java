/*
 * Wires one game session together: the constructor builds a shared lock, a renderer, a world and a
 * game loop, then installs the loop as the view's touch listener and the renderer as the view's
 * renderer. The renderer calls back through the private reporter. On the first readiness call, the
 * loop receives the viewport size, textures are initialised and the subclass hook rendererReady
 * runs. restart tears down the current loop and the renderer's objects, builds a fresh loop from
 * the old one and reruns the hook. Subclasses decide what rendererReady announces and how
 * startGame begins.
 */
package se.evtaro.tanks.game;

import android.content.Context;
import android.opengl.GLSurfaceView;

import se.evtaro.tanks.level.LevelLoader;
import se.evtaro.tanks.settings.PTSettings;
import se.evtaro.tanks.ui.GameRenderer;
import se.evtaro.tanks.util.GameLock;
import se.evtaro.tanks.util.PTEffects;
import se.evtaro.tanks.util.StatisticsManager;
import se.evtaro.tanks.util.TextureUtil;

public abstract class Game {
	
	public interface ReadinessReporter {
		public void reportRendererReady(int width, int height, int realWidth, int realHeight);
		public void reportRendererChanged(int width, int height, int realWidth, int realHeight);
	}
	
	public static final int GAME_READY_MSG = 16566;
	public static final int GAME_SHOW_LEVELS_MSG = 16567;
	public static final int GAME_ENDED_MSG = 16568;
	public static final int GAME_OPPONENT_READY_MSG = 16569;
	protected GameRenderer mRenderer;
	protected GameLock mLock;
	protected Context mContext;
	protected GameLoop mLoop;
	protected World mWorld;
	private boolean mDebug;
	private GLSurfaceView mView;
	
	/**
	 * Called from the renderer. On the ready path the sizes are stored in the loop before the
	 * subclass hook runs, so a loop started afterwards already has them when it sets up input.
	 */
	private ReadinessReporter mReporter = new ReadinessReporter() {

		@Override
		public void reportRendererReady(int width, int height, int realWidth, int realHeight) {
			mLoop.viewportUpdated(width, height, realWidth, realHeight);
			TextureUtil.init(mContext);
			rendererReady();
		}

		@Override
		public void reportRendererChanged(int width, int height, int realWidth, int realHeight) {
			mLoop.viewportUpdated(width, height, realWidth, realHeight);
		}
	};

	public Game(GLSurfaceView view, PTEffects effectsFactory, PTSettings settings) {
		mView = view;
		mContext = mView.getContext();
		mLock = new GameLock();
		mRenderer = new GameRenderer(mLock, mReporter);
		mWorld = new World(mRenderer, effectsFactory, settings);
		mLoop = new GameLoop(mLock, mWorld); 
		mView.setOnTouchListener(mLoop);
		// The renderer is set only here; restart reuses it and swaps only the touch listener,
		// since GLSurfaceView accepts setRenderer once per view.
		mView.setRenderer(mRenderer);
	}
	
	public void restart() {
		mLoop.stop();
		mLoop.destroy();
		mRenderer.removeAllObjects();
		// The new loop shares the old lock, world and UI handler and copies width and height;
		// tanks, input and timers are rebuilt by its init when it is started.
		mLoop = new GameLoop(mLoop);
		mView.setOnTouchListener(mLoop);
		
		rendererReady();
	}
	
	protected abstract void rendererReady();

	public abstract void startGame();
	
	public void onStart() { }
	
	public void onStop() {
		mLoop.stop();
	}
	
	public void setDebugging(boolean debug) {
		mDebug = debug;
		if (debug) {
			mLoop.enterDebug();
		}
		else {
			mLoop.leaveDebug();
		}
	}
	
	public void showToolbar() {
		mLoop.showToolbar();
	}
	
	public void loadLevel(LevelLoader.Level level) {
		
	}

	public void endGame() {
		mLoop.pause();
	}
	
	/**
	 * The loop is destroyed before the textures, and the collected statistics are printed last.
	 */
	public void destroy() {
		
		if (mLoop != null) {
			mLoop.destroy();
		}
		TextureUtil.destroy();
		
		StatisticsManager.getInstance().print();
	}
	
}
