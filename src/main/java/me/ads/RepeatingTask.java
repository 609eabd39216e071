package me.ads;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its Runnable on the main thread every given number of seconds, between start and stop.
 */
public class RepeatingTask implements Runnable {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final long periodMillis;

    public RepeatingTask(Runnable task, int periodSeconds) {
        this.task = task;
        this.periodMillis = periodSeconds * 1000L;
    }

    public void start() {
        stop();
        handler.post(this);
    }

    public void stop() {
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        task.run();
        handler.postDelayed(this, periodMillis);
    }
}
