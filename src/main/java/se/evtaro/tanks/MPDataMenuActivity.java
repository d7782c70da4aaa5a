/*
 * Multiplayer menu where the player picks Bluetooth or WiFi; each button opens its connection
 * activity with a slide transition. A button is disabled when pressed, and onStart enables both
 * again. This stops a fast second tap from starting the activity twice before it covers this
 * screen. The options menu opens the settings screen. A new seed is generated through PTSettings
 * whenever this menu is created.
 */
package se.evtaro.tanks;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import se.evtaro.tanks.config.LocalConfig;
import se.evtaro.tanks.network.connection.bluetooth.BluetoothActivity;
import se.evtaro.tanks.network.connection.wifi.WiFiActivity;
import se.evtaro.tanks.nfc.NfcEnabledActivity;
import se.evtaro.tanks.settings.PTSettings;
import se.evtaro.tanks.settings.PTSettingsActivity;

public class MPDataMenuActivity extends NfcEnabledActivity implements View.OnClickListener {
	private Button BTStart;
	private Button wifiStart;

	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.multiplayermenu);

		ImageView logo = (ImageView) findViewById(R.id.mp_logo);
		logo.setImageResource(LocalConfig.LOGO_ID_MUTLIPLAYER);

		BTStart = (Button) findViewById(R.id.start_bluetooth_btn);
		wifiStart = (Button) findViewById(R.id.start_wifi_btn);
		TextView infoText = (TextView) findViewById(R.id.mode_info_text);
		// charis is not declared here, so it is a typeface inherited from the parent activity.
		infoText.setTypeface(charis);

		BTStart.setOnClickListener(this);
		wifiStart.setOnClickListener(this);

		// Runs on every creation of this menu, so each visit gets a fresh seed.
		PTSettings.generateNewSeed();
	}

	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.transinleft, R.anim.transoutleft);
	}

	public void onResume() {
		super.onResume();
	}

	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.start_wifi_btn: {
			// Stays disabled until onStart runs when the player comes back to this screen.
			wifiStart.setEnabled(false);
			Intent intent = new Intent(this, WiFiActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.transinright, R.anim.transoutright);
			break;
		}
		case R.id.start_bluetooth_btn: {
			BTStart.setEnabled(false);
			Intent intent = new Intent(this, BluetoothActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.transinright, R.anim.transoutright);
			break;
		}
		default:
			break;
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Also runs on first start, after onCreate has looked up both buttons.
		BTStart.setEnabled(true);
		wifiStart.setEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.settings_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.start_settings:
			Intent i = new Intent(this, PTSettingsActivity.class);
			startActivity(i);
			// The settings screen scales in while this menu stays without an exit animation.
			overridePendingTransition(R.anim.scale_in, R.anim.no_animation);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

}
