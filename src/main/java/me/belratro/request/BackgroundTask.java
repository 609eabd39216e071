package me.belratro.request;

import android.app.Activity;

import me.belratro.callback.Callback;

/**
 * A request that runs off the main thread and reports to a callback.
 */
public interface BackgroundTask<T> {
    void start(Activity activity, Callback<T> callback);
}
