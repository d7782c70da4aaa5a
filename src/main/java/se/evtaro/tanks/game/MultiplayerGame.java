/*
 * Sets up a networked session: the world gets the peer connection and the master role, and the
 * loop gets the UI handler. When the renderer is ready, the UI is asked to show levels. loadLevel
 * loads the chosen level under the game lock and posts GAME_READY_MSG, and startGame launches the
 * loop thread.
 */
package se.evtaro.tanks.game;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;

import se.evtaro.tanks.level.LevelLoader;
import se.evtaro.tanks.network.protocol.RemoteConnection;
import se.evtaro.tanks.settings.PTSettings;
import se.evtaro.tanks.util.PTEffects;

public class MultiplayerGame extends Game {
	
	private Handler mHandler;
	
	public MultiplayerGame(GLSurfaceView view, RemoteConnection connection, Handler handler, boolean master, PTEffects effectsFactory, PTSettings settings) {
		super(view, effectsFactory, settings);

		mHandler = handler;
		mLoop.setUIHandler(handler);
		mWorld.setConnection(connection);
		mWorld.setIsMaster(master);
		
	}

	@Override
	public void startGame() {
		mLoop.start();
	}
	
	@Override
	public void loadLevel(LevelLoader.Level level) {
		super.loadLevel(level);
		
		try {
			// Holding the lock keeps level loading from overlapping a loop step; signal wakes one
			// thread waiting on the lock's condition, if any.
			mLock.lock.lock();
			mLock.condition.signal();
			mWorld.loadLevel(mContext, level);
		}
		finally {
			mLock.lock.unlock();
		}
		
		Message msg = mHandler.obtainMessage(Game.GAME_READY_MSG);
		mHandler.sendMessage(msg);
	}

	@Override
	protected void rendererReady() {
		Message msg = mHandler.obtainMessage(Game.GAME_SHOW_LEVELS_MSG);
		mHandler.sendMessage(msg);
	}

}
