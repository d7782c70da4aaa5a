/*
 * Lifecycle and status calls an activity uses to drive NFC pushing without touching platform NFC
 * classes.
 */
package se.evtaro.tanks.nfc;

public interface NfcWrapper {
    public boolean hasNfc ();
    public boolean isEnabled ();
    public boolean isActive ();
    public void onResume ();
    public void onPause ();
    public void onCreate ();
    public void onDestroy ();
}
