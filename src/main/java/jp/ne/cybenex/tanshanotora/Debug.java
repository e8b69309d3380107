/*
 * Static helpers over android.util.Log: out writes debug-level lines and log writes info-level
 * lines, under the app tag unless one is given.
 */
package jp.ne.cybenex.tanshanotora;

import android.util.Log;

/**
 * Writes debug and log messages to android.util.Log.
 */
public class Debug {
    private static final String TAG = "tanshanotora";

    public static void out(String msg) {
        Log.d(TAG, msg);
    }

    public static void out(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void log(String msg) {
        Log.i(TAG, msg);
    }
}
