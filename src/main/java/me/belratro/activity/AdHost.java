package me.belratro.activity;

/**
 * An activity that hands its lifecycle to a listener, such as the ad banner.
 */
public interface AdHost {
    void setLifecycleListener(ActivityLifecycleListener listener);
}
