/*
 * Handles DownloadManager completion broadcasts for the one download it was built for. When that
 * download finishes, it saves the list's items, unregisters itself from the fragment's context and
 * removes the lifecycle listener that the item menu registered on the activity.
 */
package me.belratro.fragment;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import me.belratro.activity.CallbackActivity;

class DownloadCompleteReceiver extends BroadcastReceiver {
    final MenuItemClickListener listener;
    final long downloadId;
    final CallbackActivity activity;

    DownloadCompleteReceiver(MenuItemClickListener listener, long downloadId, CallbackActivity activity) {
        this.listener = listener;
        this.downloadId = downloadId;
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (intent.getAction()) {
            case DownloadManager.ACTION_DOWNLOAD_COMPLETE:
                // A broadcast without the id extra reads as 0.
                long thisDownload = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                // Broadcasts for other downloads are ignored, so the receiver stays registered
                // until its own download reports completion.
                if (thisDownload == downloadId) {
                    listener.owner.adapter.source.saveItems();
                    listener.owner.adapter.fragment.getContext().unregisterReceiver(this);
                    activity.removeListener(listener.owner.lifecycleListener);
                }
                break;
        }
    }
}
