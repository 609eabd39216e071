/*
 * Runs media downloads and keeps a queue of their entities, saved with Java serialization. A null
 * intent, which is how the system restarts a sticky service, reloads the queue and reruns each
 * entity. Intents with the resume or pause action start a task or pause one found by id.
 * addDownload and removeDownload keep the id-to-task map and the queue in step, and save the queue
 * after each change. The lock is held from onCreate to onDestroy.
 */
package me.belratro.service;

import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.ads.App;
import me.ads.LockManager;
import me.ads.Logger;
import me.belratro.request.DownloadTask;
import me.ads.task.VoidTask;
import me.ads.user.MediaFile;

/**
 * Pending entities are serialized to the private file DOWNLOADS so they survive a restart. Active
 * tasks are keyed by the value getDownloadId returns.
 */
public class DownloadService extends BoundService {
	public static final String RESUME_DOWNLOAD = App.getPackage() + ".RESUME_DOWNLOAD";
	public static final String PAUSE_DOWNLOAD = App.getPackage() + ".PAUSE_DOWNLOAD";
	public static final String DOWNLOADS = "downloads";

	private LockManager resourceLock = new LockManager();
	private List<MediaFile> pendingEntities = new ArrayList<MediaFile>();

	@Override
	public void onCreate() {
		Logger.log("DownloadService created");
		resourceLock.acquire();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logger.log("DownloadService start: " + intent);

		if (intent == null) {
			// If the file is missing or unreadable, the error is only printed and the queue keeps
			// its current contents, which are empty in a fresh instance.
			try (ObjectInputStream in = new ObjectInputStream(openFileInput(DOWNLOADS))) {
				pendingEntities = (List<MediaFile>) in.readObject();
			} catch (IOException | ClassNotFoundException e) {
				e.printStackTrace();
			}

			// Each entity is taken off the head of the queue before its task runs.
			while (!pendingEntities.isEmpty()) {
				DownloadTask task = new DownloadTask(
					pendingEntities.remove(0), true);
				task.run();
			}

			saveQueue();
		} else {
			Bundle args = intent.getExtras();
			String action = intent.getAction();

			if (action != null)
				if (action.equals(RESUME_DOWNLOAD)) {
					MediaFile entity = (MediaFile) args.getSerializable("entity");
					DownloadTask task = new DownloadTask(entity, args.getLong("full_file_size"));
					task.run();
				} else if (action.equals(PAUSE_DOWNLOAD)) {
					// The key must be the getDownloadId value that addDownload stored; a task that has
					// finished, or that an earlier process ran, is no longer there.
					DownloadTask task = activeDownloads.get(args.getLong("task_id"));
					if (task != null)
						task.pause();
				}
		}

		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		Logger.log("DownloadService destroyed");
		resourceLock.release();
	}

	/**
	 * Being static, the map outlives a single service instance but not the process.
	 */
	private static Map<Long, DownloadTask> activeDownloads;

	static {
		activeDownloads = new HashMap<Long, DownloadTask>();
	}

	public void addDownload(DownloadTask task) {
		activeDownloads.put(task.getDownloadId(), task);
		pendingEntities.add(task.getEntity());
		saveQueue();
	}

	public void removeDownload(DownloadTask task) {
		// containsValue means only the task currently stored under its id is removed. The
		// empty-map check below still runs for a task that was not removed.
		if (activeDownloads.containsValue(task)) {
			activeDownloads.remove(task.getDownloadId());
			pendingEntities.remove(task.getEntity());
			saveQueue();
		}

		if (activeDownloads.isEmpty())
			stopSelf();
	}

	private void saveQueue() {
		new VoidTask() {
			@Override protected void runTask() {
				try {
					// MODE_PRIVATE replaces the file, so each save writes the whole current queue.
					ObjectOutputStream out = new ObjectOutputStream(openFileOutput(DOWNLOADS, MODE_PRIVATE));
					out.writeObject(pendingEntities);
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}.execute();
	}

	/**
	 * True when the task's id is mapped to a different task. Example: if task A is added with id 5
	 * and then task B with id 5, the map holds {5: B}, so A is stale and B is not. A task whose id
	 * is absent is not stale.
	 */
	public boolean isStale(DownloadTask task) {
		return activeDownloads.containsKey(task.getDownloadId()) &&
			!activeDownloads.containsValue(task);
	}
}
