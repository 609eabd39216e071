/*
 * Audio list host that names SongsFragment as its side-list tag and dialog class before the base
 * onCreate runs and reads them.
 */
package me.belratro.fragment;

import android.os.Bundle;

import me.ads.user.AudioFile;

public class SongsTabFragment extends GenericListFragment<AudioFile> {
    public final static String TAG = SongsTabFragment.class.getName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        tag = SongsFragment.TAG;
        dialogClass = SongsFragment.class;
        super.onCreate(savedInstanceState);
    }
}
