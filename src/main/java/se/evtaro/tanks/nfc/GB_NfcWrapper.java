/*
 * Ties the platform NFC adapter to one activity's lifecycle, offering a Bluetooth NDEF message for
 * foreground push while resumed and withdrawing it on pause.
 */
package se.evtaro.tanks.nfc;

import android.app.Activity;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;

public class GB_NfcWrapper implements NfcWrapper {

    private Activity mActivity;
    private NfcAdapter mAdapter;

    public GB_NfcWrapper(Activity _activity) {
        mActivity = _activity;
        // The adapter is null on devices without NFC, and the push and query methods check for
        // that first.
        mAdapter = NfcAdapter.getDefaultAdapter(mActivity);
    }

    @Override
    public void onCreate() {

    }

    @Override
    public void onResume() {
        if(mAdapter != null) {
            NdefMessage msg = NDEFCreator.createBluetoothMessage();
            // With no message there is nothing to push, so foreground push stays off.
            if(msg != null) {
                mAdapter.enableForegroundNdefPush(mActivity, msg);
            }
        }
    }

    @Override
    public void onPause() {
        if(mAdapter != null) {
            mAdapter.disableForegroundNdefPush(mActivity);
        }
    }

    @Override
    public void onDestroy() {
        // Afterwards hasNfc reports false and onResume does nothing.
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
        // Uses the same test as isEnabled.
        return mAdapter != null && mAdapter.isEnabled();
    }
}
