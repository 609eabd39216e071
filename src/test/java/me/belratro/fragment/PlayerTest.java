/*
 * Plays the All audio list through AudioPlayer, the list's source, and a MusicService bound in the
 * same process. Robolectric records the services started by notification actions and media keys
 * instead of running them. The deliver method passes each of these to onStartCommand and lets
 * queued work run. Every created media player takes its duration and preparation delay from
 * ShadowMediaPlayer's provider, and a test can change the provider before a track starts. The
 * tests check playing, skipping, seeking, failure, media keys, unplugged headphones and the
 * notification's return to the playlist.
 */
package me.belratro.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.georgiy.hardon.R;

import me.belratro.Stand;
import me.belratro.activity.MainActivity;
import me.belratro.service.MusicService;
import me.belratro.ui.AudioPlayer;
import me.belratro.ui.AudioPlayer.PlaybackState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MusicService service;
    private ListHostFragment<?> host;

    @Before
    public void openAllAudio() {
        // Each test starts signed in with All audio open and its 20 tracks loaded.
        controller = Stand.signedIn();
        newService();
        // Each source lasts 200000 ms and prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200000, 0));
        BaseListFragment<?, ?> side = ListsTest.sideList(controller.get(), R.id.action_user, SongsFragment.TAG, 6);
        ListsTest.pick(side, "All audio", 20);
        host = (ListHostFragment<?>) side.getParentFragment();
    }

    /**
     * The host binds MusicService in the app's process, and its player prepares every track; a
     * stopped service is made anew, as the system does.
     */
    private void newService() {
        // Replacing the bound service lets the next bind get a fresh instance, so state left from
        // an earlier play in the same test does not carry over.
        service = Robolectric.buildService(MusicService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class), service.onBind(null));
    }

    private View row(int position) {
        return host.list.getListAdapter().getView(position, null, host.list.getListView());
    }

    /**
     * Hands MusicService the intents that were sent to it, as the system does.
     */
    private void deliver() {
        // Drains every recorded service start in order, so actions queued in the meantime are not
        // left behind.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
            service.onStartCommand(intent, 0, 0);
        Stand.await(() -> true);
    }

    private void send(PendingIntent intent) throws PendingIntent.CanceledException {
        // Sending only records a service start, so deliver must run it before the player's state
        // changes.
        intent.send();
        deliver();
    }

    private AudioPlayer play(int position) {
        row(position).findViewById(R.id.playpause).performClick();
        // The list's source is the AudioPlayer itself, so the test reads playback state straight
        // from it.
        AudioPlayer player = (AudioPlayer) host.list.getSource();
        Stand.await(player::isPlaying);
        return player;
    }

    @Test
    public void playButtonPlaysWithTheNotificationsControls() throws Exception {
        AudioPlayer player = play(0);
        assertSame(player, service.getPlayback());
        // Robolectric's media controller doesn't see its session's metadata, so the track's
        // words can't be read back here; the controls and the click can.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The three actions in index order: 0 goes to the previous track, 1 pauses, and 2 goes to
        // the next track, as the steps below show.
        assertEquals(3, notification.actions.length);
        assertEquals(PlaylistFragment.ACTION_RESTORE_PLAYLIST, shadowOf(notification.contentIntent).getSavedIntent().getAction());

        send(notification.actions[2].actionIntent);
        Stand.await(() -> player.getCurrentIndex() == 1 && player.isPlaying());
        send(notification.actions[0].actionIntent);
        Stand.await(() -> player.getCurrentIndex() == 0 && player.isPlaying());

        // The row's seek bar seeks; after five seconds, previous restarts the track.
        SeekBar seekBar = (SeekBar) row(0).findViewById(R.id.seekbar);
        // Seeks to 60000 ms, well past five seconds, so previous stays on index 0 and starts the
        // track again at 0.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
        assertEquals(60000, player.getProgress());
        player.previous();
        assertEquals(0, player.getCurrentIndex());
        assertEquals(0, player.getProgress());

        send(notification.actions[1].actionIntent);
        assertEquals(PlaybackState.Paused, player.getState());
    }

    @Test
    public void failedTracksAndTheListsEndStop() {
        // A track whose source can't be opened stops.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        row(0).findViewById(R.id.playpause).performClick();
        AudioPlayer player = (AudioPlayer) host.list.getSource();
        Stand.await(() -> player.getState() == PlaybackState.Stopped);

        // An error reported while a track prepares stops it too.
        ShadowMediaPlayer[] preparing = new ShadowMediaPlayer[1];
        // Keeps the shadow of the latest player created; a one-element array lets the lambda store
        // it.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> preparing[0] = shadow);
        newService();
        // A preparation delay of -1 keeps the player preparing until the test raises the error
        // itself.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200000, -1));
        row(0).findViewById(R.id.playpause).performClick();
        Stand.await(player::isPreparing);
        preparing[0].invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals(PlaybackState.Stopped, player.getState());

        // Next past the end of the list stops, and stays stopped when pressed again.
        newService();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200000, 0));
        // Index 19 is the last of the 20 tracks; the first next runs past the end and the second
        // must not start anything.
        play(19);
        player.next();
        player.next();
        assertEquals(PlaybackState.Stopped, player.getState());
    }

    @Test
    public void mediaKeysAndUnpluggedHeadphonesActOnThePlayer() {
        AudioPlayer player = play(0);
        Intent key = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
        // Sends the key through MusicService's own handler, which records a service start that
        // deliver then runs.
        MusicService.handleMediaKey(app, key);
        deliver();
        Stand.await(() -> player.getCurrentIndex() == 1 && player.isPlaying());

        // The broadcast path records its service start asynchronously, so the test waits for it
        // before delivering.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        Stand.await(() -> shadowOf(app).peekNextStartedService() != null);
        deliver();
        assertEquals(PlaybackState.Paused, player.getState());

        player.play();
        Stand.await(player::isPlaying);
        // Unplugged headphones pause playback without a service start being delivered.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        Stand.await(() -> player.getState() == PlaybackState.Paused);
    }

    @Test
    public void notificationBringsBackThePlaylistAndRowsShowTheBitrate() {
        AudioPlayer player = play(3);
        // Row 0 shows the bitrate 128 even though track 3 is the one playing.
        Stand.await(() -> "128".equals(((TextView) row(0).findViewById(R.id.label)).getText().toString()));

        // Another list is shown; the notification's click brings the playing one back.
        ListsTest.pick(ListsTest.sideList(controller.get(), R.id.action_user, SongsFragment.TAG, 6), "Road", 8);
        // The notification's click intent restores the playing list: the same player instance is
        // back as the source, with track 3 selected.
        controller.newIntent(new Intent(PlaylistFragment.ACTION_RESTORE_PLAYLIST));
        Stand.await(() -> host.list.getSource() == player);
        assertEquals(3, host.list.getSelectedItemPosition());
    }
}
