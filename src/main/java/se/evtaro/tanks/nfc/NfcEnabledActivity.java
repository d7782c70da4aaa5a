/*
 * Base activity that gives subclasses an NFC status icon and an explanatory dialog. onCreate
 * builds an NfcWrapper when the platform allows it and passes create, resume, pause and destroy on
 * to it. onStart shows the icon from the subclass's layout only if the device has NFC, and wires
 * it to a click handler. A click samples NFC and Bluetooth state into a bit-flag dialog id, and
 * onCreateDialog decodes those bits to pick the message text.
 */
package se.evtaro.tanks.nfc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import se.evtaro.tanks.R;
import se.evtaro.tanks.util.FontLoader;

public abstract class NfcEnabledActivity extends Activity {

    /**
     * Bit flags combined into a dialog id: A for active, B for Bluetooth available, E for NFC
     * enabled. NFC_INFO marks an id as this class's NFC dialog, so other ids go to the superclass.
     */
    protected static final int NFC_INFO_A = 1;
    protected static final int NFC_INFO_B = 2;
    protected static final int NFC_INFO_E = 4;

    protected static final int NFC_INFO = 8;
    
    protected NfcWrapper mNfcWrapper;

    protected Typeface thf;
    protected Typeface charis;

    /**
     * Each combination of states yields its own id. Managed dialogs are created once per id and
     * then reused, so a cached dialog's text still matches the state it was built for. For
     * example, NFC off and Bluetooth on gives 8|2 = 10.
     */
    private View.OnClickListener mNfcClick = new View.OnClickListener () {
        @Override
        public void onClick (View v) {
            // This listener is attached only after onStart found a wrapper, so mNfcWrapper is set
            // here.
            boolean active = mNfcWrapper.isActive();
            boolean nfc = mNfcWrapper.isEnabled();
            boolean bluetooth = NDEFCreator.createBluetoothMessage() != null;

            int _id = 0;
            _id |= NFC_INFO;
            _id |= active ? NFC_INFO_A : 0;
            _id |= bluetooth ? NFC_INFO_B : 0;
            _id |= nfc ? NFC_INFO_E : 0;

            showDialog(_id);
        }
    };
    
    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        thf = FontLoader.getTitleFont(this);
        charis = FontLoader.getInfoTextFont(this);
        
        // mNfcWrapper stays null on unsupported platforms, and every later use checks for that.
        if (NfcCreator.isSupported()) {
            mNfcWrapper = NfcCreator.createWrapper(this);
            if (mNfcWrapper != null) {
                mNfcWrapper.onCreate();
            }
        }
    }

    @Override
    protected void onDestroy () {
        super.onDestroy();
        if (mNfcWrapper != null) {
            mNfcWrapper.onDestroy();
            mNfcWrapper = null;
        }
    }

    @Override
    protected void onStart () {
        super.onStart();
        if (mNfcWrapper != null) {
            // Looked up in onStart, after the subclass has set its content view in onCreate.
            // Layouts without the icon are skipped.
            ImageView v = (ImageView) findViewById(R.id.nfc_icon);
            if (v != null) {
                v.setVisibility(
                    mNfcWrapper.hasNfc() ?
                    View.VISIBLE :
                    View.GONE);
                v.setOnClickListener(mNfcClick);
            }
        }
    }

    @Override
    protected void onPrepareDialog (int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
    }

    @Override
    protected Dialog onCreateDialog (int id) {
        final int _id = id;
        Dialog dialog = null;

        // Ids without the NFC_INFO bit belong to subclasses and fall through to super.
        if ((id & NFC_INFO) == NFC_INFO) {
            LayoutInflater inflater = (LayoutInflater)
                getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.dialog_nfc_info,
                    (ViewGroup) findViewById(R.id.dialog_layout_root));

            TextView yes = (TextView) layout.findViewById(R.id.dialog_show_tut_yes);
            yes.setTypeface(thf);
            yes.setOnClickListener(new View.OnClickListener () {
                @Override
                public void onClick (View v) {
                    // Dismisses by the same id, so the dialog stays cached for the next showDialog
                    // with that id.
                    NfcEnabledActivity.this.dismissDialog(_id);
                }
            });

            TextView title = (TextView) layout.findViewById(R.id.dialog_title);
            title.setTypeface(charis);

            boolean active = (id & NFC_INFO_A) == NFC_INFO_A;
            boolean nfc = (id & NFC_INFO_E) == NFC_INFO_E;
            boolean bt = (id & NFC_INFO_B) == NFC_INFO_B;

            // Active already means NFC is on and Bluetooth is available, so the final else covers
            // NFC on with Bluetooth off (id 8|4 = 12). Both off gives id 8.
            if (active) {
                title.setText("NFC is enabled, please hold your phones together to start a multiplayer game");
            } else {
                if (!nfc && bt) {
                    title.setText("Enable NFC in settings, to be able to start a multiplayer game using it");
                } else if (!nfc && !bt) {
                    title.setText("Enable NFC and Bluetooth in settings, to be able to start a multiplayer game using NFC");
                } else {
                    title.setText("NFC is enabled but Bluetooth is not, please enable it to be able to start a game using NFC");
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(layout);
            dialog = builder.create();

        } else {
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onStop () {
        super.onStop();
    }

    @Override
    protected void onResume () {
        super.onResume();
        // The wrapper registers its push callbacks only while this activity is in the foreground,
        // between resume and pause.
        if (mNfcWrapper != null) {
            mNfcWrapper.onResume();
        }
    }

    @Override
    protected void onPause () {
        super.onPause();
        if (mNfcWrapper != null) {
            mNfcWrapper.onPause();
        }
    }
}
