/*
 * Implements NfcWrapper on top of the platform NfcAdapter so an activity can push an NDEF message
 * to a nearby device and react when the push completes. onCreate looks up the adapter, onResume
 * registers the two callbacks only while NFC is on, onPause clears them, and onDestroy drops the
 * activity and adapter. When a peer pulls the message, the create callback builds it through
 * NDEFCreator, trying a Wi-Fi Direct message first and then one carrying the Bluetooth address.
 * The complete callback then opens BluetoothNfcConnectActivity.
 */
package se.evtaro.tanks.nfc;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;

import se.evtaro.tanks.network.connection.bluetooth.BluetoothNfcConnectActivity;

public class ICS_NfcWrapper implements NfcWrapper {

    private Activity mActivity;
    private NfcAdapter mAdapter;

    /**
     * Runs when a peer comes into range. createWifiDirectMessage returns null, so the Bluetooth
     * message is the one sent. A null result here, when Bluetooth is off or has no address, means
     * no message is offered.
     */
    private final NfcAdapter.CreateNdefMessageCallback mCallback =
        new NfcAdapter.CreateNdefMessageCallback() {
            @Override
            public NdefMessage createNdefMessage(NfcEvent event) {
                NdefMessage msg = NDEFCreator.createWifiDirectMessage();
                if (msg == null) {
                    msg = NDEFCreator.createBluetoothMessage();
                }
                return msg;
            }
        };

    /**
     * Uses mActivity, so it must be unregistered in onPause before onDestroy clears that field.
     */
    private final NfcAdapter.OnNdefPushCompleteCallback mOnPushComplete =
        new NfcAdapter.OnNdefPushCompleteCallback() {
            @Override
            public void onNdefPushComplete(NfcEvent event) {
                // The push is done, continue with the Bluetooth connection
                Intent intent = new Intent();
                intent.setClass(mActivity, BluetoothNfcConnectActivity.class);
                mActivity.startActivity(intent);
            }
        };

    public ICS_NfcWrapper(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void onCreate() {
        // Null on devices without NFC, and every other method reads a null adapter as no NFC.
        mAdapter = NfcAdapter.getDefaultAdapter(mActivity);
    }

    @Override
    public void onDestroy() {
        mAdapter = null;
        mActivity = null;
    }

    @Override
    public boolean hasNfc() {
        return mAdapter != null;
    }

    @Override
    public boolean isEnabled() {
        return mAdapter != null && mAdapter.isEnabled();
    }

    @Override
    public boolean isActive() {
        // Active means a push could succeed right now: NFC is on and a Bluetooth message can be
        // built. For example, NFC on with Bluetooth off gives false.
        return 
            mAdapter != null &&
            mAdapter.isEnabled() &&
            NDEFCreator.createBluetoothMessage() != null;
    }

    @Override
    public void onResume() {
        // Callbacks are registered only if NFC is on at resume time, so switching NFC on later
        // takes effect at the next resume.
        if (mAdapter != null && mAdapter.isEnabled()) {
            mAdapter.setNdefPushMessageCallback(mCallback, mActivity);
            mAdapter.setOnNdefPushCompleteCallback(mOnPushComplete, mActivity);
        }
    }

    @Override
    public void onPause() {
        // Cleared whenever an adapter exists, even if NFC is off, so a registration from an
        // earlier resume never outlives the pause.
        if (mAdapter != null) {
            mAdapter.setNdefPushMessageCallback(null, mActivity);
            mAdapter.setOnNdefPushCompleteCallback(null, mActivity);
        }
    }
}
