/*
 * Shows a splash logo and then opens the main game screen, driven by three delayed messages posted
 * to one handler from onCreate. The logo fades in at 500 ms and is hidden with a fade-out at 2000
 * ms. At 2300 ms this activity finishes and the game activity starts. Destroying the activity
 * removes any messages still pending.
 */
package se.evtaro.tanks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import se.evtaro.tanks.config.LocalConfig;
import se.evtaro.tanks.licensing.LicensingManager;

public class EvtaroActivity extends Activity {
	/** I need this to show splash screen when game starts. */

	private Animation mFadeIn;
	private Animation mFadeOut;
	private ImageView mLogo;

	private static final int START_GAME = 39342;
	private static final int SHOW_EVTARO = 34542;
	private static final int FADE_OUT = 89542;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Only non-free builds run the license check, and it runs before the layout is set.
		if (!LocalConfig.isFreeVersion) {
			LicensingManager.getInstance().checkLicense(getApplicationContext());
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.evtaro);

		Context cont = getApplicationContext();
		mFadeIn = AnimationUtils.loadAnimation(cont, R.anim.fade_in2);
		mFadeOut = AnimationUtils.loadAnimation(cont, R.anim.fade_out2);
		mLogo = (ImageView) findViewById(R.id.bn_logo);
		// All three delays count from onCreate, not from each other: 500, 2000 and 2300 ms.
		Message msg = mHandler.obtainMessage(SHOW_EVTARO);
		mHandler.sendMessageDelayed(msg, 500);
		msg = mHandler.obtainMessage(FADE_OUT);
		mHandler.sendMessageDelayed(msg, 2000);
		msg = mHandler.obtainMessage(START_GAME);
		mHandler.sendMessageDelayed(msg, 2300);
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case START_GAME: {
				// Finishing first keeps the splash out of the back stack, so Back from the game
				// does not return here.
				finish();
				Intent intent = new Intent(EvtaroActivity.this, ProTanks.class);
				startActivity(intent);
				overridePendingTransition(R.anim.transinleft, R.anim.fade_out_slow);
				break;
			}
			case SHOW_EVTARO:
				mLogo.setVisibility(View.VISIBLE);
				mLogo.startAnimation(mFadeIn);
				break;
			case FADE_OUT:
				mLogo.setVisibility(View.GONE);
				mLogo.startAnimation(mFadeOut);
				break;
			default:
				break;
			}
		}

	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Leaving the splash early cancels its timeline, so the game does not start after all.
		mHandler.removeCallbacksAndMessages(null);
	}
}
