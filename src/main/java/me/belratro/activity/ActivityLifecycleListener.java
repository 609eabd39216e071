package me.belratro.activity;

/**
 * Told of an activity's lifecycle; subclasses override the events they act on.
 */
public abstract class ActivityLifecycleListener {

    public void onActivityStart() {
    }

    public void onActivityResume() {
        onResume();
    }

    public void onActivityPause() {
        onPause();
    }

    public void onActivityStop() {
    }

    public void onActivityDestroy() {
        onDestroy();
    }

    protected void onResume() {
    }

    protected void onPause() {
    }

    protected void onDestroy() {
    }
}
