package me.ads;

import android.content.Context;
import android.os.PowerManager;

/**
 * A partial wake lock held between acquire and release; repeated calls do not stack.
 */
public class LockManager {
    private PowerManager.WakeLock lock;

    public void acquire() {
        if (lock == null) {
            PowerManager powerManager = (PowerManager) App.getContext().getSystemService(Context.POWER_SERVICE);
            lock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, App.getPackage());
            lock.setReferenceCounted(false);
        }
        lock.acquire();
    }

    public void release() {
        if (lock != null && lock.isHeld())
            lock.release();
    }
}
