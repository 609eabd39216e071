/*
 * Logs under one tag: throwables as warnings with their stack, anything else as debug text.
 */
package me.ads;

import android.util.Log;

public class Logger {
    private static final String TAG = "hardon";

    public static void log(Object message) {
        if (message instanceof Throwable)
            Log.w(TAG, (Throwable) message);
        else
            Log.d(TAG, String.valueOf(message));
    }
}
