/*
 * Runs one single-player level. It reads a level id from the launching intent, finds the matching
 * level, builds a PuzzleGame on the GL surface and hands it the shared Handler. The handler passes
 * load, start and end messages on to the game and schedules delayed UI steps, such as fading out
 * the loading screen and revealing the result stars and buttons. A win is turned into a star
 * count, saved under the level's name and shown; the free build puts an ad screen between the
 * result and replaying or leaving. onStop tears the game down and finishes the activity, so the
 * activity never outlives being hidden.
 */
package se.evtaro.tanks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Pair;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.Iterator;
import java.util.List;

import se.evtaro.tanks.config.LocalConfig;
import se.evtaro.tanks.config.TestDevices;
import se.evtaro.tanks.game.Game;
import se.evtaro.tanks.game.GameResult;
import se.evtaro.tanks.game.PuzzleGame;
import se.evtaro.tanks.level.LevelLoader;
import se.evtaro.tanks.nfc.NfcInhibitor;
import se.evtaro.tanks.settings.PTSettings;
import se.evtaro.tanks.util.FontLoader;
import se.evtaro.tanks.util.Log;
import se.evtaro.tanks.util.PTEffects;

public class SPGameActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "ProTanks";
    /**
     * Intent extra key for the id of the level to play; onCreate reads it with -1 as the default
     * and finishes when it is missing.
     */
    private static final String LEVEL_ID = "level_id";

    /**
     * Private codes the activity posts to its own handler to pace the end-of-game and ad screens.
     * One switch dispatches these and the game's codes together, so every value must differ from
     * the others.
     */
    private static final int REMOVE_LOADING_SCREEN = 3929;
    private static final int SHOW_PLAY_AGAIN_BUTTON = 17001;
    private static final int ENABLE_DISMISS_BUTTON = 9293;
    private static final int GAME_ENDED_TEXTS = 1919191991;

    // Messages sent by the game
    private static final int START_GAME = 16566;
    private static final int LOAD_LEVEL = 16567;
    private static final int END_GAME = 16568;

    public static final int UPDATE_TEXT_MSG = 16565;

    /**
     * Created in onCreate and set to null in onStop; the handler checks for null so that messages
     * arriving after teardown are dropped.
     */
    private Game mGame;
    private GLSurfaceView mGameView;
    private View mBackground;

    private View mGameOverScreen;
    private TextView mGameOverTitle;
    private ImageView mStars;
    private Typeface thf;
    private Typeface charis;
    private Button mPlayAgainBtn;
    private Button mBackBtn;

    private Button mMarketButton;
    private Button mDismissButton;

    private View mAdScreen;
    private View mAdImage;

    /**
     * Chooses which menu resource onPrepareOptionsMenu inflates, and is passed to the game when
     * toggled.
     */
    private boolean mDebug = false;
    
    private GoogleAnalyticsTracker mTracker;
    
    private ProgressBar mLoading;
    private TextView mLoadingText;

    /**
     * Level resolved in onCreate from the intent id; it is loaded by LOAD_LEVEL, and its name is
     * the key under which the star score is saved.
     */
    private LevelLoader.Level mLevel;
    
    private PTEffects mEffects;
    private PTSettings mSettings;
    private NfcInhibitor mInhibiter;

    private PowerManager.WakeLock wakeLock;
    
    /**
     * Set when a free-version player taps play again on a device that has the back button; it
     * makes the ad screen's dismiss button relaunch the same level instead of just finishing.
     */
    private boolean mRestarGame = false;

    // Receives messages from the game
    Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // UI messages come first, followed by the game's START_GAME, LOAD_LEVEL and END_GAME
            // codes.
            switch(msg.what) {
                case REMOVE_LOADING_SCREEN:
                    mLoadingText.setVisibility(View.INVISIBLE);
                    mLoading.setVisibility(View.INVISIBLE);
                    // An Animation only changes how a view is drawn, so the listener sets the
                    // background to GONE once the fade ends; without it the background would show
                    // again after the fade.
                    Animation fade_out = AnimationUtils.loadAnimation(
                            getApplicationContext(), R.anim.fade_out_slow);
                    fade_out.setAnimationListener(new Animation.AnimationListener() {
                        
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }
                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            mBackground.setVisibility(View.GONE);
                        }
                    });
                    mBackground.startAnimation(fade_out);
                    break;
                    
                case GAME_ENDED_TEXTS:
                    mStars.setVisibility(View.VISIBLE);
                    mGameOverTitle.setVisibility(View.VISIBLE);
                    break;
                case SHOW_PLAY_AGAIN_BUTTON:
                    mPlayAgainBtn.setVisibility(View.VISIBLE);
                    // mBackBtn is null below Gingerbread, where onCreate hides it.
                    if (mBackBtn != null) {
                        mBackBtn.setVisibility(View.VISIBLE);
                    }
                    break;
                case ENABLE_DISMISS_BUTTON:
                    mDismissButton.setEnabled(true);
                    break;
                case START_GAME:
                    // The game is null after onStop, so a late start, load or end message does
                    // nothing.
                    if (mGame != null) {
                        mGame.startGame();
                        // The loading overlay starts fading one second after startGame is called.
                        Message delayedMsg = mHandler.obtainMessage(REMOVE_LOADING_SCREEN);
                        mHandler.sendMessageDelayed(delayedMsg, 1000);
                    }
                    break;
                case LOAD_LEVEL:
                    if (mGame != null) {
                        // Loads the level chosen in onCreate.
                        mGame.loadLevel(mLevel);
                    }
                    break;
                case END_GAME:
                    if (mGame != null) {
                        mGame.endGame();
                        // msg.obj must hold a GameResult for this cast to succeed.
                        showGameEndedScreen((GameResult) msg.obj);                    
                    }
                    break;
                default: break;
            }
        }
        
    };

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before anything else because onResume, onPause and onNewIntent all use it.
        mInhibiter = new NfcInhibitor(this);
        
        setContentView(R.layout.single_game);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);     
        
        mGameView = (GLSurfaceView) findViewById(R.id.game_surface);
        mGameOverScreen = findViewById(R.id.game_over_screen);
        mGameOverTitle = (TextView) findViewById(R.id.game_over_title);
        mStars = (ImageView) findViewById(R.id.game_over_score_stars);
        mBackground = findViewById(R.id.activity_background);
        mLoadingText = (TextView) findViewById(R.id.single_game_loading_txt);
        mLoading = (ProgressBar) findViewById(R.id.single_game_loading);
        mPlayAgainBtn = (Button) findViewById(R.id.play_again_button);
        mPlayAgainBtn.setOnClickListener(this);
        mBackBtn = (Button) findViewById(R.id.back_button);
              
        thf = FontLoader.getTitleFont(this);
        charis = FontLoader.getInfoTextFont(this);

        mPlayAgainBtn.setTypeface(thf);
        mGameOverTitle.setTypeface(charis);
        mLoadingText.setTypeface(charis);
        mBackBtn.setTypeface(thf);
        
        // Below Gingerbread the back button is hidden and set to null, and play again is centred
        // on its own. Every later use of mBackBtn either checks for null or only compares it with
        // the clicked view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            mBackBtn.setOnClickListener(this);
        } else {
            mBackBtn.setVisibility(View.GONE);
            mBackBtn = null;
            mPlayAgainBtn.setGravity(Gravity.CENTER);
            mPlayAgainBtn.setPadding(0, 0, 0, 0);
        }
               
        mEffects = new PTEffects(getApplicationContext());
        mSettings = new PTSettings(getApplicationContext());
        
        mGame = new PuzzleGame(mGameView, mHandler, mEffects, mSettings); 
        
        // -1 marks a launching intent without the level extra.
        int levelId = getIntent().getIntExtra(LEVEL_ID, -1);
        if (levelId == -1) {
            Log.e("Unable to start game, couldn't find level id in intent (SingleGameActivity).");
            finish();
            return;
        }
        mLevel = getLevelFromId(levelId);
        if (mLevel == null) {
            Log.e("Unable to start game, couldn't find level in SingleGameActivity.");
            finish();
            return;
        }
        
        // Analytics run only outside debug builds. mTracker stays null in debug builds, and each
        // later use of it is guarded by the same flag.
        if (!LocalConfig.debug) {
            PackageInfo pinfo = null;
            try {                
                pinfo = getPackageManager().getPackageInfo(getPackageName(),0);
            } catch (PackageManager.NameNotFoundException e) {
                // Shouldn't really happen
            }
            // Falls back to "Unknown" when the package lookup failed.
            String s = pinfo != null ? pinfo.versionName : "Unknown";
            mTracker = GoogleAnalyticsTracker.getInstance();
            mTracker.startNewSession(LocalConfig.ANALYTICS_UA, this);
            mTracker.trackPageView("SingelPlay - " + s);
            mTracker.trackPageView("SingelPlay - " + mLevel.getName());

        }
        
    }
    
    @Override
    protected void onResume() {
        // The inhibitor runs only while the activity is in the foreground, between onResume and
        // onPause.
        mInhibiter.start();
        super.onResume();
    }
    
    @Override
    protected void onPause() {
        mInhibiter.stop();
        super.onPause();
    }
    
    /**
     * Ignores NFC intents that the inhibitor catches, so that the game
     * keeps running while NFC is in use.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (!mInhibiter.shouldInhibit(intent)) {
            super.onNewIntent(intent);
        }
    }

    /**
     * Fades in the result screen, then sets the title and stars. The delayed messages reveal the
     * stars and title after 1.5 s and the buttons after 2.5 s, so they appear in turn after the
     * fade.
     */
    private void showGameEndedScreen(GameResult result) {
        Animation fade_in = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
        mGameOverScreen.setVisibility(View.VISIBLE);
        mGameOverScreen.startAnimation(fade_in);
        
        if (LocalConfig.showAds) {
            AdView ad = (AdView) findViewById(R.id.adView_2);
            ad.setVisibility(View.VISIBLE);
            AdRequest adr = new AdRequest();
            if (LocalConfig.debug) {
                adr.setTestDevices(TestDevices.set);
            }
            ad.loadAd(adr);
        }
        
        // On a win the zero-star image is set first and then replaced by the switch. The free
        // scoring returns 1 to 3 and the pro scoring 1 to 4, so the switch covers every value they
        // can produce.
        if (result.getWinner() == GameResult.LOCAL) {
            mGameOverTitle.setText("You won!");
            mStars.setImageResource(R.drawable.stars_0);
            int stars;
            if (LocalConfig.isFreeVersion) {
                stars = calculateScoreFree(result);
            } else {
                stars = calculateScorePro(result);
            }
            switch (stars) {
            case 1:
                mStars.setImageResource(R.drawable.stars_1);
                break;
            case 2:
                mStars.setImageResource(R.drawable.stars_2);
                break;
            case 3:
                mStars.setImageResource(R.drawable.stars_3);
                break;
            case 4:
                mStars.setImageResource(R.drawable.stars_4);
                break;
            }    
        } else {
            mGameOverTitle.setText("You lost.");
        }
        mHandler.sendEmptyMessageDelayed(GAME_ENDED_TEXTS, 1500);
        mHandler.sendEmptyMessageDelayed(SHOW_PLAY_AGAIN_BUTTON, 2500);
    }
    
    
    /**
     * Free scoring, driven by the local side of the score pair: exactly 4 with fewer than 12 shots
     * gives 3 stars, 3 or more gives 2, and anything else gives 1. For example, 4 with 12 shots
     * gives 2 stars. The result is saved before it is returned.
     */
    private int calculateScoreFree(GameResult result) {        
        Pair<Integer, Integer> score = result.getScores();
        
        int res;
        if (score.first == 4 && result.getNbrOfLocalShotsFired() < 12) {
            res = 3;
        } else if (score.first > 2) {
            res = 2;
        } else {
            res = 1;
        }
        
        saveScore(res);
        
        return res;
    }
    
    /**
     * Pro scoring: exactly 6 with fewer than 12 shots gives 4 stars, and 5 or more gives 3 (for
     * example, 6 with 15 shots). A score of 3 or 4 gives 2 stars and anything lower gives 1. The
     * result is saved before it is returned.
     */
    private int calculateScorePro(GameResult result) {        
        Pair<Integer, Integer> score = result.getScores();
        
        int res;
        if (score.first == 6 && result.getNbrOfLocalShotsFired() < 12) {
            res = 4;
        } else if (score.first >= 5) {
            res = 3;
        } else if (score.first > 2) {
            res = 2;
        } else {
            res = 1;
        }
        
        saveScore(res);
        
        return res;
    }
    
    /**
     * Builds its own PTSettings rather than using mSettings, and stores the score under the
     * current level's name.
     */
    private void saveScore(int score) {
        PTSettings settings = new PTSettings(getApplicationContext());
        settings.saveLevelScore(mLevel.getName(), score);
    }
    
    /**
     * Fades out the result screen; when that fade ends it fades in the ad screen, loads the first
     * banner and removes the result screen. The ad views are looked up here rather than in
     * onCreate, so a non-null mAdScreen means the ad screen has been shown, which onBackPressed
     * relies on.
     */
    private void showPTAdScreen() {

        Animation fade_out = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
        fade_out.setAnimationListener(new Animation.AnimationListener() {
            
            @Override
            public void onAnimationStart(Animation animation) { }
            @Override
            public void onAnimationRepeat(Animation animation) { }
            @Override
            public void onAnimationEnd(Animation animation) {
                Animation fade_in = AnimationUtils.loadAnimation(
                        getApplicationContext(), R.anim.fade_in_slow);
                mAdScreen.setVisibility(View.VISIBLE);
                mAdScreen.startAnimation(fade_in);
                AdView ad = (AdView) findViewById(R.id.adView_1);
                AdRequest adr = new AdRequest();
                if (LocalConfig.debug) {
                    adr.setTestDevices(TestDevices.set);
                }
                ad.loadAd(adr);                
                mGameOverScreen.setVisibility(View.GONE);
            }
        });
        mGameOverScreen.startAnimation(fade_out);

        // These lookups run at once, before the fade-out ends, so mAdScreen is already set when
        // the listener uses it.
        mMarketButton = (Button) findViewById(R.id.single_player_game_pt_ad_market_button);
        mDismissButton = (Button) findViewById(R.id.single_player_game_pt_ad_dismiss_button);
        mAdScreen = findViewById(R.id.single_player_game_pt_ad_layout);
        mAdImage = findViewById(R.id.single_player_game_pt_ad_image);

        mMarketButton.setTypeface(thf);
        mDismissButton.setTypeface(thf);

        mMarketButton.setOnClickListener(this);
        mDismissButton.setOnClickListener(this);
        mAdImage.setOnClickListener(this);

        // Dismiss stays disabled for two seconds after the ad screen is requested.
        mHandler.sendEmptyMessageDelayed(ENABLE_DISMISS_BUTTON, 2000);
        if (!LocalConfig.debug) {            
            mTracker.trackPageView("Showing ad");
        }
        // In the free build the result screen's banner is hidden, so that only the ad screen's
        // banner remains visible.
        if (LocalConfig.isFreeVersion) {
            AdView ad = (AdView) findViewById(R.id.adView_2);
            ad.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Keeps the screen bright from onStart to onStop; the lock is released in onStop.
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "Protanks");
        wakeLock.acquire();
    }

    @Override
    protected void onStop() {
        // Releases the wake lock, then shuts the game down in order: endGame, onStop, destroy.
        // Nulling mGame makes any message still queued do nothing. The finish at the end means
        // leaving the screen abandons the level.
        wakeLock.release();
        if (mGame != null) {
            mGame.endGame();
            mGame.onStop();
            mGame.destroy();
            mGame = null;
        }
        if (!LocalConfig.debug) {
            mTracker.dispatch();
            mTracker.stopSession();
        }

        super.onStop();
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored once the ad screen exists and play again is visible. In the free build,
        // back on the result screen opens the ad screen instead of leaving; otherwise back behaves
        // normally.
        if (mAdScreen != null && mPlayAgainBtn.getVisibility() == View.VISIBLE) {
            // Ignore it
        } else {

            if (LocalConfig.isFreeVersion) {
                if (mGameOverScreen.getVisibility() == View.VISIBLE) {
                    showPTAdScreen();
                } else {
                    super.onBackPressed();
                }
            } else {
                super.onBackPressed();        
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the settings, effects and NFC inhibitor created in onCreate.
        super.onDestroy();
        mSettings.kill();
        mEffects.clear();
        mSettings = null;
        mEffects = null;
        mInhibiter.destroy();
        mInhibiter = null;
    }
    
    @Override
    public void onClick(View v) {
        // Play again: the free build shows the ad screen and, where the back button exists, marks
        // a restart for dismiss. The pro build finishes and, where the back button exists,
        // relaunches the same intent with no transition animation; on older devices it only
        // finishes.
        if (v == mPlayAgainBtn) {
            if (LocalConfig.isFreeVersion) {
                showPTAdScreen();
                if (mBackBtn != null) {
                    mRestarGame  = true;
                }
            } else {
                finish();
                if (mBackBtn != null) {
                    startActivity(getIntent());
                    overridePendingTransition(0, 0);                
                }
            }
            
        } else if (v == mBackBtn) {
            // Back button: the free build shows the ad screen; the pro build leaves without a
            // transition animation.
            if (LocalConfig.isFreeVersion) {
                showPTAdScreen();
            } else {
                finish();
                overridePendingTransition(0, 0);
            }
            
        } else if (v == mMarketButton || v == mAdImage) {
            // The market button and the ad image both open the configured market link.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(LocalConfig.MARKET_APP_LINK));
            startActivity(intent);

        } else if (v == mDismissButton && mRestarGame) {
            // Dismiss after a requested restart relaunches the same level intent before finishing,
            // with no transition animation.
            startActivity(getIntent());
            finish();
            overridePendingTransition(0, 0);
        } else {
            // Any other click, including dismiss without a pending restart, ends the activity.
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt each time it opens. Items are fetched by position, so both menu
        // resources must keep the debug item, sound and vibration at indexes 0, 1 and 2.
        MenuInflater inf = getMenuInflater();
        menu.clear();
        if (mDebug) {
            inf.inflate(R.menu.debug_menu, menu);
        } else {
            inf.inflate(R.menu.enable_debug_menu, menu);
        }
        MenuItem debug = menu.getItem(0);
        // The debug toggle is hidden outside debug builds.
        if (!LocalConfig.debug) {
            debug.setVisible(false);
        }
        
        MenuItem sound = menu.getItem(1);
        // The titles reflect the current setting, so each toggle below flips it and the next
        // opening shows the opposite label.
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
        if (item.getItemId() == R.id.enable_debug) {
            mDebug = true;
            mGame.setDebugging(mDebug);
        } else if (item.getItemId() == R.id.disable_debug) {
            mDebug = false;
            mGame.setDebugging(mDebug);
        } else if (item.getItemId() == R.id.toolbar) {
            mGame.showToolbar();
        } else if (item.getItemId() == R.id.menu_sound) {
            mSettings.toggleSound();
        } else if (item.getItemId() == R.id.menu_vibration) {
            mSettings.toggleVibration();
        } else {
            // Returning false leaves unknown items to other handlers.
            return false;
        }
        
        return true;
    }

    /**
     * Fetches the levels compatible with single player, the paid tag (pro builds only) and the
     * debug tag (debug builds only). It then scans them in order for the first one with a matching
     * id, returning null when none matches, which makes onCreate finish.
     */
    private LevelLoader.Level getLevelFromId(int id) {
        LevelLoader loader = new LevelLoader(this);
        List<LevelLoader.Level> lvls = 
            loader.findCompatibleLevels(
                this, 
                "singleplayer", 
                LocalConfig.isFreeVersion ? "" : "paid", 
                LocalConfig.debug ? "debug" : "");
        Iterator<LevelLoader.Level> iterator = lvls.iterator();
        LevelLoader.Level l;
        while (iterator.hasNext()) {
            l = iterator.next();
            if (l.getId() == id) {
                return l;    
            }
        }
        
        return null;
    }
}
