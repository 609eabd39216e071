/*
 * Fragment activity that passes its start, resume, pause, stop and destroy callbacks to every
 * registered lifecycle listener, in registration order, before the framework's own handling runs.
 */
package me.belratro.activity;

import android.support.v4.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

public class CallbackActivity extends FragmentActivity implements AdHost {
    /**
     * Duplicates are allowed: a listener added twice is notified twice, and removeListener drops
     * one occurrence.
     */
    private List<ActivityLifecycleListener> listeners = new ArrayList<ActivityLifecycleListener>();

    @Override
    public void setLifecycleListener(ActivityLifecycleListener listener) {
        listeners.add(listener);
    }

    @Override
    protected void onStart() {
        // Listeners must not add or remove listeners from inside these callbacks, because changing
        // the ArrayList during the for-each loop throws ConcurrentModificationException.
        for (ActivityLifecycleListener listener : listeners) {
            listener.onActivityStart();
        }

        super.onStart();
    }

    @Override
    protected void onResume() {
        for (ActivityLifecycleListener listener : listeners) {
            listener.onActivityResume();
        }

        super.onResume();
    }

    @Override
    protected void onPause() {
        for (ActivityLifecycleListener listener : listeners) {
            listener.onActivityPause();
        }

        super.onPause();
    }

    @Override
    protected void onStop() {
        for (ActivityLifecycleListener listener : listeners) {
            listener.onActivityStop();
        }

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        for (ActivityLifecycleListener listener : listeners) {
            listener.onActivityDestroy();
        }

        super.onDestroy();
    }

    public void removeListener(ActivityLifecycleListener listener) {
        listeners.remove(listener);
    }
}
