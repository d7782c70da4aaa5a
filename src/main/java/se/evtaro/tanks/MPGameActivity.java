/*
 * Runs one multiplayer match on a GL surface over a connection already stored in
 * ConnectionManager, and reports the outcome to the caller as a result code. Both connection
 * objects and the MultiplayerGame send their events to one handler, which drives the flow.
 * Show-levels loads the chosen level, ready starts the game and schedules removal of the loading
 * screen, and opponent-ready dismisses the waiting dialog. Ended shows the score screen, and a
 * lost or closed connection finishes with the opponent-quit result. onStop tears the game down
 * and, unless the play-again button was pressed, closes the connection and finishes.
 */
package se.evtaro.tanks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.List;

import se.evtaro.tanks.config.LocalConfig;
import se.evtaro.tanks.config.TestDevices;
import se.evtaro.tanks.game.Game;
import se.evtaro.tanks.game.GameResult;
import se.evtaro.tanks.game.MultiplayerGame;
import se.evtaro.tanks.level.LevelLoader;
import se.evtaro.tanks.network.connection.Connection;
import se.evtaro.tanks.network.connection.ConnectionManager;
import se.evtaro.tanks.network.protocol.RemoteConnection;
import se.evtaro.tanks.nfc.NfcInhibitor;
import se.evtaro.tanks.settings.PTSettings;
import se.evtaro.tanks.util.FontLoader;
import se.evtaro.tanks.util.PTEffects;

public class MPGameActivity extends Activity implements View.OnClickListener {
	/**
	 * These codes are cases in the same handler switch as the game and connection codes, so each
	 * value must differ from those.
	 */
	private static final int SHOW_PLAY_AGAIN_BUTTON = 17001;
	public static final int UPDATE_TEXT_MSG = 16565;
	private static final int REMOVE_LOADING_SCREEN = 3929;
	/**
	 * Intent extra key holding the level id; a missing extra reads as -1 and ends the activity.
	 */
	private static final String LEVEL_ID = "level_id";
	private static final int DIALOG_WAITING_FOR_OPPONENT = 1;
	private static final int DIALOG_EXIT_MULTIPLAYER = 0;
	private static final String TAG = "ProTanks";
	/**
	 * Transport taken from ConnectionManager; onStop closes it unless the player left through the
	 * play-again button.
	 */
	private Connection mConnection;

	/**
	 * This field will enable easier debugging of the application.
	 */
	private boolean mDebug = false, mIsQuiting = false;
	private View mGameOverScreen, mBackground;
	private TextView mGameOverTitle, mGameOverScore, mLoadingText;
	private Button mPlayAgainBtn;
	private ProgressBar mLoading;
	private LevelLoader.Level mLevel;
	private GoogleAnalyticsTracker mTracker;
	/**
	 * Set when GAME_OPPONENT_READY_MSG arrives. It is read when the loading fade ends, to decide whether to
	 * show the waiting dialog.
	 */
	private volatile boolean mOpponentReady;

	// Settings handling.
	private PTSettings mSettings;

	/**
	 * Protocol layer the game uses to talk to the opponent; onCreate points its UI target at
	 * mHandler.
	 */
	private RemoteConnection mRemoteConnection;

	/**
	 * The View we will be drawing our game on.
	 */
	private GLSurfaceView mGameView;

	/**
	 * Effects controller.
	 */
	private PTEffects mEffects;

	/**
	 * Really keep the screen on... no matter what you do.
	 */
	private PowerManager.WakeLock wakeLock;

	/**
	 * Controlles all game logic, etc. It is the master of the game, controlling
	 * the game as its own entity.
	 */
	private Game mGame;
	private Typeface thf, charis;

	private NfcInhibitor mInhibiter;

	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Created before any early return, so onResume and onPause can always start and stop it
		// even when onCreate ends the activity.
		mInhibiter = new NfcInhibitor(this);

