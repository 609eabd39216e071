/*
 * run chooses the path. Without resume, or when the output file is missing, it runs the request
 * directly, and performRequest hands a fresh download to DownloadManager. Otherwise it binds
 * DownloadService, registers itself, and only then runs the request, so performRequest does a
 * ranged HTTP download into the existing file. The copy loop stops on the paused flag or on the
 * service's stale check, and onResult then shows either a paused notification with a resume action
 * or a completed one. Every notification uses the item's id, so each replaces the one before.
 */
package me.belratro.request;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.georgiy.hardon.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import me.ads.user.AudioFile;
import me.ads.user.MediaFile;
import me.belratro.activity.MainActivity;
import me.belratro.callback.Callback;
import me.belratro.service.BoundService;
import me.belratro.service.DownloadService;

import org.json.JSONException;

/**
 * Downloads an item into its output file. A new download goes to the system DownloadManager; a
 * resumed one, into a file that is partly there, is this task's own ranged download, registered
 * with DownloadService and shown in a progress notification that can pause it.
 */
public class DownloadTask extends ActivityRequest<Void> {
    private final MediaFile entity;
    private final boolean resume;
    /**
     * Total bytes of the whole file. It stays zero until the second constructor gives it or the
     * first answer in download sets it.
     */
    private long fullFileSize;
    private long id;
    /**
     * The last percent put on screen; it starts at -1 so the first progress call always shows.
     */
    private int shownPercent = -1;
    /**
     * volatile so a pause set from another thread is seen by the copy loop on the download thread.
     */
    private volatile boolean paused;
    /**
     * Null unless run bound the service; performRequest uses that null to pick the DownloadManager
     * path.
     */
    private DownloadService service;

    public DownloadTask(MediaFile entity, Boolean resume) {
        this.entity = entity;
        // A null resume counts as false.
        this.resume = Boolean.TRUE.equals(resume);
    }

    public DownloadTask(MediaFile entity, long fullFileSize) {
        this(entity, true);
        // With the total given, progress percentages stay measured against the whole file and not
        // just the remaining part.
        this.fullFileSize = fullFileSize;
    }

    public MediaFile getEntity() {
        return entity;
    }

    /**
     * The download's id: DownloadManager's for a new download, the item's for a resumed one.
     */
    public long getDownloadId() {
        return id;
    }

    public void pause() {
        paused = true;
    }

    @Override
    public void run() {
        // With no partial file there is nothing to resume, so a fresh DownloadManager download is
        // made.
        if (!resume || !entity.buildOutputFile().exists()) {
            super.run();
            return;
        }
        // For a resumed download the item's id doubles as the PendingIntent request code and the
        // pause intent's task_id.
        id = entity.getId();
        BoundService.connect(context, DownloadService.class, new Callback<BoundService>() {
            @Override
            public void onResult(BoundService bound) {
                service = (DownloadService) bound;
                service.addDownload(DownloadTask.this);
                // The request starts only after binding, so service is set before performRequest
                // checks it.
                DownloadTask.super.run();
            }
        });
    }

