/*
 * Sets up a session on one device, following the same ready, level and start sequence as the
 * networked game but with no connection. The loop therefore places a local tank and, when
 * possible, an AI opponent.
 */
package se.evtaro.tanks.game;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;

import se.evtaro.tanks.level.LevelLoader;
import se.evtaro.tanks.settings.PTSettings;
import se.evtaro.tanks.util.PTEffects;

public class PuzzleGame extends Game {

	Handler mHandler;

	public PuzzleGame(GLSurfaceView view, Handler handler, PTEffects effectsFactory, PTSettings settings) {
		super(view, effectsFactory, settings);
		
		mHandler = handler;
		mLoop.setUIHandler(handler);
	}

	@Override
	public void startGame() {
		mLoop.start();
	}
	
	@Override
	public void loadLevel(LevelLoader.Level level) {
		super.loadLevel(level);
		
		try {
			// The level is loaded under the lock so it never overlaps a loop step.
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
