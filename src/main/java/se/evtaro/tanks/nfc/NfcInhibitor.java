/*
 * Stops NFC tag discoveries from launching other activities while a given activity is in the
 * foreground. It claims every tag through foreground dispatch and marks the resulting intents with
 * a private action. Before Ice Cream Sandwich no Internal is built and every method does nothing.
 * start and stop bracket the foreground period (resume and pause), and shouldInhibit lets the
 * activity recognise the resulting intents and drop them.
 */
package se.evtaro.tanks.nfc;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Build;

public class NfcInhibitor {

    private Internal mInternal;

    public NfcInhibitor (Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            mInternal = new Internal(activity);
        }
    }

    public void start () {
        if (mInternal != null) {
            mInternal.start();
        }
    }

    public void stop () {
        if (mInternal != null) {
            mInternal.stop();
        }
    }

    public void destroy () {
        if (mInternal != null) {
            mInternal.destroy();
        }
    }

    public boolean shouldInhibit (Intent intent) {
        // Any intent with action ACTION_INHIBIT came from the dispatch set up in start.
        return ACTION_INHIBIT.equals(intent.getAction());
    }

    // foreground dispatch delivers tags with this action, so they can be
    // recognised and ignored instead of starting another activity
    private static final String ACTION_INHIBIT = "se.evtaro.tanks.nfc.ACTION_INHIBIT";
    
    /**
     * All NfcAdapter use sits in this class, which is created only on Ice Cream Sandwich or later.
     */
    private static class Internal {

        private Activity mActivity;
        private NfcAdapter mAdapter;

        public Internal (Activity activity) {
            mActivity = activity;
            mAdapter = NfcAdapter.getDefaultAdapter(activity);
        }

        public void start () {
            if (mAdapter != null && mAdapter.isEnabled()) {
                PendingIntent pi = PendingIntent.getActivity(mActivity,
                        0,
                        new Intent(ACTION_INHIBIT),
                        0);
                // Null filters and null tech lists ask the platform to deliver every discovered
                // tag to this activity.
                mAdapter.enableForegroundDispatch(
                        mActivity,
                        pi,
                        null,
                        null);
            }
        }

        public void stop () {
            // Skipped when NFC is off or absent, matching the check in start.
            if (mAdapter != null && mAdapter.isEnabled()) {
                mAdapter.disableForegroundDispatch(mActivity);
            }
        }

        public void destroy () {
            mActivity = null;
            mAdapter = null;
        }
    }
}
