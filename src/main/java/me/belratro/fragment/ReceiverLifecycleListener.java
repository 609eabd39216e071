/*
 * Unregisters a download-complete receiver when the activity it was registered with is destroyed,
 * so a receiver whose download has not finished does not outlive that activity.
 */
package me.belratro.fragment;

import android.content.BroadcastReceiver;

import me.belratro.activity.ActivityLifecycleListener;
import me.belratro.activity.CallbackActivity;

class ReceiverLifecycleListener extends ActivityLifecycleListener {
    final MenuItemClickListener listener;
    final CallbackActivity activity;
    final BroadcastReceiver receiver;

    ReceiverLifecycleListener(MenuItemClickListener listener, CallbackActivity activity, BroadcastReceiver receiver) {
        this.listener = listener;
        this.activity = activity;
        this.receiver = receiver;
    }

    @Override
    protected void onDestroy() {
        activity.unregisterReceiver(receiver);
    }
}
