/*
 * Carries out the choice from a row's popup menu, matching the chosen entry by its title text
 * against the string resources used to build the menu. Download may ask whether to start a new
 * file or resume; video downloads first fetch the video data and go on only if a URI came back.
 * Add and remove-from-list go through activity requests with toast feedback. Delete picks a dialog
 * by whether the item sits in a saved list and has a local file, and cancel removes the running
 * download. A new download registers DownloadCompleteReceiver and a ReceiverLifecycleListener on
 * the activity.
 */
package me.belratro.fragment;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.view.MenuItem;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.georgiy.hardon.R;

import me.belratro.activity.CallbackActivity;
import me.belratro.callback.ActionCallbackAdapter;
import me.belratro.callback.Callback;
import me.ads.info.AudioAddRequest;
import me.ads.info.AudioDeleteRequest;
import me.ads.info.VideoAddRequest;
import me.ads.info.VideoDeleteRequest;
import me.belratro.request.ActivityRequest;
import me.belratro.request.DownloadTask;
import me.belratro.request.VideoRequest;
import me.ads.task.VoidTask;
import me.belratro.ui.AudioUriPlayer;
import me.belratro.ui.SavedAudioList;
import me.belratro.ui.SavedVideoList;
import me.belratro.ui.VideoCatalogList;
import me.ads.user.AudioFile;
import me.ads.user.MediaFile;
import me.ads.user.VideoFile;

class MenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
    /**
     * True when the source is one of the user's own lists, as decided by ItemMenuClickListener.
     */
    final boolean inSaved;
    final MediaFile file;
    final ItemMenuClickListener owner;

    MenuItemClickListener(ItemMenuClickListener owner, MediaFile file, boolean saved, DownloadManager manager, long downloadId) {
        this.owner = owner;
        this.file = file;
        this.inSaved = saved;
        this.manager = manager;
        this.downloadId = downloadId;
    }

    final DownloadManager manager;
    /**
     * Id of the running download for this item, or 0 when none matched; only cancel uses it.
     */
    final long downloadId;

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        CharSequence title = item.getTitle();
        // Titles are compared as text, so entries must be built from exactly these string
        // resources.
        if (title.equals(owner.adapter.fragment.getString(R.string.download))) {
            owner.adapter.source.saveItems();
            if (file.hasFile()) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(owner.adapter.fragment.activity);
                dialog.setMessage(owner.adapter.fragment.getString(R.string.file) + " \"" + file.getFile().getName() + "\" " + owner.adapter.fragment.getString(R.string.already_exists));
                dialog.setMessage(owner.adapter.fragment.getString(R.string.file) + " \"" + file.getTitle() + "\" " + owner.adapter.fragment.getString(R.string.already_exists));
                // New file starts with resume false and Resume passes true; cancel just closes the
                // dialog.
                dialog.setPositiveButton(R.string.new_file, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startDownload(false);
                    }
                });
                dialog.setNeutralButton(R.string.resume, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startDownload(true);
                    }
                });
                dialog.setNegativeButton(android.R.string.cancel, null);
                dialog.show();
            } else {
                startDownload(false);
            }
        } else if (title.equals(owner.adapter.fragment.getString(R.string.add))) {
            ActionCallbackAdapter callback = new ActionCallbackAdapter() {
                @Override
                public void onDone() {
                    Toast.makeText(owner.adapter.fragment.activity, owner.adapter.isVideo() ? R.string.video_added : R.string.audio_added, Toast.LENGTH_SHORT).show();
                }
            };
            // The request type and the cast both follow isVideo, so the item must match the
            // adapter's media kind.
            ActivityRequest request = owner.adapter.isVideo() ? new VideoAddRequest((VideoFile) file) : new AudioAddRequest((AudioFile) file);
            request.start(owner.adapter.fragment.activity, callback);
        } else if (title.equals(owner.adapter.fragment.getString(R.string.delete))) {
            // Three cases. Saved without a file asks to remove the item from the list. Not saved
            // with a file asks to delete the file. Saved with a file offers a choice: item 0
            // removes from the list and item 1 deletes the file. The fourth case never has delete
            // in the menu.
            if (inSaved && !file.hasFile()) {
                new AlertDialog.Builder(owner.adapter.fragment.activity)
                        .setMessage(owner.adapter.isVideo() ? R.string.confirm_video_remove : R.string.confirm_music_remove)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                removeFromList();
                            }
                        })
                        .setNegativeButton(android.R.string.no, null)
                        .show();
            } else if (!inSaved && file.hasFile()) {
                new AlertDialog.Builder(owner.adapter.fragment.activity)
                        .setMessage(owner.adapter.fragment.getString(R.string.delete) + " " + file.getTitle() + "?")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deleteFileAsync();
                            }
                        })
                        .setNegativeButton(android.R.string.no, null)
                        .show();
            } else if (inSaved && file.hasFile()) {
                new AlertDialog.Builder(owner.adapter.fragment.activity)
                        .setItems(owner.adapter.isVideo() ? R.array.delete_video : R.array.delete_music, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        removeFromList();
                                        break;
                                    case 1:
                                        deleteFileAsync();
                                        break;
                                }
                            }
                        })
                        .show();
            }
        } else if (title.equals(owner.adapter.fragment.getString(R.string.cancel_download))) {
            // After cancelling, a DeleteFileTask with an empty runTask runs, so only
            // finishDelete's list update and save happen.
            manager.remove(downloadId);
            new DeleteFileTask() {
                @Override
                protected void runTask() {
                }
            }.execute();
        }
        return true;
    }

    /**
     * A video first needs a VideoRequest to fetch its data. The cast holds because a video adapter
     * is a ThumbAdapter, which is inner to ThumbnailListFragment.
     */
    final void startDownload(final boolean resume) {
        if (owner.adapter.isVideo()) {
            ActivityRequest request = new VideoRequest((VideoFile) file);
            request.start(owner.adapter.fragment.activity, ((ThumbnailListFragment) owner.adapter.fragment).new LoadingTask() {
                @Override
                public void onResult(VideoFile file) {
                    // Without a URI string, an error dialog is shown and nothing is queued.
                    if (file.hasUriString()) {
                        enqueueDownload(resume);
                    } else {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(owner.adapter.fragment.activity);
                        dialog.setMessage(R.string.unable_to_download);
                        dialog.setPositiveButton(android.R.string.ok, null);
                        dialog.show();
                    }
                }
            });
        } else {
            enqueueDownload(resume);
        }
    }

    /**
     * resume is passed through from startDownload. saveItems runs once the task
     * reports its result; a new download then goes on in DownloadManager, and its completion
     * saves the list again.
     */
    final void enqueueDownload(final boolean resume) {
        final DownloadTask downloadRequest = new DownloadTask(file, resume);
        downloadRequest.start(owner.adapter.fragment.activity, new Callback<Void>() {
            @Override
            public void onResult(Void result) {
                owner.adapter.source.saveItems();
                // Only a new download registers a receiver; a resumed download registers none.
                if (!resume) {
                    CallbackActivity activity = (CallbackActivity) owner.adapter.fragment.activity;
                    // The id is read inside the callback, after the task has reported its result.
                    BroadcastReceiver receiver = new DownloadCompleteReceiver(MenuItemClickListener.this, downloadRequest.getDownloadId(), activity);
                    activity.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                    // Kept on the owner so DownloadCompleteReceiver can later remove it with
                    // activity.removeListener.
                    owner.lifecycleListener = new ReceiverLifecycleListener(MenuItemClickListener.this, activity, receiver);
                    activity.setLifecycleListener(owner.lifecycleListener);
                }
            }
        });
    }

    final void deleteFileAsync() {
        new DeleteFileTask().execute();
    }

    final void removeFromList() {
        ActionCallbackAdapter callback = new ActionCallbackAdapter() {
            @Override
            public void onDone() {
                owner.adapter.source.removeItem(file);
                Toast.makeText(owner.adapter.fragment.activity, owner.adapter.isVideo() ? R.string.video_removed : R.string.audio_removed, Toast.LENGTH_SHORT).show();
            }
        };
        ActivityRequest request = owner.adapter.isVideo() ? new VideoDeleteRequest((VideoFile) file) : new AudioDeleteRequest((AudioFile) file);
        request.start(owner.adapter.fragment.activity, callback);
    }

    class DeleteFileTask extends VoidTask {
        @Override
        protected void runTask() {
            // The result of delete() is not checked; finishDelete runs either way.
            file.getFile().delete();
        }

        @Override
        protected void onPostExecute(Void result) {
            finishDelete(result);
        }

        protected void finishDelete(Void result) {
            // For these source types the item also leaves the list once its file is gone; other
            // lists keep it. saveItems runs in every case.
            Class[] classes = {SavedAudioList.class, SavedVideoList.class, AudioUriPlayer.class, VideoCatalogList.class};
            boolean found = false;
            for (Class clazz : classes) {
                if (clazz.isInstance(owner.adapter.source)) {
                    found = true;
                    break;
                }
            }
            if (found) {
                owner.adapter.source.removeItem(file);
            }
            owner.adapter.source.saveItems();
        }
    }
}
