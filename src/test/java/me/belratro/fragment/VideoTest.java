/*
 * Checks the video tab once the main account has signed in. Each test opens All videos, clicks a
 * row and checks what follows: the started intent's address, which quality file was picked, the
 * warning before a page hosted elsewhere, and the thumbnail replacing its placeholder. The quality
 * and warning settings go into the default shared preferences before the row is clicked, so the
 * request made on that click reads them.
 */
package me.belratro.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.VideoView;

import com.georgiy.hardon.R;

import me.belratro.Stand;
import me.belratro.activity.MainActivity;
import me.belratro.activity.VideoPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    /**
     * Row positions in the All videos list as the server's data orders them.
     */
    private static final int SEA_KAYAKING = 5;
    private static final int SEA_LION = 2;
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;

    @Before
    public void signIn() {
        // The video tab is chosen only after sign-in finishes, so the menu opens that tab's
        // sections.
        main = Stand.signedIn().get();
        main.getActionBar().setSelectedNavigationItem(MainActivity.VIDEO_POSITION);
    }

    /**
     * Each call clicks the menu item and picks All videos again, waiting for all 6 items. A list
     * picked again starts from its first page.
     */
    private ListHostFragment<?> allVideos() {
        BaseListFragment<?, ?> side = ListsTest.sideList(main, R.id.action_user, AlbumsFragment.TAG, 6);
        ListsTest.pick(side, "All videos", 6);
        return (ListHostFragment<?>) side.getParentFragment();
    }

    private Intent open(ListHostFragment<?> host, int position) {
        shadowOf(host.list.getListView()).performItemClick(position);
        // The peek waits without taking the intent. getNextStartedActivity then takes it, so a
        // later open sees only its own.
        Stand.await(() -> shadowOf(main).peekNextStartedActivity() != null);
        return shadowOf(main).getNextStartedActivity();
    }

    private void quality(String index) {
        // commit writes at once, so the next click's request reads the new index.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("video_quality", index).commit();
    }

    @Test
    public void rowOpensTheChosenQualitysFileInVideoPlayer() {
        quality("3");
        Intent play = open(allVideos(), SEA_KAYAKING);
        assertEquals("https://cs.vk.me/video/1_201_720.mp4", play.getData().toString());
        // Resolving through the package manager checks that the manifest routes the intent to
        // VideoPlayer.
        assertEquals(VideoPlayer.class.getName(), app.getPackageManager().resolveActivity(play, 0).activityInfo.name);
        // A recreated player goes on from where it was.
        ActivityController<VideoPlayer> player = Robolectric.buildActivity(VideoPlayer.class, play).setup();
        ((VideoView) player.get().findViewById(R.id.video)).seekTo(5000);
        // recreate saves and restores the activity, so the position must survive that round trip.
        player.recreate();
        assertEquals(5000, ((VideoView) player.get().findViewById(R.id.video)).getCurrentPosition());
    }

    @Test
    public void lowerQualityPicksALowerFileAndTheBestUpToIt() {
        quality("0");
        assertEquals("https://cs.vk.me/video/1_201_240.mp4", open(allVideos(), SEA_KAYAKING).getData().toString());
        // Black Sea Road Trip has 240 and 360 only.
        quality("4");
        // Quality 4 on this row tries each lower index in turn until one names a file. 360 is the
        // best this video has up to that index.
        assertEquals("https://cs.vk.me/video/1_202_360.mp4", open(allVideos(), 4).getData().toString());
    }

    @Test
    public void videoHostedElsewhereOpensItsPageAfterTheWarningWhenOn() {
        ListHostFragment<?> host = allVideos();
        // With the warning off, the external page opens at once.
        assertEquals("https://www.youtube.com/watch?v=aB3dE5fG7hI", open(host, SEA_LION).getData().toString());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("video_warning", true).commit();
        host = allVideos();
        shadowOf(host.list.getListView()).performItemClick(SEA_LION);
        // The message is the watch_on text followed by the host of the page address.
        String warning = main.getString(R.string.watch_on) + " youtube.com";
        Stand.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && warning.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Stand.await(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals("https://www.youtube.com/watch?v=aB3dE5fG7hI", shadowOf(main).getNextStartedActivity().getData().toString());
    }

    @Test
    public void thumbnailReplacesTheStubImage() {
        ListHostFragment<?> host = allVideos();
        Bitmap stub = thumbnail(host);
        Stand.await(() -> thumbnail(host) != stub);
        assertNotSame(stub, thumbnail(host));
    }

    private static Bitmap thumbnail(ListHostFragment<?> host) {
        // A new row is built on each call, so the check sees whatever image the adapter gives at
        // that moment.
        ImageView preview = host.list.getListAdapter().getView(SEA_KAYAKING, null, host.list.getListView()).findViewById(R.id.preview);
        return ((BitmapDrawable) preview.getDrawable()).getBitmap();
    }
}
