/*
 * Adds and deletes media through the row menus of the signed-in user's lists and checks the
 * counts, first titles and files that follow. The mine helper chooses the side list by the
 * selected tab and opens one of its entries. Confirm accepts the latest dialog and waits for the
 * toast that follows.
 */
package me.belratro.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;

import com.georgiy.hardon.R;

import java.io.File;
import java.io.IOException;

import me.ads.user.MediaFile;
import me.belratro.Stand;
import me.belratro.activity.MainActivity;
import me.belratro.activity.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EditTest {
    private MainActivity main;

    @Before
    public void signIn() {
        main = Stand.signedIn().get();
    }

    private ListHostFragment<?> mine(String entry, int items) {
        // The music tab's sections use the SongsFragment side list and the video tab's use
        // AlbumsFragment; both have 6 entries.
        String side = main.getSelectedTab() == MainActivity.MUSIC_POSITION ? SongsFragment.TAG : AlbumsFragment.TAG;
        ListsTest.pick(ListsTest.sideList(main, R.id.action_user, side, 6), entry, items);
        return ListsTest.host(main, side);
    }

    private static String first(ListHostFragment<?> host) {
        // Reads the title of the first item in the list's source, not in the view.
        return ((MediaFile) host.list.getSource().getItem(0)).getTitle();
    }

    private void confirm(int toast) {
        // The action runs only once the dialog is confirmed, and its toast shows it has finished.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Stand.await(() -> main.getString(toast).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void addPutsAnothersTrackInMyMusicAndDeleteTakesItOut() {
        // Friends' side list has 3 entries; Boris Ivanov's list loads 5 tracks.
        ListsTest.pick(ListsTest.sideList(main, R.id.action_friends, MediaListFragment.TAG, 3), "Boris Ivanov", 5);
        DownloadTest.menu(ListsTest.host(main, MediaListFragment.TAG), 0, R.string.add);
        Stand.await(() -> main.getString(R.string.audio_added).equals(ShadowToast.getTextOfLatestToast()));

        // The first page of All audio still holds 20 tracks, with the added track at the top.
        ListHostFragment<?> all = mine("All audio", 20);
        assertEquals("Brass Atlas - Iron Rain", first(all));
        DownloadTest.menu(all, 0, R.string.delete);
        confirm(R.string.audio_removed);
        // The open list drops to 19; opening it again loads a full first page of 20, with the
        // track that was first before the add back on top.
        assertEquals(19, all.list.getSource().getCount());
        assertEquals("Velvet Quarry - Static Bloom", first(mine("All audio", 20)));
    }

    @Test
    public void deleteTakesAVideoOutOfMyVideos() {
        main.getActionBar().setSelectedNavigationItem(MainActivity.VIDEO_POSITION);
        // The video tab's All videos goes from 6 to 5 after the delete.
        DownloadTest.menu(mine("All videos", 6), 0, R.string.delete);
        confirm(R.string.video_removed);
        mine("All videos", 5);
    }

    @Test
    public void deleteRemovesADownloadedFile() throws IOException {
        File song = new File(Preferences.getMusicFolder(), "Pale Comet - Northern Night.mp3");
        song.createNewFile();
        ListHostFragment<?> saved = FilesTest.downloaded(main, SongCollectionFragment.TAG, 1);
        DownloadTest.menu(saved, 0, R.string.delete);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The saved list is read from the folder, so it empties once the file is gone from disk.
        Stand.await(() -> saved.list.getSource().getCount() == 0);
        assertFalse(song.exists());
    }
}
