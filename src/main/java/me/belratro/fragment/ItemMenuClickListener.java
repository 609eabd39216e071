/*
 * Builds and shows the popup menu for one row of a media adapter. The entries depend on the kind
 * of source list, whether the item has a local file, and whether a running DownloadManager
 * download writes to the item's output file. The popup's choices go to a MenuItemClickListener
 * that carries the saved flag, the manager and the matched download id. The lifecycleListener
 * field is filled in later by that listener when a new download starts.
 */
package me.belratro.fragment;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;

import com.georgiy.hardon.R;

import me.belratro.activity.ActivityLifecycleListener;
import me.belratro.fragment.MediaListFragment2.MediaAdapter;
import me.belratro.fragment.ThumbnailListFragment.ThumbAdapter;
import me.belratro.ui.AllAudioList;
import me.belratro.ui.AllVideosList;
import me.belratro.ui.AudioAlbumList;
import me.belratro.ui.AudioUriPlayer;
import me.belratro.ui.SavedAudioList;
import me.belratro.ui.SavedVideoList;
import me.belratro.ui.VideoByOwnerList;
import me.belratro.ui.VideoCatalogList;
import me.belratro.ui.VideosWithMeScreen;
import me.ads.user.MediaFile;
import me.ads.user.VideoFile;

class ItemMenuClickListener implements View.OnClickListener {
    final MediaAdapter adapter;
    final int position;
    /**
     * Set by MenuItemClickListener.enqueueDownload for a new download; DownloadCompleteReceiver
     * later removes it from the activity.
     */
    ActivityLifecycleListener lifecycleListener;

    ItemMenuClickListener(MediaAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @SuppressLint({"ViewHolder"})
    public void onClick(View v) {
        PopupMenu popup = new PopupMenu(adapter.fragment.activity, v);
        Menu menu = popup.getMenu();

        MediaFile item = adapter.getItemAt(position);
        // Sources of these two types never get the download or add entries.
        boolean isDownload = (adapter.source instanceof AudioUriPlayer) || (adapter.source instanceof VideoCatalogList);
        boolean saved = false;
        // saved marks the user's own lists: video lists for the thumbnail adapter, audio lists
        // otherwise. It hides add and lets delete appear even when there is no local file.
        if (adapter instanceof ThumbAdapter) {
            if ((adapter.source instanceof AllVideosList)
                    || (adapter.source instanceof VideoByOwnerList)
                    || (adapter.source instanceof SavedVideoList)
                    || (adapter.source instanceof VideosWithMeScreen)) {
                saved = true;
            }
        } else {
            if ((adapter.source instanceof AllAudioList)
                    || (adapter.source instanceof AudioAlbumList)
                    || (adapter.source instanceof SavedAudioList)) {
                saved = true;
            }
        }
        DownloadManager manager = (DownloadManager) adapter.fragment.activity.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        // Only running downloads are checked. A match compares each download's local URI with the
        // file URI of the item's output file, and its id is kept for cancelling; it stays 0 when
        // nothing matches.
        query.setFilterByStatus(DownloadManager.STATUS_RUNNING);
        Cursor c = manager.query(query);
        boolean hasPending = false;
        long downloadId = 0;
        while (c.moveToNext()) {
            String url = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
            if (Uri.fromFile(item.buildOutputFile()).toString().equals(url)) {
                downloadId = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
                hasPending = true;
                break;
            }
        }
        c.close();
        // For other adapters the check short-circuits before the VideoFile cast. For the thumbnail
        // adapter, download appears only when isVkSource() returns true.
        if (!(adapter instanceof ThumbAdapter) || ((VideoFile) item).isVkSource()) {
            if (!isDownload) {
                menu.add(R.string.download);
            }
        }
        if (!saved) {
            if (!isDownload) {
                menu.add(R.string.add);
            }
        }
        // A running download offers cancel instead of delete, so both never appear together.
        if (hasPending) {
            menu.add(R.string.cancel_download);
        } else if (saved || item.hasFile()) {
            menu.add(R.string.delete);
        }
        popup.show();
        // The listener is attached after show(); it gets the state computed above rather than
        // reading it again.
        popup.setOnMenuItemClickListener(new MenuItemClickListener(this, item, saved, manager, downloadId));
    }
}
