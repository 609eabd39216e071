/*
 * Drives downloads of the first All audio track through the UI of a signed-in MainActivity, using
 * Robolectric's DownloadManager and notifications. A new download is handed to DownloadManager,
 * and the test then broadcasts its completion by hand. A file already partly on disk is resumed by
 * DownloadService, which is bound in the same process. That service also picks up its saved
 * pending list after a restart, and a running download can be cancelled from the row's menu. The
 * Downloads shadow replaces DownloadManager queries and reads the static unnamed flag, which
 * signIn clears before each test so a value set in one test cannot reach the next.
 */
package me.belratro.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;

import com.georgiy.hardon.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import me.ads.user.AudioFile;
import me.belratro.Stand;
import me.belratro.activity.MainActivity;
import me.belratro.activity.Preferences;
import me.belratro.request.DownloadTask;
import me.belratro.service.DownloadService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DownloadTest.Downloads.class)
public class DownloadTest {
    /**
     * Robolectric's application; the system services below and the broadcasts in the tests all go
     * through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is the service whose shadow records each request, so tests count requests and set their
     * status through it.
     */
    private final DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
    private MainActivity main;
    private File track;

    /**
     * The system's DownloadManager, whose rows also name the local file, as the real one's do, but
     * for a system that leaves the name out.
     */
    @Implements(DownloadManager.class)
    public static class Downloads extends ShadowDownloadManager {
        /**
         * Static because Robolectric creates the shadow instance itself and the tests cannot reach
         * it; when true, every row's local file name is null.
         */
        static boolean unnamed;

        @Implementation
        protected Cursor query(DownloadManager.Query query) {
            // The parent shadow's rows carry the id, status and local URI that are copied below.
            Cursor rows = super.query(query);
            String[] columns = {DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS,
                    DownloadManager.COLUMN_LOCAL_URI, DownloadManager.COLUMN_LOCAL_FILENAME};
            MatrixCursor cursor = new MatrixCursor(columns);
            while (rows.moveToNext()) {
                String uri = rows.getString(rows.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                cursor.addRow(new Object[]{rows.getLong(rows.getColumnIndex(DownloadManager.COLUMN_ID)),
                        rows.getInt(rows.getColumnIndex(DownloadManager.COLUMN_STATUS)), uri, unnamed ? null : Uri.parse(uri).getPath()});
            }
            // All values are copied into the MatrixCursor, so the source cursor can be closed
            // before returning.
            rows.close();
            return cursor;
        }
    }

    @Before
    public void signIn() {
        Downloads.unnamed = false;
        main = Stand.signedIn().get();
        // The file name that the first row of All audio is saved under; the tests write to it
        // before or after a download to shape what the app finds.
        track = new File(Preferences.getMusicFolder(), "Velvet Quarry - Static Bloom.mp3");
    }

    private ListHostFragment<?> allAudio() {
        // Waits for the 6 entries of My music's side list, then for the first page of 20 tracks of
        // All audio.
        BaseListFragment<?, ?> side = ListsTest.sideList(main, R.id.action_user, SongsFragment.TAG, 6);
        ListsTest.pick(side, "All audio", 20);
        return (ListHostFragment<?>) side.getParentFragment();
    }

    /**
     * Picks an entry of a row's menu.
     */
    static void menu(ListHostFragment<?> host, int position, int entry) {
        // The row is built afresh from the adapter, and clicking its menu button opens a popup
        // that getLatestPopupMenu then returns.
        View row = host.list.getListAdapter().getView(position, null, host.list.getListView());
        row.findViewById(R.id.menu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu menu = popup.getMenu();
        // Entries are matched by their shown title; if none matches, nothing is clicked and the
        // method returns without error.
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().toString().equals(host.getString(entry)))
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.getItem(i));
    }

    /**
     * Reads only the first row of an unfiltered query, so callers use it when exactly one request
     * exists.
     */
    private long downloadId() {
        Cursor rows = downloads.query(new DownloadManager.Query());
        rows.moveToFirst();
        long id = rows.getLong(rows.getColumnIndex(DownloadManager.COLUMN_ID));
        rows.close();
        return id;
    }

