/*
 * Shows the single-player levels as a horizontal strip of items, each with a name, a preview
 * image, a frame chosen by difficulty and a star score, and starts the game activity for the level
 * whose frame is tapped. onCreate builds the strip through setupLevels and setupScrollView, shows
 * an ad when enabled, and starts the practice level at once if the START_TRANING extra is true and
 * a practice level was found. onResume reloads the score of the last tapped level and re-enables
 * its frame. A bright-screen wake lock is held from onStart to onStop, and free builds add a
 * market link item after the levels.
 */
package se.evtaro.tanks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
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
import se.evtaro.tanks.settings.PTSettings;
import se.evtaro.tanks.util.FontLoader;

public class SPLevelActivity extends Activity implements View.OnClickListener {

	/**
	 * Boolean intent extra key; when true, onCreate launches the practice level straight away
	 * instead of waiting for a tap.
	 */
	public final static String START_TRANING = "startTraning";
	private PowerManager.WakeLock wakeLock;
	/**
	 * Frame of the last tapped level, kept so onResume can refresh its score and re-enable it;
	 * market and soon taps set it to null.
	 */
	private View mSelectedView;
	private HorizontalScrollView mScrollview;
	private PTSettings mSettings;
	private Typeface charis;
	private List<LevelLoader.Level> mLevels;
	/**
	 * Set in setupScrollView to the level with difficulty 255; with several such levels the last
	 * one wins, and it stays null if none exists.
	 */
	private LevelLoader.Level mPraticeLevel;
	private boolean mStartTraning = false;
	private TextView mLevelHeader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.single_level_chooser);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		mSettings = new PTSettings(getApplicationContext());
		mScrollview = (HorizontalScrollView) findViewById(R.id.level_scrollview);
		charis = FontLoader.getInfoTextFont(this);
		mLevelHeader = (TextView) findViewById(R.id.level_chooser_titleText);
		mLevelHeader.setTypeface(charis);
		
		if (LocalConfig.showAds) {
			AdView ad = (AdView) findViewById(R.id.adView);
			ad.setVisibility(View.VISIBLE);
			
			AdRequest adr = new AdRequest();
			
			if (LocalConfig.debug) {
				adr.setTestDevices(TestDevices.set);
			}
			
			ad.loadAd(adr);
		}
		
		// setupLevels has to run before startTraning, because mPraticeLevel is only assigned while
		// the strip is built.
		setupLevels();
		mStartTraning  = getIntent().getBooleanExtra(START_TRANING, false);
		
		if (mStartTraning) {
			startTraning();
		} 
	}
	
	@Override
	public void onResume() {
		super.onResume();

	    // Update the score view if user came back from game.
	    if (mSelectedView != null) {
	    	// The search starts from the frame's parent because the score view is a sibling inside
	    	// the inflated level item, not a child of the frame.
	    	ImageView scoreView = (ImageView) ((View) mSelectedView.getParent()).findViewById(R.id.level_score);
	    	if (scoreView != null) {
		    	// The level name stored under the R.id.level_score key is the settings key for
		    	// that level's score.
		    	String levelName = (String) mSelectedView.getTag(R.id.level_score);
		    	setScoreOnView(levelName, scoreView);
	    	}
	    	// Re-enables the frame that onClick disabled when the game was started.
	    	setFramePressed(false);
	    }
	    
	    // After an auto-started practice game, the first resume hides the header and strip;
	    // clearing the flag makes every later resume show them again.
	    if (mStartTraning) {
	    	mLevelHeader.setVisibility(View.INVISIBLE);
	    	mScrollview.setVisibility(View.INVISIBLE);
	    	mStartTraning = false;
	    } else {
	    	mLevelHeader.setVisibility(View.VISIBLE);
	    	mScrollview.setVisibility(View.VISIBLE);
	    }
	}
	
	@Override
	protected void onStart() {
	     super.onStart();
	     PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		 // A new lock is created and acquired on each onStart and released in onStop, so the
		 // screen is kept bright only while the chooser is visible.
		 wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "Protanks");
		 wakeLock.acquire();
	}
	
	@Override
	protected void onStop() {
	     super.onStop();
	     wakeLock.release();
	}
	
	private void startTraning() {
		if (mPraticeLevel != null) {
			startGame(mPraticeLevel.getId());
		}
	}

	/**
	 * Scores 0 to 4 map to the matching star drawable; any other score leaves resId at 0.
	 */
	private void setScoreOnView(String levelName, ImageView scoreView) {
		 int score = mSettings.getLevelScore(levelName);
	     int resId = 0;
	     switch (score) {
	     	case 0:
	     		resId = R.drawable.stars_0;
	     		break;
	     	case 1:
	     		resId = R.drawable.stars_1;
		     	break;
	     	case 2:
	     		resId = R.drawable.stars_2;
		     	break;
	     	case 3:
	     		resId = R.drawable.stars_3;
		     	break;
	     	case 4:
	     		resId = R.drawable.stars_4;
		     	break;
	     }
	     scoreView.setImageResource(resId);
	}

	private void setupLevels() {
		LevelLoader loader = new LevelLoader(getApplicationContext());
		// Passes "paid" only in paid builds and "debug" only in debug builds as extra filters
		// besides "singleplayer".
		mLevels = loader.findCompatibleLevels(this, "singleplayer", LocalConfig.isFreeVersion ? "" : "paid", LocalConfig.debug ? "debug" : "");
		setupScrollView(mLevels);
	}

	private void setupScrollView(List<LevelLoader.Level> levels) {
		LayoutInflater mInflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		LinearLayout layout = new LinearLayout(getApplicationContext());
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		layout.setGravity(Gravity.CENTER);
		
		for (LevelLoader.Level l : levels) {
			View levelView = mInflater.inflate(R.layout.level_item2, null);
			// Difficulty 255 marks the practice level
			if (l.getDifficulty() == 255) {
				mPraticeLevel = l;
			}
			
			TextView name = (TextView) levelView.findViewById(R.id.level_name);
			name.setText(l.getName());
			name.setTypeface(charis);
			adjustForAd(name);
			
			ImageView preview = (ImageView) levelView.findViewById(R.id.level_preview);
			Bitmap bitmap = l.getLevelPreview();
			if (bitmap != null) {
				preview.setImageBitmap(bitmap);
			} else {
				preview.setImageResource(R.drawable.no_preview);
			}
			
			
			ImageView frame = (ImageView) levelView.findViewById(R.id.level_frame);
			int diff = l.getDifficulty();
			// Difficulty 255, 256, 257 and 666 pick the practice, easy, medium and hard frame
			// selectors; other values set no frame image here.
			switch (diff) {
				case 255:
					frame.setImageResource(R.drawable.level_frame_practice_selector);
					break;
				case 256:
					frame.setImageResource(R.drawable.level_frame_easy_selector);
					break;
				case 257:
					frame.setImageResource(R.drawable.level_frame_medium_selector);
					break;
				case 666:
					frame.setImageResource(R.drawable.level_frame_hard_selector);
					break;
			}
			
			// The plain tag holds the level id that onClick reads back; the tag under
			// R.id.level_score holds the name that onResume uses to reload the score.
			frame.setTag(l.getId());
			frame.setTag(R.id.level_score, l.getName());
			frame.setOnClickListener(this);
			
			ImageView scoreView = (ImageView) levelView.findViewById(R.id.level_score);
		    scoreView.setVisibility(View.VISIBLE);
		    setScoreOnView(l.getName(), scoreView);
			
			layout.addView(levelView);
		}
		
		if (LocalConfig.isFreeVersion) {
			View marketView = mInflater.inflate(R.layout.level_item2, null);
			createGetMarketFrame(marketView);
			layout.addView(marketView);
		}
		
		mScrollview.addView(layout);
	}

	private void adjustForAd(TextView name) {
		if (LocalConfig.showAds) {
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) name.getLayoutParams();
			// Moves the name up by 55 pixels when ads are shown, since layout margins are in
			// pixels.
			lp.topMargin = -55;
			name.setLayoutParams(lp);
		}
	}

	/**
	 * Free builds get a frame tagged "market" with the text "Get full version"; otherwise the
	 * frame is tagged "soon" and its name is not set.
	 */
	private View createGetMarketFrame(View marketView) {
		ImageView frame = (ImageView) marketView.findViewById(R.id.level_frame);
		
		TextView name = (TextView) marketView.findViewById(R.id.level_name);
		name.setTypeface(charis);
		
		if (LocalConfig.isFreeVersion) {
			frame.setImageResource(R.drawable.level_frame_market_selector);
			frame.setTag("market");
			frame.setOnClickListener(this);
			
			name.setText("Get full version");
			adjustForAd(name);
		} else {			
			frame.setImageResource(R.drawable.level_frame_market_soon);
			frame.setTag("soon");
			frame.setOnClickListener(this);
		}
		
		return marketView;
	}

	private void startGame(int id) {
		Intent startGameIntent = new Intent(this, SPGameActivity.class);
		startGameIntent.putExtra("level_id", id);
		startActivity(startGameIntent);
		
		// Zero animations make the game appear with no transition.
		overridePendingTransition(0, 0);
	}
	
	@Override
	public void onBackPressed() {
	     super.onBackPressed();
	     // Sets the slide-out animation for the finish that super.onBackPressed performs.
	     overridePendingTransition(R.anim.transinright, R.anim.transoutright);
	}
	
	@Override
	public void onClick(View v) {
		// Tags are the strings "market" or "soon", or else the Integer level id; an Integer never
		// equals either string, so level frames reach the last branch.
		if (v.getTag().equals("market")) {
			mSelectedView = null;
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(LocalConfig.MARKET_APP_LINK));
			startActivity(intent);
			// The chooser closes after handing off to the market link.
			finish();
		} else if (v.getTag().equals("soon")) {
			mSelectedView = null;
			Toast.makeText(this, "Coming soon!", Toast.LENGTH_SHORT).show();
		} else {
			int levelId = ((Number)v.getTag()).intValue();
	        
	        startGame(levelId);
		    mSelectedView = v;
		}
		// For market and soon, mSelectedView is null so nothing changes; for a level the tapped
		// frame is disabled, so it ignores further taps until onResume enables it again.
		setFramePressed(true);
	}
	
	private void setFramePressed(boolean isPressed) {
		if (mSelectedView != null) {
		    // mSelectedView is itself the frame, and View.findViewById returns the view itself
		    // when its id matches.
		    final ImageView frame = (ImageView) mSelectedView.findViewById(R.id.level_frame);
	        frame.setEnabled(!isPressed);
	        // Clears the pressed look left over from the tap.
	        frame.setPressed(false);
		}
	}
}