		/**
		 * Set the content view and load all different views.
		 */
		setContentView(R.layout.multiplayer_game);
		mGameView = (GLSurfaceView) findViewById(R.id.game_surface);
		// Volume keys on this screen adjust the music stream used by game sounds.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		mGameOverScreen = findViewById(R.id.game_over_screen);
		mGameOverTitle = (TextView) findViewById(R.id.game_over_title);
		mGameOverScore = (TextView) findViewById(R.id.game_over_score);
		mBackground = findViewById(R.id.activity_background);
		mLoadingText = (TextView) findViewById(R.id.single_game_loading_txt);
		mLoading = (ProgressBar) findViewById(R.id.single_game_loading);
		mPlayAgainBtn = (Button) findViewById(R.id.play_again_button);
		mPlayAgainBtn.setOnClickListener(this);

		thf = FontLoader.getTitleFont(this);
		charis = FontLoader.getInfoTextFont(this);
		mGameOverScore.setTypeface(charis);

		mPlayAgainBtn.setTypeface(thf);
		mGameOverTitle.setTypeface(charis);

		mLoadingText.setTypeface(charis);

		mEffects = new PTEffects(getApplicationContext());
		mSettings = new PTSettings(getApplicationContext());

		// Retrieve connection from object store.
		mRemoteConnection = ConnectionManager.getRemoteConnection();
		mConnection = ConnectionManager.getConnection();
		// Without a stored connection there is nothing to play over, so the activity ends with the
		// quit result.
		if (mConnection == null) {
			setResult(MPLevelActivity.GAME_ACTIVITY_RESULT_QUIT);
			finish();
			return;
		}
		/**
		 * Set UI field in RemoteConnection so that it now where to send
		 * messages.
		 */
		mRemoteConnection.setUI(mHandler);
		// Both layers report to the same handler, so connection loss and protocol events are
		// handled on the UI thread in one queue.
		mConnection.setUI(mHandler);

		// Get level id from intent.
		int id = getIntent().getIntExtra(LEVEL_ID, -1);
		// Example: an intent with no level_id extra yields -1 and ends the activity here.
		if (id == -1) {
			Log.e(TAG, "Unable to start game, couldn't find level id in intent (MPGameActivity).");
			setResult(MPLevelActivity.GAME_ACTIVITY_RESULT_QUIT);
			finish();
			return;
		}
		// Get the level from level loader.
		mLevel = getLevelFromId(id);
		// An id that matches no multiplayer level available to this build also ends the activity
		// with the quit result.
		if (mLevel == null) {
			Log.e(TAG, "Unable to start game, couldn't find level in MPGameActivity.");
			setResult(MPLevelActivity.GAME_ACTIVITY_RESULT_QUIT);
			finish();
			return;
		}

		// The master flag from the intent goes to the game and defaults to false when absent.
		boolean master = getIntent().getBooleanExtra("master", false);

