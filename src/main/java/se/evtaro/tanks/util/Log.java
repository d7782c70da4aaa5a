/*
 * Wraps the Android logger under one default tag: debug, info and verbose messages are written
 * only when LocalConfig.debug is set, while errors and warnings are always written.
 */
package se.evtaro.tanks.util;

import se.evtaro.tanks.config.LocalConfig;

public class Log {

    private static final String TAG = "Protanks";

    public static void d(String message) {
        if( LocalConfig.debug ) {
            android.util.Log.d(TAG, message);
        }
    }

    /**
     * Overloads taking a tag log under that tag instead of the default, still only when the debug
     * flag is set.
     */
    public static void d(String tag, String msg) {
        if( LocalConfig.debug ) {
            android.util.Log.d(tag, msg);
        }
    }

    public static void d(String tag, String msg, Throwable tr) {
        if( LocalConfig.debug ) {
            android.util.Log.d(tag, msg, tr);
        }
    }

    public static void i(String message) {
        if( LocalConfig.debug ) {
            android.util.Log.i(TAG, message);
        }
    }

    public static void v(String message) {
        if( LocalConfig.debug ) {
            android.util.Log.v(TAG, message);
        }
    }

    public static void e(String message) {
        android.util.Log.e(TAG, message);
    }

    public static void e(String msg, Throwable tr) {
        android.util.Log.e(TAG, msg, tr);
    }

    public static void w(String msg) {
        android.util.Log.w(TAG, msg);
    }

    public static void w(String msg, Throwable tr) {
        android.util.Log.w(TAG, msg, tr);
    }

}
