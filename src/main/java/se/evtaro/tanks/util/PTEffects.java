/*
 * Plays the game's feedback effects, a vibration burst when a tank hits something and a firing
 * sound, each gated by user settings, and releases the sound player when done.
 */
package se.evtaro.tanks.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Vibrator;

import se.evtaro.tanks.R;
import se.evtaro.tanks.settings.PTSettings;

public class PTEffects {
			
	/**
	 * Vibration pattern for the "Tank hit something" event.
	 * A spastic BTZZB-BTZZB-BTZZB.
	 * The first entry is the delay before vibrating starts.
	 */
	private static final long[] TANK_HIT_VIB = { 0, 15, 5, 15, 5, 15, 5, 15, 5 };
		
	private MediaPlayer mPewPlayer;
	private Vibrator mVibrator;
	private PTSettings mSettings;
	
	public PTEffects(Context ctx) {
		mVibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
		mPewPlayer = MediaPlayer.create(ctx, R.raw.pew2);
		mSettings = new PTSettings(ctx);
	}
	
	public void tankHitVib() {
		if (mSettings.vibrationIsEnabled()) {
			// A repeat index of -1 plays the pattern once.
			mVibrator.vibrate(TANK_HIT_VIB, -1);
		}
	}
	
	public void tankFireProjectile() {
		// MediaPlayer.create returns null on failure, and clear() nulls the field, so both cases
		// skip the sound.
		if (mSettings.soundIsEnabled() && mPewPlayer != null) {
			if (mPewPlayer.isPlaying()) {
				// Rewinds a sound already playing instead of overlapping a second one.
				mPewPlayer.seekTo(0);
			} else {
				mPewPlayer.start();
			}
		}
	}
	
	public void clear() {
		if (mPewPlayer != null) {
			final MediaPlayer player = mPewPlayer;
			// Nulling first stops further playback before release runs on its own thread.
			mPewPlayer = null;
			new Thread(new Runnable() {
				@Override
				public void run() {
					player.release();
				}
			}).start();
		}
	}
	
}
