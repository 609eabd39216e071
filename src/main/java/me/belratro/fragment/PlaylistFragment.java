/*
 * Audio list host that routes the volume keys to the music stream and can reattach to the running
 * music service's playback. restorePlaylist queues an action. When that action runs, it binds to
 * MusicService, takes its AudioPlayer, and asks fragmentFor for the matching list fragment. Once
 * that fragment is available, the player becomes its source and its current index is selected.
 */
package me.belratro.fragment;

import android.media.AudioManager;
import android.os.Bundle;

import me.ads.user.AudioFile;
import me.belratro.callback.Action;
import me.belratro.callback.Callback;
import me.belratro.service.BoundService;
import me.belratro.service.MusicService;
import me.belratro.ui.AudioPlayer;

public class PlaylistFragment extends BaseMediaFragment<AudioFile> {

    public static final String ACTION_RESTORE_PLAYLIST = "me.belratro.action.RESTORE_PLAYLIST";
    public final static String TAG = PlaylistFragment.class.getName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // While this screen is shown, the volume keys adjust the music stream.
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    /**
     * Connects to the music service and shows its player state in the list fragment.
     */
    public void restorePlaylist() {
        enqueue(new Action() {
            @Override
            public void onDone() {
                BoundService.connect(activity, false, MusicService.class, new Callback<BoundService>() {
                    @Override
                    public void onResult(BoundService service) {
                        // The bound service is cast to MusicService, so the connect call must bind
                        // that class.
                        final AudioPlayer player = ((MusicService) service).getPlayback();
                        fragmentFor(player).enqueue(new Callback<MediaListFragment2<AudioFile>>() {
                            @Override
                            public void onResult(MediaListFragment2<AudioFile> fragment) {
                                fragment.setSource(player);
                                // The source is set first, so the selected index refers to the
                                // player's items.
                                fragment.setSelection(player.getCurrentIndex());
                            }
                        });
                    }
                });
            }
        });
    }
}
