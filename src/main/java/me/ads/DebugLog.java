/*
 * Writes verbose log lines only when the installed build is debuggable.
 */
package me.ads;

import android.util.Log;

public class DebugLog {
    public static void verbose(String tag, String message) {
        if (App.isDebug())
            Log.v(tag, message);
    }
}
