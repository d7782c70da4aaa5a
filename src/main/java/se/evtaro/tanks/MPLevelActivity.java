/*
 * Runs the multiplayer level-selection screen that sits between connection setup and each round.
 * On create it takes the shared connection from ConnectionManager and routes its events into
 * mHandler. It then uses the opponent's player-info seed to decide which side picks first, fills a
 * horizontal strip with compatible levels and sends their ids to the peer. Each onStart shows
 * either the level strip or a stats screen, depending on whose turn it is, and sends READY.
 * Starting a round sends START_GAME with the level id, launches MPGameActivity for a result and
 * flips the turn, so the two devices take turns choosing; win and loss results update the counters
 * shown on the stats screen.
 */
package se.evtaro.tanks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.util.List;

import se.evtaro.tanks.config.LocalConfig;
import se.evtaro.tanks.config.TestDevices;
import se.evtaro.tanks.level.LevelLoader;
import se.evtaro.tanks.network.connection.Connection;
import se.evtaro.tanks.network.connection.ConnectionManager;
import se.evtaro.tanks.network.connection.Device;
import se.evtaro.tanks.network.protocol.MessagePacket;
import se.evtaro.tanks.network.protocol.PlayerInfoPacket;
import se.evtaro.tanks.network.protocol.RemoteConnection;
import se.evtaro.tanks.nfc.NfcInhibitor;
import se.evtaro.tanks.settings.PTSettings;
import se.evtaro.tanks.util.FontLoader;

/**
 * Also acts as the click listener for every level frame in the strip; each frame carries its level
 * id as its tag.
 */