    @Override
    protected void performRequest() throws IOException, JSONException {
        // A track's address expires, so it is renewed first.
        if (entity instanceof AudioFile)
            new AudioByIdRequest((AudioFile) entity).performRequest();
        File output = entity.buildOutputFile();
        if (service == null) {
            // Any leftover file is removed before DownloadManager writes to the same path.
            output.delete();
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(entity.getUriString()))
                    .setDestinationUri(Uri.fromFile(output))
                    .setTitle(entity.getTitle())
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // The id DownloadManager returns is what getDownloadId reports.
            id = ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
        } else {
            download(output);
        }
        entity.setFile(output);
    }

    /**
     * Asks for the part that the file lacks; a server that sends the whole file again has it
     * written from the start.
     */
    private void download(File output) throws IOException {
        long done = output.length();
        HttpURLConnection connection = openConnection(entity.getUriString());
        // Asks from the first missing byte: a file holding 1000 bytes sends bytes=1000-.
        connection.setRequestProperty("Range", "bytes=" + done + "-");
        try {
            int code = connection.getResponseCode();
            // 416 means the range starts at or past the end, so nothing is written.
            if (code == 416)
                return;
            // Any other answer than 206 carries the whole file, so writing restarts at zero and
            // the stream below truncates instead of appending.
            if (code != HttpURLConnection.HTTP_PARTIAL)
                done = 0;
            if (fullFileSize == 0)
                fullFileSize = done + connection.getContentLengthLong();
            try (InputStream input = connection.getInputStream();
                 OutputStream out = new FileOutputStream(output, done > 0)) {
                byte[] buffer = new byte[8192];
                // Pause and staleness are checked before every read, so the loop stops within one
                // 8192-byte buffer.
                for (int n; !paused && !service.isStale(this) && (n = input.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    showProgress(done);
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    @Override
    protected void onResult(Object result) {
        // A task the service reports stale leaves the notifications alone, and a DownloadManager
        // download has no service and skips this too.
        if (service != null && !service.isStale(this)) {
            if (paused) {
                showPaused();
            } else {
                // Only a finished download is taken out of the service's list here.
                service.removeDownload(this);
                showCompletedNotification();
            }
        }
        super.onResult(result);
    }

    private NotificationCompat.Builder notification() {
        return new NotificationCompat.Builder(context)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentText(entity.getTitle());
    }

    /**
     * The item's id, cut to int, is the notification id, so progress, paused and completed
     * notifications replace one another.
     */
    private void show(Notification notification) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .notify((int) entity.getId(), notification);
    }

    private PendingIntent serviceIntent(Intent intent) {
        // FLAG_UPDATE_CURRENT refreshes the extras of an earlier PendingIntent with the same
        // request code.
        return PendingIntent.getService(context, (int) id, intent.setClass(context, DownloadService.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void showProgress(long done) {
        // 2500 of 5000 bytes gives 50. The notification is rebuilt only when this whole percent
        // changes, not on every buffer.
        int percent = (int) (done * 100 / fullFileSize);
        if (percent == shownPercent)
            return;
        shownPercent = percent;
        Intent pause = new Intent(DownloadService.PAUSE_DOWNLOAD).putExtra("task_id", id);
        show(notification()
                .setContentTitle(context.getString(R.string.downloading))
                .setProgress(100, percent, false)
                .setOngoing(true)
                .addAction(android.R.drawable.ic_media_pause, context.getString(R.string.pause), serviceIntent(pause))
                .build());
    }

    private void showPaused() {
        // The resume action carries the item and its known total.
        Intent resume = new Intent(DownloadService.RESUME_DOWNLOAD)
                .putExtra("entity", entity)
                .putExtra("full_file_size", fullFileSize);
        show(notification()
                .setContentTitle(context.getString(R.string.paused))
                .addAction(android.R.drawable.ic_media_play, context.getString(R.string.resume), serviceIntent(resume))
                .build());
    }

    /**
     * Its click opens the main screen on the tab of the item's kind.
     */
    public void showCompletedNotification() {
        // selected_tab is MUSIC_POSITION for audio and VIDEO_POSITION for any other item.
        Intent intent = new Intent(context, MainActivity.class)
                .putExtra("selected_tab", entity instanceof AudioFile ? MainActivity.MUSIC_POSITION : MainActivity.VIDEO_POSITION)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // It shares the item's notification id, so it takes the place of the progress
        // notification, and auto-cancel removes it on click.
        show(notification()
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(context.getString(R.string.download_complete))
                .setContentIntent(PendingIntent.getActivity(context, (int) entity.getId(), intent, PendingIntent.FLAG_UPDATE_CURRENT))
                .setAutoCancel(true)
                .build());
    }
}
