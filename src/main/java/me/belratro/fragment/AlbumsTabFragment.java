/*
 * Video list host that names AlbumsFragment as its side-list tag and dialog class before the base
 * onCreate runs and reads them.
 */
package me.belratro.fragment;

import android.os.Bundle;

import me.ads.user.VideoFile;

public class AlbumsTabFragment extends GenericListFragment<VideoFile> {
    public final static String TAG = AlbumsTabFragment.class.getName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        tag = AlbumsFragment.TAG;
        dialogClass = AlbumsFragment.class;
        super.onCreate(savedInstanceState);
    }
}
