package se.evtaro.tanks.licensing;

import android.content.Context;
import android.provider.Settings;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.ProLicencePolicy;

import java.util.concurrent.atomic.AtomicBoolean;

import se.evtaro.tanks.util.Log;

/**
 * Manages licensing of the application
 */
public class LicensingManager {

    private static class Singleton {
        public static final LicensingManager INSTANCE = new LicensingManager();
    }


    private final static String PUBLIC_KEY = "YOUR_LICENSE_PUBLIC_KEY";

    // Generate 20 random bytes for use with the license checker's obfuscator.
    private final static byte[] SALT = {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    // Callback
    private Callback mListener;

    // Contains whether the user has a valid license
    // Note the two booleans are used to separate the license status from whether it has been retrieved
    private final AtomicBoolean mHasLicense = new AtomicBoolean(true);
    private final AtomicBoolean mHasData = new AtomicBoolean(false);
    private final AtomicBoolean mReturned = new AtomicBoolean(false);

    // The License Checker object
    private LicenseChecker mChecker;


    /**
     * Get an instance of the manager
     */
    public static LicensingManager getInstance()
    {
        return Singleton.INSTANCE;
    }


    /**
     * Check and see if the user has a license. The result is delivered asynchronously
     * @param ctx The current application context
     */
    public void checkLicense(Context ctx)
    {
        mHasData.set(false);
        mReturned.set(false);
        // Try to use more data here. ANDROID_ID is a single point of attack.
        if (mChecker == null)
        {
            String deviceId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);

            // Construct the LicenseChecker with a policy.
            mChecker = new LicenseChecker(ctx,
                    new ProLicencePolicy(ctx,
                            new AESObfuscator(SALT, ctx.getPackageName(), deviceId)), PUBLIC_KEY);
        }

        mChecker.checkAccess(mCallback);
    }


    /**
     * Check if a user has a license. If there is no note, assume yes
     * @return a boolean, true if user has a license
     */
    public boolean hasLicense()
    {
        return mHasLicense.get();
    }


    /**
     * Check if user has a license, and likewise has data retrieved
     * If not, assume no
     * @return a boolean, true if user has a license and the data is retrieved
     */
    public boolean hasLicenseStrict()
    {
        return mHasLicense.get() && mHasData.get();
    }


    /**
     * Check if user data is retrieved
     * @return a boolean, true if user data is retrieved
     */
    public boolean isRetrieved()
    {
        return mHasData.get();
    }


    /**
     * Set a callback to be notified when the licensing status is retrieved
     * @param listener a class implementing the Callback interface
     */
    public void setCallback(Callback listener)
    {
        mListener = listener;
        if (mReturned.get()) emit();
    }


    /**
     * Call this if you wish to destroy the manager
     */
    public void destroy()
    {
        if (mChecker!=null)
        {
            mChecker.onDestroy();
            mChecker = null;
        }
    }


    /**
     * Emit licensing status to callback
     */
    private void emit()
    {
        if (mListener!=null) mListener.onLicenseRetrieved(hasLicense());
    }


    // Callback implementation
    private LicenseCheckerCallback mCallback = new LicenseCheckerCallback()
    {
        @Override
        public void allow()
        {
            mHasLicense.set(true);
            mHasData.set(true);
            mReturned.set(true);
            emit();
            destroy();
        }

        @Override
        public void dontAllow()
        {
            mHasLicense.set(false);
            mHasData.set(true);
            mReturned.set(true);
            emit();
            destroy();
        }

        @Override
        public void applicationError(LicenseCheckerCallback.ApplicationErrorCode errorCode)
        {
            Log.d("Licensing error: " + errorCode.toString());
            mHasLicense.set(true); // assume if something went down during checking process that all is ok
            mHasData.set(false);
            mReturned.set(true);
            emit();
            destroy();
        }
    };


    // Callback class
    public interface Callback {

        /**
         * Called when the licensing status of the user is retrieved
         */
        public void onLicenseRetrieved(boolean hasLicense);
    }
}
