/*
 * Writes debug lines under one fixed tag; null is logged as "null".
 */
package io.tm.k.stream.common;

import android.util.Log;

public class LogUtil {
    public static boolean DEBUG_MODE = false;

    private static final String TAG = "KStream";

    public static void log(String message) {
        Log.d(TAG, String.valueOf(message));
    }
}
