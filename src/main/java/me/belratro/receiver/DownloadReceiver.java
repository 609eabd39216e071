/*
 * Handles DownloadManager broadcasts. When a download completes, it looks up that download and, if
 * it succeeded, shows a completion notification through DownloadTask. When a download notification
 * is clicked, it counts the clicked downloads stored in or outside the music folder and opens
 * MainActivity on the music or video tab. The cursor field is shared state: queryById sets it,
 * every helper reads it, and onReceive closes it at the end.
 */
package me.belratro.receiver;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import java.io.File;

import me.ads.App;
import me.ads.Logger;
import me.belratro.activity.MainActivity;
import me.belratro.activity.Preferences;
import me.belratro.request.DownloadTask;
import me.ads.user.AudioFile;
import me.ads.user.VideoFile;

public class DownloadReceiver extends BroadcastReceiver {
    final DownloadManager downloadManager = (DownloadManager) App.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
    Cursor cursor;

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (intent.getAction()) {
            case DownloadManager.ACTION_DOWNLOAD_COMPLETE: {
                // A missing extra yields id 0. This call replaces the cursor field that every
                // helper below reads, so it must come first.
                queryById(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0));

                if (cursor.getCount() == 0) {
                    // No results :-/
                    break;
                }

                // Filtering by a single id returns at most one row; this moves onto it before any
                // column is read.
                cursor.moveToNext();
                switch (cursor.getInt(columnIndex(DownloadManager.COLUMN_STATUS))) {
                    case DownloadManager.STATUS_SUCCESSFUL: {
						// A path containing the music folder path is treated as audio; any other
						// path is treated as video. Where the path is unknown, nothing is shown.
						if (getLocalFilename() == null)
							break;
						File file = new File(getLocalFilename());

						new DownloadTask(
							isInMusicDir() ? new AudioFile(file) : new VideoFile(file),
							null
						).showCompletedNotification();
                        break;
                    }
                    case DownloadManager.STATUS_FAILED: {
                        Logger.log("*************");
                        Logger.log("STATUS_FAILED");
                        break;
                    }
                }
                break;
            }

            case DownloadManager.ACTION_NOTIFICATION_CLICKED: {
                queryById(intent.getLongArrayExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS));
                int audioHits = 0, videoHits = 0;
                while (cursor.moveToNext()) {
                    Boolean isInMusicDir = isInMusicDir();
                    if (isInMusicDir == null) {
                        //We don't know where it downloaded (that means strange OS).
                        continue;
                    }
                    if (isInMusicDir) {
                        audioHits++;
                    } else {
                        videoHits++;
                    }
                }

                // Ties favour the music tab. With one audio and one video hit, or when every path
                // was unknown and both counts stay 0, audio is selected.
                boolean isAudioSelected = audioHits >= videoHits;
                Intent i = new Intent(context, MainActivity.class);
                i.setAction(Intent.ACTION_VIEW);
                i.putExtra("selected_tab", isAudioSelected ? MainActivity.MUSIC_POSITION : MainActivity.VIDEO_POSITION);
                // Starting an activity from a receiver's context requires the new-task flag.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
                break;
            }
        }
        cursor.close();
    }

    private String getLocalFilename() {
        return cursor.getString(columnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
    }

    /**
     * Returns -1 when the cursor has no such column.
     */
    int columnIndex(String col) {
        return cursor.getColumnIndex(col);
    }

    /**
     * @return null - we can't determine place
     */
    private Boolean isInMusicDir() {
        // A plain substring test on the whole path: with the music folder at /sdcard/Music, a
        // download at /sdcard/Music/a.mp3 counts as audio.
        return getLocalFilename() == null ? null : getLocalFilename().contains(Preferences.getMusicFolder().getPath());
    }

    /**
     * Varargs lets the single completed id and the clicked-id array share one query.
     */
    private void queryById(long... ids) {
        cursor = downloadManager.query(new DownloadManager.Query().setFilterById(ids));
    }
}