		// Analytics runs only outside debug builds; the version name falls back to "Unknown" when
		// package info cannot be read.
		if (!LocalConfig.debug) {
			PackageInfo pinfo = null;
			try {
				pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
			}
			String s = "Unknown";
			if (pinfo != null) {
				s = pinfo.versionName;
			}
			// Initialize GA.
			mTracker = GoogleAnalyticsTracker.getInstance();
			// Start the tracker in manual dispatch mode...
			mTracker.startNewSession(LocalConfig.ANALYTICS_UA, this);
			mTracker.trackPageView("MultiPlay - " + s);
			mTracker.trackPageView("MultiPlay - " + mLevel.getName());
		}
		// Start the game
		mGame = new MultiplayerGame(mGameView, mRemoteConnection, mHandler, master, mEffects, mSettings);
	}

	/**
	 * Fades in the game-over screen, loads an ad when ads are enabled, and sets the title and
	 * result code by winner. It then shows the score pair and reveals the play-again button one
	 * second later.
	 */
	private void showGameEndedScreen(GameResult result) {
		Animation fade_in = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
		mGameOverScreen.setVisibility(View.VISIBLE);
		mGameOverScreen.startAnimation(fade_in);
		if (LocalConfig.showAds) {
			AdView ad = (AdView) findViewById(R.id.adView);
			ad.setVisibility(View.VISIBLE);
			AdRequest adr = new AdRequest();
			if (LocalConfig.debug) {
				adr.setTestDevices(TestDevices.set);
			}
			ad.loadAd(adr);
		}
		// Any winner other than LOCAL counts as a loss for both the title and the result code.
		if (result.getWinner() == GameResult.LOCAL) {
			mGameOverTitle.setText("You won!");
			setResult(MPLevelActivity.GAME_ACTIVITY_RESULT_WIN);
		} else {
			mGameOverTitle.setText("You lost...");
			setResult(MPLevelActivity.GAME_ACTIVITY_RESULT_LOSE);
		}
		Pair<Integer, Integer> score = result.getScores();
		// Example: scores (3, 1) are shown as "3 - 1".
		mGameOverScore.setText(String.valueOf(score.first) + " - " + String.valueOf(score.second));
		mHandler.sendEmptyMessageDelayed(SHOW_PLAY_AGAIN_BUTTON, 1000);
	}

	protected void onResume() {
		if (mInhibiter != null) {
			mInhibiter.start();
		}
		super.onResume();
	}

	protected void onPause() {
		if (mInhibiter != null) {
			mInhibiter.stop();
		}
		super.onPause();
	}

	/**
	 * The wake lock is taken here and released in onStop, so the screen is kept bright only while
	 * the activity is visible.
	 */
	protected void onStart() {
		super.onStart();
		final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "Protanks");
		wakeLock.acquire();
	}

	protected void onStop() {

		wakeLock.release();
		if (!LocalConfig.debug) {
			// Dispath GA.
			mTracker.dispatch();
			mTracker.stopSession();
		}
		// The game is ended, stopped and destroyed, then set to null so handler messages that
		// arrive later ignore it.
		if (mGame != null) {
			mGame.endGame();
			mGame.onStop();
			mGame.destroy();
			mGame = null;
		}
		super.onStop();
		// Leaving for any reason other than the play-again button closes the connection and ends
		// the match with the quit result, overwriting a win or loss result.
		if (!mIsQuiting) {
			mConnection.closeConnection();
			quitActivity(true);
			finish();
		}
	}

	protected void onDestroy() {
		super.onDestroy();
		mSettings.kill();
		mEffects.clear();
		mSettings = null;
		mEffects = null;
		if (mInhibiter != null) {
			mInhibiter.destroy();
		}
	}

	@Override
	public void onBackPressed() {
		// Back does not leave directly; it asks for confirmation first.
		showDialog(DIALOG_EXIT_MULTIPLAYER);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_EXIT_MULTIPLAYER: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Are you sure you want to quit?").setCancelable(false)
					.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// mIsQuiting stays false on this path, so onStop still closes the
							// connection and sets the quit result again.
							setResult(MPLevelActivity.GAME_ACTIVITY_RESULT_QUIT);
							MPGameActivity.this.finish();
						}
					}).setNegativeButton("No", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			dialog = builder.create();
			break;
		}
		case DIALOG_WAITING_FOR_OPPONENT:
			// Indeterminate progress dialog, dismissed when GAME_OPPONENT_READY_MSG arrives.
			dialog = ProgressDialog.show(this, "", "Waiting for opponent...", true);
			break;
		}
		return dialog;
	}

	/**
	 * Only the play-again button uses this listener. Marking the quit makes onStop skip closing
	 * the connection and keep the win or loss result set by showGameEndedScreen.
	 */
	public void onClick(View v) {
		mIsQuiting = true;
		finish();
	}

	/**
	 * All menus for the application.
	 */

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuInflater inf = getMenuInflater();
		// The menu is rebuilt each time it opens, so its titles follow the current debug, sound
		// and vibration state.
		menu.clear();
		if (mDebug) {
			inf.inflate(R.menu.debug_menu, menu);
		} else {
			inf.inflate(R.menu.enable_debug_menu, menu);
		}

		// Items are read by position, so both menu resources must keep debug, sound and vibration
		// at indices 0, 1 and 2.
		MenuItem debug = menu.getItem(0);
		if (!LocalConfig.debug) {
			debug.setVisible(false);
		}
		MenuItem sound = menu.getItem(1);
		if (mSettings.soundIsEnabled()) {
			sound.setTitle("Turn sound off");
		} else {
			sound.setTitle("Turn sound on");
		}
		MenuItem vibration = menu.getItem(2);
		if (mSettings.vibrationIsEnabled()) {
			vibration.setTitle("Turn vibration off");
		} else {
			vibration.setTitle("Turn vibration on");
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		if (item.getItemId() == R.id.enable_debug) {
			mDebug = true;
			mGame.setDebugging(mDebug);
			handled = true;
		} else if (item.getItemId() == R.id.disable_debug) {
			mDebug = false;
			mGame.setDebugging(mDebug);
			handled = true;
		} else if (item.getItemId() == R.id.toolbar) {
			mGame.showToolbar();
			handled = true;
		} else if (item.getItemId() == R.id.menu_sound) {
			mSettings.toggleSound();
			handled = true;
		} else if (item.getItemId() == R.id.menu_vibration) {
			mSettings.toggleVibration();
			handled = true;
		}
		// Unrecognised items return false and are not handled here.
		return handled;
	}

	/**
	 * Method for finishing this activity and setting error for result code, depending
	 * on who quit, local or remote.
	 */
	private void quitActivity(boolean error) {
		// true marks a local quit or error and false an opponent that left; both finish the
		// activity.
		if (error) {
			setResult(MPLevelActivity.GAME_ACTIVITY_RESULT_QUIT);
		} else {
			setResult(MPLevelActivity.GAME_ACTIVITY_RESULT_OPPONENT_QUIT);
		}
		finish();
	}

	private LevelLoader.Level getLevelFromId(int id) {
		LevelLoader loader = new LevelLoader(this);

		// Searches multiplayer levels, adding the paid tag outside the free version and the debug
		// tag in debug builds. It returns the first level whose id matches, or null.
		List<LevelLoader.Level> lvls = loader.findCompatibleLevels(this, "multiplayer", (LocalConfig.isFreeVersion ? ""
				: "paid"), (LocalConfig.debug ? "debug" : ""));

		for (LevelLoader.Level l : lvls) {
			if (l.getId() == id) {
				return l;
			}
		}
		return null;
	}

	/**
	 * Receives the codes posted by the game and the connections. CONNECTION_CLOSED and
	 * CONNECTION_LOST end the activity with GAME_ACTIVITY_RESULT_OPPONENT_QUIT.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case Connection.CONNECTION_CLOSED:
				quitActivity(false);
				break;

			// The game is null after onStop, so a late load, start or end message does nothing.
			case Game.GAME_SHOW_LEVELS_MSG:
				if (mGame != null) {
					mGame.loadLevel(mLevel);
				}
				break;

			case Game.GAME_READY_MSG:
				if (mGame != null) {
					// The loading screen fades out one second after the game is started.
					Message removeLoadingMsg = mHandler.obtainMessage(REMOVE_LOADING_SCREEN);
					mHandler.sendMessageDelayed(removeLoadingMsg, 1000);
					mGame.startGame();
				}
				break;

			case Game.GAME_ENDED_MSG:
				// The game has ended.
				if (mGame != null) {
					// Cleared so a later loading fade would show the waiting dialog again.
					mOpponentReady = false;
					mGame.endGame();
					showGameEndedScreen((GameResult) msg.obj);
				}
				break;

			case Game.GAME_OPPONENT_READY_MSG:
				try {
					mOpponentReady = true;
					// dismissDialog throws if this dialog was never shown, for example when the
					// opponent is ready before the fade ends; the catch ignores that case.
					dismissDialog(DIALOG_WAITING_FOR_OPPONENT);
				} catch (Exception e) {
				}
				break;

			case Connection.CONNECTION_LOST:
				// Now opponent has left for what ever reason
				quitActivity(false);
				break;

			// -----------------------------------------------------------------
			// UI messages.
			case REMOVE_LOADING_SCREEN:
				// Hides the spinner and text at once, then fades the background; when the fade
				// ends, the waiting dialog appears unless the opponent is already ready.
				mLoadingText.setVisibility(View.INVISIBLE);
				mLoading.setVisibility(View.INVISIBLE);
				Animation fade_out = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out_slow);
				fade_out.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// The dialog is skipped when the opponent was ready during the fade.
						if (!mOpponentReady) {
							showDialog(DIALOG_WAITING_FOR_OPPONENT);
						}
					}
				});
				mBackground.startAnimation(fade_out);
				break;
			case SHOW_PLAY_AGAIN_BUTTON:
				// Posted one second after the game-over screen appears, so the button cannot be
				// hit during the fade-in.
				mPlayAgainBtn.setVisibility(View.VISIBLE);
				break;
			}
		}
	};

}
