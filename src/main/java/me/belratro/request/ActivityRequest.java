/*
 * Base for requests started from an Activity. start records the activity and an optional callback,
 * then runs the task. onResult passes the result to the callback. onError turns a host mismatch
 * into a dialog that offers to open the site, and marks any other error in failed. The activity
 * must be set through start before either handler runs, because both read it.
 */
package me.belratro.request;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.georgiy.hardon.R;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import me.ads.task.ActivityTask;
import me.ads.user.MediaFile;
import me.belratro.callback.Callback;
import me.belratro.callback.ProgressCallback;
import me.belratro.callback.ReferenceCounter;

public abstract class ActivityRequest<T> extends BaseRequest<T> implements BackgroundTask<T> {
    /**
     * Set by onError for any error other than a host mismatch, so a mismatch leaves it false.
     */
    boolean failed;
    ActivityTask<T>.Loader loader;
    Callback<T> callback;

    /**
     * Keeps the song's file only if its name appears in the listing of the song's directory, and
     * otherwise sets it to null. For example, a.mp3 stays while the directory still lists a.mp3,
     * and becomes null once it is gone.
     */
    void resolveFile(MediaFile song) {
        List<String> list = Arrays.asList(song.getDirectory().list());
        File file = song.getFile();
        String filename = file.getName();
        if (list.contains(filename))
            song.setFile(file);
        else song.setFile(null);
    }

    public void start(Activity activity) {
        start(activity, (Callback<T>) null);
    }

    /**
     * A null callback is allowed, and onResult then drops the result. A ProgressCallback is also
     * stored as the progress counter, so the cast relies on it being a ReferenceCounter too.
     */
    public void start(Activity activity, Callback<T> callback) {
        this.activity = activity;
        if (callback instanceof ProgressCallback)
            progress = (ReferenceCounter) callback;
        this.callback = callback;
        // The activity and callback are assigned before runTask because the result and error
        // handlers read them.
        runTask();
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onResult(Object result) {
        if (callback != null)
            callback.onResult((T) result);
    }

    @Override
    protected void onError(Exception e) {
        if (e instanceof BaseRequest.HostMismatchException) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.vk_blocked);
            builder.setMessage(R.string.check_vk);
            builder.setPositiveButton(R.string.open_vk, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // SITE_URL is opened in whatever app handles ACTION_VIEW, started from the
                    // stored activity.
                    Uri uri = Uri.parse(SITE_URL);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    activity.startActivity(intent);

                }
            });
            builder.show();
        } else {
            failed = true;
        }
    }
}