    /**
     * Scans every posted notification for one titled with the download_complete string; returns
     * null if there is none yet.
     */
    private Notification completed() {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(notifications).getAllNotifications())
            if (app.getString(R.string.download_complete).equals(notification.extras.getString(Notification.EXTRA_TITLE)))
                return notification;
        return null;
    }

    @Test
    public void newDownloadGoesToDownloadManagerAndCompletesIntoTheNotification() throws IOException {
        ListHostFragment<?> host = allAudio();
        menu(host, 0, R.string.download);
        // The download reaches DownloadManager asynchronously, so the test waits for exactly one
        // recorded request before reading it.
        Stand.await(() -> shadowOf(downloads).getRequestCount() == 1);
        long id = downloadId();
        DownloadManager.Request request = shadowOf(downloads).getRequest(id);
        assertEquals("https://cs.vk.me/audio/1_25.mp3", shadowOf(request).getUri().toString());
        assertEquals(Uri.fromFile(track), shadowOf(request).getDestination());

        // DownloadManager writes the file and broadcasts its completion.
        Files.write(track.toPath(), new byte[]{1});
        // The file must exist and the request must report success before the completion broadcast,
        // because the app checks both when it handles the broadcast.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        Intent complete = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
        // Where the system doesn't name the file, the completion shows nothing.
        Downloads.unnamed = true;
        app.sendBroadcast(complete);
        // Awaiting a condition that is already true gives queued work a turn before the test
        // checks that no notification was posted.
        Stand.await(() -> true);
        assertNull(completed());
        Downloads.unnamed = false;
        app.sendBroadcast(complete);
        Stand.await(() -> completed() != null);
        // The notification's content intent opens MainActivity on the music tab.
        assertEquals(MainActivity.MUSIC_POSITION, shadowOf(completed().contentIntent).getSavedIntent()
                .getIntExtra("selected_tab", -1));

        // The list was saved on completion: the Saved list shows the track.
        ListsTest.pick(ListsTest.sideList(main, R.id.action_user, SongsFragment.TAG, 6), "Saved", 1);
    }

    @Test
    public void resumedDownloadFinishesThePartlyWrittenFileThroughRange() throws IOException {
        // Binding this instance in process means the activity's bind gets this service, so the
        // resume runs here and not through DownloadManager.
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class), service.onBind(null));
        // 1000 'X' bytes form the file's prefix, which must survive the resume unchanged.
        byte[] start = new byte[1000];
        Arrays.fill(start, (byte) 'X');
        try (FileOutputStream out = new FileOutputStream(track)) {
            out.write(start);
        }
        ListHostFragment<?> host = allAudio();
        // The partly written file is found: the row shows it as downloaded.
        assertEquals(View.VISIBLE, host.list.getListAdapter().getView(0, null, host.list.getListView())
                .findViewById(R.id.downloaded).getVisibility());
        menu(host, 0, R.string.download);
        // The neutral button is the choice that continues the existing file, as the length, prefix
        // and request count below show.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Stand.await(() -> completed() != null);
        // 221 * 16000 = 3,536,000 bytes once the resumed download finishes.
        assertEquals(221 * 16000, track.length());
        assertArrayEquals(start, Arrays.copyOf(Files.readAllBytes(track.toPath()), 1000));
        // No request reached DownloadManager, so the resume ran entirely in DownloadService.
        assertEquals(0, shadowOf(downloads).getRequestCount());
        // A pause from a download that is no longer running does nothing.
        service.onStartCommand(new Intent(DownloadService.PAUSE_DOWNLOAD).putExtra("task_id", 25L), 0, 0);
    }

    @Test
    public void downloadServiceResumesItsPendingDownloadsAfterARestart() throws IOException {
        // 1000 zero bytes already on disk, so the task starts from a partly written file.
        Files.write(track.toPath(), new byte[1000]);
        DownloadService before = Robolectric.buildService(DownloadService.class).create().get();
        // The wait ends once the service has written its DOWNLOADS file, which is the pending list
        // a later instance reads back.
        before.addDownload(new DownloadTask(new AudioFile(25, 1L, "Velvet Quarry", "Static Bloom", 221, null, 0), true));
        Stand.await(() -> before.getFileStreamPath(DownloadService.DOWNLOADS).exists());

        // The system restarts the sticky service with no intent.
        DownloadService after = Robolectric.buildService(DownloadService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class), after.onBind(null));
        // A null intent is how the system restarts a sticky service.
        after.onStartCommand(null, 0, 0);
        Stand.await(() -> completed() != null);
        assertEquals(221 * 16000, track.length());
    }

    @Test
    public void runningDownloadCanBeCancelled() {
        ListHostFragment<?> host = allAudio();
        menu(host, 0, R.string.download);
        Stand.await(() -> shadowOf(downloads).getRequestCount() == 1);
        // Marking the first request running keeps it in progress while the second row is
        // downloaded.
        shadowOf(shadowOf(downloads).getRequest(downloadId())).setStatus(DownloadManager.STATUS_RUNNING);
        // Another row, not downloaded, still offers Download while the first one runs.
        menu(host, 1, R.string.download);
        Stand.await(() -> shadowOf(downloads).getRequestCount() == 2);
        // Cancelling the first row removes its request, so one of the two remains.
        menu(host, 0, R.string.cancel_download);
        assertEquals(1, shadowOf(downloads).getRequestCount());
    }
}