public class MPLevelActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "ProTanks";
	private static final boolean debug = false;
	private static final boolean TRACE = false;

	/**
	 * Message type codes used both for outgoing MessagePacket objects and as msg.what values in
	 * mHandler, so both devices must use the same numbers.
	 */
	private static final int READY = 40;
	private static final int START_GAME = 20;
	/**
	 * Dialog ids passed to showDialog, onCreateDialog and dismissDialog.
	 */
	private static final int DIALOG_EXIT_MULTIPLAYER = 0;
	private static final int DIALOG_WAITING_FOR_OPPONENT = 2;

	/**
	 * Matched against the result code the game activity returns in onActivityResult.
	 */
	protected static final int GAME_ACTIVITY_RESULT_LOSE = 7383;
	protected static final int GAME_ACTIVITY_RESULT_QUIT = 1001;
	protected static final int GAME_ACTIVITY_RESULT_WIN = 1002;
	protected static final int GAME_ACTIVITY_RESULT_OPPONENT_QUIT = 1003;

	private static final int DIALOG_LEVEL_MISSING_AT_OPPONENT = 3;
	/**
	 * Doubles as the message type for the semicolon-separated list of level ids exchanged with the
	 * peer.
	 */
	private static final int LEVELS = 30;
	public static final int GAME_READY_MSG = 16566;
	public static final int GAME_SHOW_LEVELS_MSG = 16567;
	public static final int GAME_ENDED_MSG = 16568;
	public static final int UPDATE_TEXT_MSG = 16565;

	private RemoteConnection mRemoteConnection;
	private Connection mConnection;
	private Device mOpponent;
	/**
	 * Decided from the opponent's seed in onCreate and passed to the game as the "master" extra.
	 */
	private boolean mIsMaster;
	/**
	 * Set just before the game is launched and cleared on a win or loss result; onStop only ends
	 * the session while this is false, so leaving for a round keeps the connection open.
	 */
	private boolean mIsGameRunning = false;
	private android.os.PowerManager.WakeLock wakeLock;
	private Typeface charis;
	private HorizontalScrollView mScrollview;
	private LinearLayout mLevelListView;
	private List<LevelLoader.Level> mLevels;
	/**
	 * The chosen level and its inflated item view, set in onClick; setFramePressed uses the view
	 * to disable and re-enable the frame.
	 */
	private LevelLoader.Level mSelectedLevel = null;
	private View mSelectedLevelView = null;
	private TextView mStats;
	private View mLevelScreen;
	private View mOtherScreen;
	private NfcInhibitor mInhibiter;
	/**
	 * True when the local player picked a level before the opponent's READY arrived;
	 * gotOppenentReady then starts the round.
	 */
	private boolean mWaitingToStartGame = false;
	/**
	 * Counters live only as long as this activity instance and are shown only on the stats screen.
	 */
	private int mLoses;
	private int mWins;
	private int mNbrOfGamesPlayed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mInhibiter = new NfcInhibitor(this);
		setContentView(R.layout.multi_level_chooser);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		mConnection = ConnectionManager.getConnection();
		if (mConnection == null) {
			Toast.makeText(getApplicationContext(),
					"error: No connection", Toast.LENGTH_SHORT)
					.show();
			quitActivity();
		}

		mLevelScreen = findViewById(R.id.multi_chooser_levels_screen);
		mScrollview = (HorizontalScrollView) findViewById(R.id.level_scrollview);

		mOtherScreen = findViewById(R.id.multi_chooser_other_screen);

		charis = FontLoader.getInfoTextFont(this);
		TextView mLevelHeader = (TextView) findViewById(R.id.multi_chooser_titleText);
		mLevelHeader.setTypeface(charis);

		TextView otherScreenTitle = (TextView) findViewById(R.id.multilevel_otherscreen_title);
		otherScreenTitle.setTypeface(charis);
		mStats = (TextView) findViewById(R.id.multilevel_otherscreen_stats);
		mStats.setTypeface(charis);

		ImageView ad = (ImageView) findViewById(R.id.multilevel_otherscreen_ad);
		ad.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(LocalConfig.MARKET_APP_LINK));

				startActivity(intent);
				finish();
			}
		});

		mConnection = ConnectionManager.getConnection();
		mRemoteConnection = ConnectionManager.getRemoteConnection();
		if (mRemoteConnection == null || mConnection == null)
		{
			Toast.makeText(getApplicationContext(),
					"Connection error", Toast.LENGTH_SHORT)
					.show();
			quitActivity();
		}
		else
		{
			// Both connection layers report to mHandler, so network events and peer packets are
			// handled on the thread that created this activity.
			mRemoteConnection.setUI(mHandler);
			mConnection.setUI(mHandler);

			mOpponent = mRemoteConnection.getConnectedDevice();
			PlayerInfoPacket info = mOpponent.getPlayerInfo();
			// The seed decides the roles; the opponent is marked as chooser only when this side is
			// not master, so the master picks the first level.
			mIsMaster = PTSettings.isMaster(info.seed);
			mOpponent.setIsDeviceTurnToChooseLevel(!mIsMaster);
			// Levels are loaded before sending because sendLevelIds reads mLevels.
			setupLevels();
			sendLevelIds();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Get a wakelock to not dim the screen during the game.
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Acquired on every start and released in onStop, so each visible period holds one
		// bright-screen wake lock.
		wakeLock = pm
				.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "Protanks");
		wakeLock.acquire();

		// Setup UI for the remote connection
		mRemoteConnection.setUI(mHandler);
		mConnection.setUI(mHandler);

		// Prepare remote connection for game
		mRemoteConnection.clear();

		// Show the correct screen
		boolean iChooseLevel = !(mOpponent.getIsDeviceTurnToChooseLevel());
		if (iChooseLevel) {
			showLevelsScreen();
			setupAds(mLevelScreen);
		} else {
			showOtherScreen();
			setupAds(mOtherScreen);
		}

		// Make sure to let the other peer know we are ready
		sendIAmReady();
	}

	private void setupAds(View v)
	{
		// Ads load only when showAds is on; debug builds register the test devices on the request.
		if (LocalConfig.showAds)
        {
            AdView ads = (AdView) v.findViewById(R.id.adView);
            ads.setVisibility(View.VISIBLE);
            AdRequest adr = new AdRequest();
            if (LocalConfig.debug) adr.setTestDevices(TestDevices.set);
            ads.loadAd(adr);
        }
	}

	@Override
	public void onClick(View v) {
		// The tag is the Integer level id set in setupScrollView.
		int levelID = (Integer)v.getTag();

		mSelectedLevel = findLevelWithId(levelID);
		mSelectedLevelView = v;

		// Levels absent from the opponent's list are disabled, and picking one only shows an
		// explanatory dialog.
		if (!mSelectedLevel.isEnabled())
		{
			showDialog(DIALOG_LEVEL_MISSING_AT_OPPONENT);
		}
		else if (mSelectedLevel != null)
		{
			// If the opponent's READY has already arrived, the round starts now; otherwise
			// gotOppenentReady dismisses the wait dialog and starts it later.
			if (mOpponent.playerIsReady()) {
				sendLevelAndStartGame();
			} else {
				mWaitingToStartGame = true;
				showDialog(DIALOG_WAITING_FOR_OPPONENT);
			}
			// Disables the tapped frame so it cannot be chosen twice; onResume re-enables it.
			setFramePressed(true);
		}
		else
		{
			Toast.makeText(getApplicationContext(),
					"Did not find level.. (MPLevel)", Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * The level is sent before launching locally, so the peer starts the same level through its
	 * START_GAME handler.
	 */
	private void sendLevelAndStartGame() {
		sendStartGame(mSelectedLevel.getId());
		startGame(mSelectedLevel.getId());
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The NFC inhibitor is active only between onResume and onPause.
		if (mInhibiter != null) mInhibiter.stop();
	}

	/** Closes connection */
	private void closeConnection() {
		if (mConnection != null) {
			mConnection.closeConnection();
		}
	}

	@Override
	protected void onResume() {
		// Re-enables the frame of the last chosen level when returning from a round.
		setFramePressed(false);
		if (mInhibiter != null) mInhibiter.start();
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
		// When the game was launched the connection is kept; otherwise leaving this screen ends
		// the session.
		wakeLock.release();
		if (!mIsGameRunning) {
			quitActivity();
		}
	}

	@Override
	protected void onDestroy() {
		if (mInhibiter != null) mInhibiter.destroy();
		super.onDestroy();
	}

	/**
	 * Closes the shared connection, then finishes with a slide animation; used by error paths, the
	 * exit dialog, quit results and lost connections.
	 */
	private void quitActivity() {
		closeConnection();
		finish();
		overridePendingTransition(R.anim.transinleft, R.anim.transoutleft);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Win and loss results bump a counter and clear the running flag; any other unlisted code,
		// such as a cancelled result, changes neither.
		switch (resultCode) {
		case GAME_ACTIVITY_RESULT_QUIT:
			quitActivity();
			break;
		case GAME_ACTIVITY_RESULT_LOSE:
			mLoses++;
			mIsGameRunning = false;
			break;
		case GAME_ACTIVITY_RESULT_WIN:
			mWins++;
			mIsGameRunning = false;
			break;
		case GAME_ACTIVITY_RESULT_OPPONENT_QUIT:
			Toast.makeText(getApplicationContext(),
					"Your opponent quit.", Toast.LENGTH_SHORT)
					.show();
			quitActivity();
		}
		// The result arrives after onStart has shown the stats, so they are shown again.
		if (mOtherScreen.getVisibility() == View.VISIBLE) {
			showOtherScreen();
		}
	}

	@Override
	public void onBackPressed() {
		// Back asks for confirmation instead of leaving directly.
		showDialog(DIALOG_EXIT_MULTIPLAYER);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Unknown ids return null.
		Dialog dialog = null;
		AlertDialog.Builder builder;
		switch (id) {
		case DIALOG_EXIT_MULTIPLAYER:
			builder = new AlertDialog.Builder(this);
			builder.setMessage("Are you sure you want to quit?")
					.setCancelable(false)
					.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									quitActivity();
								}
							})
					.setNegativeButton("No",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			dialog = builder.create();
			break;
		case DIALOG_WAITING_FOR_OPPONENT:
			// ProgressDialog.show already displays the indeterminate dialog; gotOppenentReady
			// dismisses it through dismissDialog.
			ProgressDialog progress = ProgressDialog.show(this, "",
					"Waiting for opponent...", true);
			dialog = progress;

			break;
		case DIALOG_LEVEL_MISSING_AT_OPPONENT:
			builder = new AlertDialog.Builder(this);
			builder.setMessage("Your opponent does not have the selected level installed.")
					.setCancelable(false)
					.setPositiveButton("Ok",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			dialog = builder.create();
			break;
		default:
			break;
		}
		return dialog;
	}

	/**
	 * Exactly one of the two screens is visible after either method runs.
	 */
	private void showLevelsScreen() {
		mOtherScreen.setVisibility(View.INVISIBLE);
		mLevelScreen.setVisibility(View.VISIBLE);
	}

	private void showOtherScreen() {
		mOtherScreen.setVisibility(View.VISIBLE);
		mLevelScreen.setVisibility(View.INVISIBLE);
		// The free build shows the ad image, shrinks the text and puts the stats on one line, for
		// example "Rounds played: 3     won: 1 lost: 1"; played counts started rounds, so one
		// round there ended without a win or loss result.
		if (LocalConfig.isFreeVersion) {
			ImageView ad = (ImageView) findViewById(R.id.multilevel_otherscreen_ad);
			ad.setVisibility(View.VISIBLE);
			String s = "Rounds played: " + mNbrOfGamesPlayed + "     won: " + mWins
					+ " lost: " + mLoses;
			mStats.setText(s);
			mStats.setTextSize(10);
			setPaddingTop(mStats, 0);
			TextView tv = (TextView) findViewById(R.id.multilevel_otherscreen_title);
			tv.setTextSize(17);
			setPaddingTop(tv, 1);
		} else {
			String s = "Rounds played: " + mNbrOfGamesPlayed + "\nwon: " + mWins
					+ " lost: " + mLoses;
			mStats.setText(s);
		}
	}

	/**
	 * Changes only the top padding and keeps the other three sides.
	 */
	private void setPaddingTop(View v, int padding) {
		v.setPadding(v.getPaddingLeft(), padding, v.getPaddingRight(),
				v.getPaddingBottom());
	}

	private void setupLevels() {
		LevelLoader loader = new LevelLoader(getApplicationContext());

		// The filter strings passed depend on the free/paid and debug build flags.
		mLevels = loader.findCompatibleLevels(this, "multiplayer",
				(LocalConfig.isFreeVersion ? "" : "paid"),
				(LocalConfig.debug ? "debug" : ""));
		setupScrollView(mLevels);
	}

	private void setupScrollView(List<LevelLoader.Level> levels) {
		LayoutInflater mInflater = (LayoutInflater) getApplicationContext()
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

		// Built in code; its children are inflated level_item2 views in the same order as mLevels.
		mLevelListView = new LinearLayout(getApplicationContext());
		mLevelListView.setOrientation(LinearLayout.HORIZONTAL);
		mLevelListView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		mLevelListView.setGravity(Gravity.CENTER);

		View levelView;
		for (LevelLoader.Level l : levels) {
			levelView = mInflater.inflate(R.layout.level_item2, null);

			TextView name = (TextView) levelView.findViewById(R.id.level_name);
			name.setText(l.toString());
			name.setTypeface(charis);
			adjustForAd(name);

			ImageView preview = (ImageView) levelView
					.findViewById(R.id.level_preview);
			Bitmap pId = l.getLevelPreview();
			if (pId != null)
				preview.setImageBitmap(pId);
			else
				preview.setImageResource(R.drawable.no_preview);

			ImageView frame = (ImageView) levelView
					.findViewById(R.id.level_frame);
			// Every frame starts as not available; refreshLevelList upgrades it once the
			// opponent's list is known.
			frame.setImageResource(R.drawable.level_frame_not_available_selector);
			frame.setTag(l.getId());
			frame.setOnClickListener(this);

			mLevelListView.addView(levelView);

		}

		mScrollview.addView(mLevelListView);

		// Enables levels now if the opponent's list already arrived; otherwise a later LEVELS
		// message triggers the same refresh.
		refreshLevelList();
	}

	private void adjustForAd(TextView name) {
		if (LocalConfig.showAds) {
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)name.getLayoutParams();
			// Moves the name up by 55 pixels only when ads are shown.
			lp.topMargin = -55;
			name.setLayoutParams(lp);
		}
	}

	/** Takes the list of compatible levels sent by the remote device and
	 *  refreshes the view so the player can see which levels may be played */
	private void refreshLevelList() {
		// While no list has arrived, nothing changes and every frame stays not available.
		String [] remotePlayerLevels = mOpponent.getPlayerLevels();

		if (remotePlayerLevels!= null)
		{
			// Every level is set on each call, so a newer LEVELS message fully replaces the
			// earlier state.
			for (LevelLoader.Level level : mLevels) {
				if (opponentHasLevel(level))
				{
					level.setEnabled(true);
				}
				else
				{
					level.setEnabled(false);
				}
			}
			refreshLevelListUI();
		}
	}

	private void refreshLevelListUI() {
		// Reads each frame's tag back to its level; a frame whose id is not found is left
		// unchanged.
		int nbrOfLevelViews = mLevelListView.getChildCount();
		for (int i = 0; i < nbrOfLevelViews; i++)
		{
			View current = mLevelListView.getChildAt(i);
			ImageView frame = (ImageView)current.findViewById(R.id.level_frame);
			int levelId = (Integer)frame.getTag();
			LevelLoader.Level level = findLevelWithId(levelId);

			if (level != null && level.isEnabled())
			{
				frame.setImageResource(R.drawable.level_frame_available_selector);
			}
			else if (level != null)
			{
				frame.setImageResource(R.drawable.level_frame_not_available_selector);
			}
		}
	}

	/**
	 * Handles both connection status codes and peer packet types; timeouts are ignored and unknown
	 * codes are only logged.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case Connection.CONNECTION_TIMED_OUT:
				break;
			case Connection.NETWORK_ERROR:
				Toast.makeText(getApplicationContext(),
						"Network error", Toast.LENGTH_SHORT)
						.show();
				break;
			case Connection.CONNECTION_LOST:
				Toast.makeText(getApplicationContext(),
						"Your opponent quit.", Toast.LENGTH_SHORT)
						.show();
				quitActivity();
				break;
			case Connection.CONNECTION_CLOSED:
				Toast.makeText(getApplicationContext(),
						"Your opponent quit.", Toast.LENGTH_SHORT)
						.show();
				quitActivity();
				break;

			case START_GAME:
				// The payload is the decimal level id built in sendStartGame; a non-numeric string
				// would throw NumberFormatException.
				int levelId = Integer.parseInt((String) msg.obj);
				startGame(levelId);
				break;

			case READY:
				gotOppenentReady();
				break;

			case LEVELS:
				remoteLevelsReceived();
				break;

			default:
				Log.v(TAG, "Unknown message received in MPLevelAc. : "
						+ msg.what);
				break;
			}
		}
	};

	/**
	 * Both sides call this for each round, the chooser directly and the other side via START_GAME,
	 * so both toggle the turn flag and stay in step; clearing readiness means the next round needs
	 * a fresh READY.
	 */
	private void startGame(int id) {
		mOpponent.setPlayerIsReady(false);
		mOpponent.toggleTurnToChooseLevel();
		mIsGameRunning = true;
		Intent startGameIntent = new Intent(this, MPGameActivity.class);
		startGameIntent.putExtra("level_id", id);
		startGameIntent.putExtra("master", mIsMaster);
		startActivityForResult(startGameIntent, 0);
		mNbrOfGamesPlayed++;
	}

	private void sendStartGame(int levelId) {
		MessagePacket mp = new MessagePacket(Integer.toString(levelId),
				START_GAME);
		mRemoteConnection.sendObject(mp);
	}

	private void sendLevelIds() {
		if (mLevels.size() > 0) {
			StringBuffer myLevels = new StringBuffer();

			for (LevelLoader.Level l : mLevels) {
				// Three levels with ids 3, 7 and 12 produce "3;7;12;" with a trailing separator.
				myLevels.append(l.getId() + ";");
			}

			MessagePacket mp = new MessagePacket(myLevels.toString(), LEVELS);
			mRemoteConnection.sendObject(mp);
		} else {
			// With no local levels no LEVELS message is sent to the peer.
			Log.e(TAG, "no levels to send...");
		}
	}

	private void sendIAmReady() {
		// READY carries only its type and no payload.
		MessagePacket mp = new MessagePacket(READY);
		mRemoteConnection.sendObject(mp);
	}

	private void gotOppenentReady() {
		// If a level is already chosen, the round starts at once; otherwise readiness is
		// remembered for onClick.
		if (mWaitingToStartGame) {
			dismissDialog(DIALOG_WAITING_FOR_OPPONENT);
			mWaitingToStartGame = false;
			sendLevelAndStartGame();
		} else {
			mOpponent.setPlayerIsReady(true);
		}
	}

	private void remoteLevelsReceived() {
		refreshLevelList();
	}

	/**
	 * Linear scan that parses each remote entry; callers only invoke it after checking the list is
	 * non-null. For remote ["3","7"] and a level with id 7 it returns true.
	 */
	private boolean opponentHasLevel(LevelLoader.Level level)
	{
		String [] remotePlayerLevels = mOpponent.getPlayerLevels();
		boolean r = false;
		for (String l : remotePlayerLevels) {
			if (Integer.parseInt(l) == level.getId())
			{
				r = true;
				break;
			}
		}
		return r;
	}

	/**
	 * Linear search that returns null when the id is absent or levels are not loaded yet.
	 */
	private LevelLoader.Level findLevelWithId(int id)
	{
		if (mLevels != null)
		{
			for(LevelLoader.Level l : mLevels)
			{
				if (l.getId() == id)
					return l;
			}
		}
		return null;
	}

	/**
	 * Disables the selected item's frame while a round is pending and re-enables it on resume.
	 */
	private void setFramePressed(boolean isPressed)
	{
		if (mSelectedLevelView != null)
		{
			ImageView frame = (ImageView)mSelectedLevelView.findViewById(R.id.level_frame);
			frame.setEnabled(!isPressed);
		}
	}


}
