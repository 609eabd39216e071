/*
 * Audio player over tracks from AudioTracksLoader that can start playback at the track whose play
 * Uri matches a given one.
 */
package me.belratro.ui;

import android.net.Uri;

import me.ads.user.AudioFile;
import me.belratro.request.AudioTracksLoader;

public class AudioUriPlayer extends AudioPlayer {

    public AudioUriPlayer() {
        initWithRequest(new AudioTracksLoader());
    }

    public void playUri(Uri uri) {
        startAt(indexOfUri(uri));
    }

    /**
     * Returns the first matching position, or -1 when no track matches.
     */
    public int indexOfUri(Uri uri) {
        int index = -1;
        for (AudioFile song : items) {
            if (song.getPlayUri().equals(uri)) {
                index = items.indexOf(song);
                break;
            }
        }
        return index;
    }
}
