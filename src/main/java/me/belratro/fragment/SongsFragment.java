/*
 * Side list of audio playlists, loaded by an AudioAlbumsRequest that is created when the fragment
 * is constructed.
 */
package me.belratro.fragment;

import me.ads.info.AudioAlbumsRequest;
import me.ads.user.AudioFile;

public class SongsFragment extends TypedListFragment<AudioFile> {
    public final static String TAG = SongsFragment.class.getName();

    public SongsFragment() {
        this.dataSource = new AudioAlbumsRequest();
    }
}
