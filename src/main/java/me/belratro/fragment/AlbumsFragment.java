/*
 * Side list of video playlists, loaded by a VideoAlbumsRequest that is created when the fragment
 * is constructed.
 */
package me.belratro.fragment;

import me.ads.info.VideoAlbumsRequest;
import me.ads.user.VideoFile;

public class AlbumsFragment extends TypedListFragment<VideoFile> {
    public final static String TAG = AlbumsFragment.class.getName();

    public AlbumsFragment() {
        this.dataSource = new VideoAlbumsRequest();
    }
}
