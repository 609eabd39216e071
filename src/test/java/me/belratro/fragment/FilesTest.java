/*
 * Checks the Saved sections, which list files found in the music and movies folders on disk. Each
 * test starts with one empty mp3 in the music folder and one mp4 in the movies folder. The mp3 is
 * given a duration in Robolectric's metadata retriever, since the file itself holds no data. The
 * downloaded helper opens Saved on the selected tab and waits for a given file count. A second
 * test opens the mp3 from an ACTION_VIEW intent and checks that MusicService plays it.
 */
package me.belratro.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.georgiy.hardon.R;

import java.io.File;
import java.io.IOException;

import me.belratro.Stand;
import me.belratro.activity.MainActivity;
import me.belratro.activity.Preferences;
import me.belratro.service.MusicService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The downloaded files: the saved section of each tab lists its folder's files.
 */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private File song;

    @Before
    public void files() throws IOException {
        controller = Stand.signedIn();
        song = new File(Preferences.getMusicFolder(), "Pale Comet - Northern Night.mp3");
        song.createNewFile();
        new File(Preferences.getMoviesFolder(), "Holiday.mp4").createNewFile();
        // 180000 ms is 180 s, which the row shows as 3:00.
        ShadowMediaMetadataRetriever.addMetadata(song.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "180000");
    }

    /**
     * Opens the shown tab's saved section and waits for the folder's files.
     */
    static ListHostFragment<?> downloaded(MainActivity main, String tag, int files) {
        // The selected tab's index is also the index of its fragment among the activity's
        // fragments.
        shadowOf(main).clickMenuItem(R.id.action_saved);
        Fragment media = main.getSupportFragmentManager().getFragments().get(main.getSelectedTab());
        // Two waits: first until the section's fragment exists, then until its source has loaded
        // exactly the given number of files.
        Stand.await(() -> media.getChildFragmentManager().findFragmentByTag(tag) != null);
        ListHostFragment<?> host = (ListHostFragment<?>) media.getChildFragmentManager().findFragmentByTag(tag);
        Stand.await(() -> host.list.getSource() != null && host.list.getSource().getCount() == files);
        return host;
    }

    @Test
    public void savedSectionsListTheMusicAndMoviesFolders() {
        ListHostFragment<?> music = downloaded(controller.get(), SongCollectionFragment.TAG, 1);
        // A local file's duration is read from the file.
        Stand.await(() -> "3:00".equals(((TextView) music.list.getListAdapter()
                .getView(0, null, music.list.getListView()).findViewById(R.id.duration)).getText().toString()));

        controller.get().getActionBar().setSelectedNavigationItem(MainActivity.VIDEO_POSITION);
        ListHostFragment<?> movies = downloaded(controller.get(), AlbumCollectionFragment.TAG, 1);
        // The movie file Holiday.mp4 is listed under the title Holiday.
        assertEquals("Holiday", movies.list.getSource().getItem(0).getTitle());
    }

    @Test
    public void audioFileFromAnotherAppPlaysInTheDownloadedList() {
        MusicService service = Robolectric.buildService(MusicService.class).create().get();
        // The activity's bind to MusicService returns this instance, so its playback can be
        // inspected.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class), service.onBind(null));
        // Every source reports a duration of 180000 ms, so the player can prepare the local file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));

        // The VIEW intent goes to the running activity, as it would when another app opens the
        // file.
        controller.newIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(song), "audio/mpeg"));
        Stand.await(() -> service.getPlayback() != null && service.getPlayback().isPlaying());
        // The playing track is the very file from the music folder.
        assertEquals(song, service.getPlayback().getCurrentTrack().getFile());
    }
}
