/*
 * Builds the NDEF messages pushed over NFC, each holding one MIME-media record whose type starts
 * with the app's own MIME prefix. The Bluetooth message carries the local adapter's address as its
 * payload. The Wi-Fi Direct builder returns null, so the Bluetooth message is the one actually
 * sent.
 */
package se.evtaro.tanks.nfc;

import android.bluetooth.BluetoothAdapter;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import java.nio.charset.Charset;

public class NDEFCreator {

    private static final String mimeType = "application/se.evtaro.tanks.nfc";
    /**
     * The MIME type is encoded as US-ASCII bytes, and the record gets an empty id.
     */
    public static NdefRecord createMimeRecord (String mimeType, byte[] payload) {
        byte[] mimeBytes = mimeType.getBytes(Charset.forName("US-ASCII"));
        NdefRecord mimeRecord = new NdefRecord(
                                        NdefRecord.TNF_MIME_MEDIA,
                                        mimeBytes, 
                                        new byte[0],
                                        payload);
        return mimeRecord;
    }

    public static NdefMessage createWifiDirectMessage () {
        return null;
    }

    public static NdefMessage createBluetoothMessage () {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Returns null if the device has no Bluetooth adapter or it is switched off, and callers
        // treat null as Bluetooth being unavailable.
        if (adapter == null || !adapter.isEnabled()) return null;

        String mac = adapter.getAddress();
        if (mac == null) return null;
        
        // The payload is the address string's bytes in the platform default charset, under the
        // type with the .bt suffix.
        return new NdefMessage(new NdefRecord[] {
            NDEFCreator.createMimeRecord(
                mimeType + ".bt",
                mac.getBytes())});
    }

    /**
     * Wraps a fixed text under the .wifi_direct type suffix.
     */
    public static NdefMessage createTestMessage () {
        String test = "This is a test!";
        NdefMessage msg = new NdefMessage(new NdefRecord[] {
            NDEFCreator.createMimeRecord(
                mimeType + ".wifi_direct",
                test.getBytes())});
        return msg;
    }
}
