package me.belratro.ui;

import android.content.Context;
import android.media.AudioManager;
import android.widget.ListAdapter;
import android.widget.SeekBar;

import java.util.Observable;
import java.util.Observer;

import me.ads.Logger;
import me.belratro.callback.Callback;
import me.ads.user.AudioFile;
import me.belratro.service.BoundService;
import me.belratro.service.MusicService;

/**
 * Playlist that also drives playback: it keeps the current index, a PlaybackState and the
 * progress, volume and seek-bar values, and publishes each change to its observers as a
 * PlaybackEvent. startAt binds the music service and registers it as an observer before choosing a
 * track. Transitions go through updateStateForced, which ignores unforced requests while
 * Preparing. When a ListAdapter observes the list, an inner observer also requests or abandons
 * audio focus and turns focus changes back into pause, play or volume calls.
 */
public abstract class AudioPlayer extends ObservableList<AudioFile> {

    private AudioFocusObserver focusObserver;
    /**
     * -1 means no track chosen yet; it also takes out-of-range values such as getCount after next
     * past the end.
     */
    private int currentIndex = -1;
    /**
     * Null until the first transition; togglePlayback from null goes to Playing.
     */
    private PlaybackState state;
    private int progress;
    private int secondaryProgress;
    /**
     * Stays 1 until updateProgress supplies the duration; bindSeekBar copies it.
     */
    private int max = 1;
    private float volume = 1;
    private SeekBar seekBar;

    public void startAt(final int index) {
        BoundService.connect(activityContext, MusicService.class, new Callback<BoundService>() {
            @Override
            public void onResult(BoundService musicService) {
                // Registered before selectTrack so the service receives that PLAYBACK
                // notification.
                addObserver((Observer) musicService);
                selectTrack(index);
            }
        });
    }

    public PlaybackState getState() {
        return state;
    }

    public AudioFile getCurrentTrack() {
        return getItem(currentIndex);
    }

    public void togglePlayback() {
        updateState(null, null);
    }

    public void next() {
        selectTrack(currentIndex + 1);
    }

    public void previous() {
        // Within the first 5000 units of progress, previous goes to the prior track; later it
        // restarts the current one by seeking to 0.
        if (progress < 5000) {
            selectTrack(currentIndex - 1);
        } else {
            seekTo(0);
        }
    }

    private void stop() {updateStateForced(-1, null, true);}

    public void forcePlay() {
        updateStateForced(null, true, true);
    }

    private void selectTrack(int index) {
        updateState(index, null);
    }

    public void play() {updateState(null, true);}

    public void pause() { updateState(null, false);}

    private void updateState(Integer index, Boolean play) {
        updateStateForced(index, play, false);
    }

    private void updateStateForced(Integer index, Boolean play, boolean force) {
        // While Preparing only forced calls (forcePlay, stop) get through; play, pause, toggle and
        // track changes are dropped.
        if (state != PlaybackState.Preparing || force) {
            // A new index in the list starts Preparing, while one outside it (getCount or -1)
            // means Stopped. The same index falls through to play or pause.
            if (index != null && index != currentIndex) {
                if (index >= 0 && index < getCount()) {
                    state = PlaybackState.Preparing;
                } else {
                    state = PlaybackState.Stopped;
                }
            } else if (play == null) {
                // A null play toggles: Playing becomes Paused, and any other state, Stopped
                // included, becomes Playing.
                state = state == PlaybackState.Playing ? PlaybackState.Paused : PlaybackState.Playing;
            } else {
                state = play ? PlaybackState.Playing : PlaybackState.Paused;

            }
            // The index is stored even when out of range, so next from the last track leaves
            // currentIndex at getCount.
            if (index != null) currentIndex = index;
            setChanged();
            notifyObservers(PlaybackEvent.PLAYBACK);
        }
    }

    private void seekTo(int progress) {
        this.progress = progress;
        setChanged();
        notifyObservers(PlaybackEvent.SEEK);
    }

    private void setVolume(float volume) {
        this.volume = volume;
        setChanged();
        notifyObservers(PlaybackEvent.VOLUME);
    }

    /**
     * Any playback error simply stops, also while Preparing.
     */
    public void onError(int what, int extra) {
        stop();
    }

    public boolean isPlaying() {return state == PlaybackState.Playing;}

    public boolean isPreparing() {return state == PlaybackState.Preparing;}

    public enum PlaybackState {Stopped, Preparing, Playing, Paused}

    public enum PlaybackEvent {PLAYBACK, VOLUME, SEEK, LIST}

    /**
     * A ListAdapter observer brings in the single focus observer too; java.util.Observable skips
     * an observer already registered, so repeated adapters add it once.
     */
    @Override
    public void addObserver(Observer observer) {
        if (observer instanceof ListAdapter) {
            if (focusObserver == null) {
                focusObserver = new AudioFocusObserver();
            }
            addObserver(focusObserver);
        }
        super.addObserver(observer);
    }

    /**
     * Requests audio focus when playback becomes Playing and abandons it on Paused or Stopped;
     * Preparing changes nothing.
     */
    private class AudioFocusObserver implements Observer {
        private AudioManager audioManager = (AudioManager) activityContext.getSystemService(Context.AUDIO_SERVICE);
        /**
         * Set in update, which runs before any focus request, so the focus listener always has a
         * player.
         */
        private AudioPlayer player;
        private AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                Logger.log(focusChange);
                switch (focusChange) {
                    case AudioManager.AUDIOFOCUS_LOSS:
                        player.pause();
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                        // Removed during the pause so the Paused event does not abandon focus,
                        // letting a later AUDIOFOCUS_GAIN resume play.
                        player.deleteObserver(AudioFocusObserver.this);
                        player.pause();
                        player.addObserver(AudioFocusObserver.this);
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                        // Ducks to a tenth of full volume; AUDIOFOCUS_GAIN restores 1.0.
                        player.setVolume(0.1f);
                        break;
                    case AudioManager.AUDIOFOCUS_GAIN:
                        player.play();
                        player.setVolume(1.0f);
                        break;
                }
            }
        };

        @Override
        public void update(Observable observable, Object playbackEvent) {
            player = (AudioPlayer) observable;
            // Only PLAYBACK events matter here; VOLUME, SEEK and LIST are ignored.
            switch ((PlaybackEvent) playbackEvent) {
                case PLAYBACK:
                    switch (player.getState()) {
                        case Playing:
                            audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                            break;
                        case Paused:
                        case Stopped:
                            audioManager.abandonAudioFocus(focusListener);
                    }
                    break;
            }
        }
    }

    public void updateProgress(int currentPosition, int duration, int percent) {
        max = duration;
        progress = currentPosition;
        // Buffered part as a share of the duration, e.g. 200000 at 40 percent gives 80000.
        secondaryProgress = duration * percent / 100;
        seekBar.setMax(duration);
        seekBar.setProgress(currentPosition);
        seekBar.setSecondaryProgress(secondaryProgress);
    }

    public void bindSeekBar(SeekBar seekBar) {
        this.seekBar = seekBar;
        seekBar.setMax(max);
        seekBar.setProgress(progress);
        seekBar.setSecondaryProgress(secondaryProgress);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek, and not while Preparing.
                if (fromUser && !isPreparing()) seekTo(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    public int getProgress() {
        return progress;
    }

    public float getVolume() {
        return volume;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setSecondaryProgress(int secondaryProgress) {
        this.secondaryProgress = secondaryProgress;
    }
}
