/*
 * Main menu screen: it shows a pulsing logo and starts the single-player level screen, the
 * multiplayer menu or the settings screen. In the free version it also offers a button that opens
 * the market link. The single-player button first asks about the tutorial while
 * PTSettings.showTutorial() is true, and a checkbox in that dialog writes the same flag. In the
 * paid version a one-shot licensing callback rewrites the static LocalConfig ad flag and logo ids,
 * then swaps the logo shown here.
 */
package se.evtaro.tanks;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import se.evtaro.tanks.config.LocalConfig;
import se.evtaro.tanks.licensing.LicensingManager;
import se.evtaro.tanks.nfc.NfcEnabledActivity;
import se.evtaro.tanks.settings.PTSettings;
import se.evtaro.tanks.settings.PTSettingsActivity;

public class ProTanks extends NfcEnabledActivity {

	/**
	 * Dialog id shared by showDialog, onCreateDialog and both dismissDialog calls, so all must
	 * pass the same value.
	 */
	private static final int DIALOG_TUTORIAL_QUESTION = 0;
	private ImageView mLogo;
	private PTSettings mSettings;
	private Button b_gl, mpMenuStart;
	private Button mBuy;

	/**
	 * Drives the logo animation: message 0 plays it once and re-queues itself every 5000 ms until
	 * onDestroy. Other message codes are ignored.
	 */
	private final Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				 Animation logoAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.logo_anim);
				 mLogo.startAnimation(logoAnim);
				 sendEmptyMessageDelayed(0, 5000);
				break;
			default:
				break;
			}
		}
	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		mLogo = (ImageView) findViewById(R.id.logo);
		mLogo.setImageResource(LocalConfig.LOGO_ID);
		// The first pulse comes 2000 ms after creation; from then on the handler repeats it every
		// 5000 ms.
		mHandler.sendEmptyMessageDelayed(0, 2000);
		mSettings = new PTSettings(getApplicationContext());
		b_gl = (Button) findViewById(R.id.start_gl_btn);
		mpMenuStart = (Button) findViewById(R.id.start_multiplayer_btn);
		TextView spInfo = (TextView) findViewById(R.id.singleplayer_info_txt);
		mBuy = (Button) findViewById(R.id.buy_btn);

		// The buy button is shown and wired only in the free version; in the paid version it keeps
		// its layout visibility, though onStart still enables it.
		if (LocalConfig.isFreeVersion) {
			mBuy.setVisibility(View.VISIBLE);
			mBuy.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Disabling the button blocks a second launch from quick repeated taps;
					// onStart enables it again when the user comes back.
					mBuy.setEnabled(false);
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(LocalConfig.MARKET_APP_LINK));
					startActivity(i);
				}
			});
		}
		
		b_gl.setTypeface(thf);
		mpMenuStart.setTypeface(thf);
		spInfo.setTypeface(charis);

		b_gl.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The setting is read on every tap, so unticking the dialog checkbox takes effect
				// from the next tap on.
				if (mSettings.showTutorial()) {
					// The dialog is created once by onCreateDialog and reused on later taps.
					showDialog(DIALOG_TUTORIAL_QUESTION);
				} else {
					// Disabled for the same reason as the buy button and re-enabled in onStart.
					b_gl.setEnabled(false);
					Intent intent = new Intent(ProTanks.this,
							SPLevelActivity.class);
					 startActivity(intent);
					 overridePendingTransition(R.anim.transinleft, R.anim.transoutleft);
				}
			}
		});

		mpMenuStart.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mpMenuStart.setEnabled(false);
				Intent intent = new Intent(ProTanks.this,
						MPDataMenuActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.transinright, R.anim.transoutright);
			}
		});
		
		PTSettings.generateNewSeed();
		// Only the paid version checks the license; the free version keeps whatever LocalConfig
		// starts with.
		if(!LocalConfig.isFreeVersion) {
			LicensingManager.getInstance().setCallback(new LicensingManager.Callback() {
				
				@Override
				public void onLicenseRetrieved(boolean license) {
					// No license turns ads on and selects the pirate logos; a valid license turns
					// ads off and selects the pro logos, for this and later screens that read
					// LocalConfig.
					if(!license) {
						LocalConfig.showAds = true;
						LocalConfig.LOGO_ID = R.drawable.logo_pirate;
						LocalConfig.LOGO_ID_MUTLIPLAYER = R.drawable.logo_pirate_mp;
					} else {
						LocalConfig.showAds = false;
						LocalConfig.LOGO_ID = R.drawable.logo_pro;
						LocalConfig.LOGO_ID_MUTLIPLAYER = R.drawable.logo_pro_mp;
					}
					// The logo change is posted with runOnUiThread because views may only be
					// changed on the UI thread, and the callback's thread is not fixed here.
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							ImageView logo = (ImageView) findViewById(R.id.logo);
							logo.setImageResource(LocalConfig.LOGO_ID);
						}
					});
					// Clearing the callback makes it handle a single result and stops the manager
					// from keeping a reference to this activity.
					LicensingManager.getInstance().setCallback(null);
				}
			});
		}
	}
	
	/**
	 * Re-enables every button that a click disabled before leaving, so returning to this screen
	 * makes them usable again.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		b_gl.setEnabled(true);
		mpMenuStart.setEnabled(true);
		mBuy.setEnabled(true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends the logo loop, which would otherwise go on re-queuing itself for the gone screen.
		mHandler.removeMessages(0);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.settings_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.start_settings:
			Intent i = new Intent(this, PTSettingsActivity.class);
			startActivity(i);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Builds the tutorial question from a custom layout; other ids fall through to the parent
		// class.
		Dialog dialog = null;
		switch (id) {
		case DIALOG_TUTORIAL_QUESTION:
			LayoutInflater inflater = (LayoutInflater) getApplicationContext()
					.getSystemService(LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.dialog_show_tut,
					(ViewGroup) findViewById(R.id.dialog_layout_root));

			TextView yes = (TextView) layout
					.findViewById(R.id.dialog_show_tut_yes);
			yes.setTypeface(thf);
			// Yes opens the settings screen, no opens the level screen; both use the same left
			// slide and first dismiss the dialog so it can be shown again later.
			yes.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismissDialog(DIALOG_TUTORIAL_QUESTION);
					Intent intent = new Intent(ProTanks.this,
							PTSettingsActivity.class);
					 startActivity(intent);
					 overridePendingTransition(R.anim.transinleft, R.anim.transoutleft);
				}
			});

			TextView no = (TextView) layout.findViewById(R.id.dialog_show_tut_no);
			no.setTypeface(thf);
			no.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismissDialog(DIALOG_TUTORIAL_QUESTION);
					Intent intent = new Intent(ProTanks.this,
							SPLevelActivity.class);
					 startActivity(intent);
					 overridePendingTransition(R.anim.transinleft, R.anim.transoutleft);
				}
			});

			TextView title = (TextView) layout
					.findViewById(R.id.dialog_title);
			title.setTypeface(charis);
			title.setText("Start tutorial?");
			
			CheckBox b = (CheckBox) layout.findViewById(R.id.dialog_show_tut_checkbox);
			b.setTypeface(charis);
        	b.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// The stored value is the inverse of the box: ticked saves false, so later
					// taps on the single-player button skip the dialog, and unticking saves true.
					mSettings.setShowTutorial(!isChecked);
				}
			});
        	// Adds 50 dp to the left padding, converted to pixels and rounded; at density 2.0 that
        	// is (int) (50 * 2.0 + 0.5) = 100 px.
        	float scale = this.getResources().getDisplayMetrics().density;
        	b.setPadding(b.getPaddingLeft() + (int) (50.0f * scale + 0.5f), b.getPaddingTop(), b.getPaddingRight(), b.getPaddingBottom());


			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(layout);
			dialog = builder.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
}
