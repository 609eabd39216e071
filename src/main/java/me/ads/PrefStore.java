package me.ads;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored values: the kept account and its API token.
 */
public class PrefStore {
    private static SharedPreferences preferences() {
        return App.getContext().getSharedPreferences("store", Context.MODE_PRIVATE);
    }

    public static String get(String key) {
        return preferences().getString(key, null);
    }

    public static void put(String key, String value) {
        preferences().edit().putString(key, value).apply();
    }
}
