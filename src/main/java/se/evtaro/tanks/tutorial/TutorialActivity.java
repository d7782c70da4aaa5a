/*
 * Shows a two-page tutorial with a looping animation and a caption on each page. The arrows switch
 * between the move page and the aim page. Only the aim page shows the play button, which opens the
 * level screen and ends the tutorial. Each page method only sets the caption, the visible buttons
 * and the resource id. refreshAnimation then loads that id into the image holder and starts it.
 * Leaving the screen also ends the tutorial.
 */
package se.evtaro.tanks.tutorial;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import se.evtaro.tanks.R;
import se.evtaro.tanks.SPLevelActivity;
import se.evtaro.tanks.util.FontLoader;

public class TutorialActivity extends Activity implements View.OnClickListener{

	private  ImageView mHolder;
	/**
	 * The drawable resource id of the current page's animation. It stays -1 until showMoveTank
	 * runs in onCreate, and refreshAnimation loads whatever id is stored here.
	 */
	private int mCurrentAnimation = -1;

	private Typeface thf, charis;
	private TextView mLeftArrow;
	private TextView mRightArrow;
	private TextView mDescr;
	private TextView mPlayBtn;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tutorial_main);

		thf = FontLoader.getTitleFont(this);
		charis = FontLoader.getInfoTextFont(this);

		mDescr = (TextView) findViewById(R.id.tutorial_description);
		mDescr.setTypeface(charis);
		mHolder = (ImageView) findViewById(R.id.tutorial_image_holder);
		mLeftArrow = (TextView) findViewById(R.id.tutorial_left_arrow);
		mLeftArrow.setOnClickListener(this);
		mLeftArrow.setTypeface(thf);

		mRightArrow = (TextView) findViewById(R.id.tutorial_right_arrow);
		mRightArrow.setOnClickListener(this);
		mRightArrow.setTypeface(thf);

		mPlayBtn = (TextView) findViewById(R.id.tutorial_play_btn);
		mPlayBtn.setTypeface(thf);
		mPlayBtn.setOnClickListener(this);

		// This only chooses the first page. Its animation starts later, when onWindowFocusChanged
		// reports that the window has focus.
		showMoveTank();

	}

	@Override
	public void onClick(View v) {
		if( v == mLeftArrow ){
			// Each page change calls cleanUp first, so the old frames are stopped before
			// refreshAnimation loads the next resource.
			cleanUp();
			showMoveTank();
			refreshAnimation();
		} else if ( v == mRightArrow ){
			cleanUp();
			showAim();
			refreshAnimation();
		} else if ( v == mPlayBtn ){
			cleanUp();
			Intent intent = new Intent(this, SPLevelActivity.class);
			// The extra is matched by its exact key string, so the key must stay spelled as it is
			// here.
			intent.putExtra("startTraning", true);
			startActivity(intent);
			overridePendingTransition(R.anim.transinleft, R.anim.transoutleft);
			// Finishing removes the tutorial from the back stack, so pressing back in the level
			// screen does not return here.
			finish();

		}
	}

	/**
	 * The frames' bitmaps are shared with the resource cache, which refreshAnimation loads the
	 * animation from again, so they are stopped but not recycled.
	 */
	private void cleanUp(){
		mHolder.setVisibility(View.GONE);
		if(mHolder.getDrawable() instanceof AnimationDrawable) {
			AnimationDrawable animation = (AnimationDrawable)  mHolder.getDrawable();
			animation.stop();
		}
	}

	private void showMoveTank(){
		mCurrentAnimation = R.drawable.tutorial_move_animation;
		mRightArrow.setVisibility(View.VISIBLE);
		mLeftArrow.setVisibility(View.INVISIBLE);
		mPlayBtn.setVisibility(View.INVISIBLE);
		mDescr.setText("Drag the tank to move, tap to stop.");
	}

	private void showAim(){
		mCurrentAnimation = R.drawable.tutorial_aim_animation;
		mRightArrow.setVisibility(View.INVISIBLE);
		mLeftArrow.setVisibility(View.VISIBLE);
		mPlayBtn.setVisibility(View.VISIBLE);
		mDescr.setText("Tap to shoot.");
	}

	private void refreshAnimation(){
		mHolder.setImageResource(mCurrentAnimation);
		// The cast requires every id stored in mCurrentAnimation to be an animation drawable
		// resource; any other drawable throws ClassCastException here.
		AnimationDrawable animation = (AnimationDrawable) mHolder.getDrawable();
		animation.start();
		mHolder.setVisibility(View.VISIBLE);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// This runs on every focus gain, for example after a dialog closes, and restarts the
		// current page's animation from its resource.
		if (hasFocus){
			refreshAnimation();
		}

	}

	@Override
	protected void onPause(){
		super.onPause();
		// Pausing ends the tutorial instead of keeping it for a later resume. The animation is
		// then stopped and the image cleared.
		finish();
		AnimationDrawable animation = (AnimationDrawable)  mHolder.getDrawable();
		animation.stop();
		mHolder.setImageBitmap(null);
	}

	@Override
	public void onBackPressed(){
		super.onBackPressed();
		// The right-hand transition plays the slide in the opposite direction to the play button's
		// left transition.
		overridePendingTransition(R.anim.transinright,R.anim.transoutright);

	}

}
