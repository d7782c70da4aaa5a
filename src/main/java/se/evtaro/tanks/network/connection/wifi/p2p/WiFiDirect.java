package se.evtaro.tanks.network.connection.wifi.p2p;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the Wi-Fi Direct state, peer and connection broadcasts for WiFiDirectActivity, which
 * then shows the shared device list again.
 */
public class WiFiDirect extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (context instanceof WiFiDirectActivity) {
			((WiFiDirectActivity) context).deviceListChanged();
		}
	}
}
