/*
 * Host fragment that shows MediaListFragment, setting the tag and class it uses before the base
 * onCreate runs.
 */
package me.belratro.fragment;

import android.os.Bundle;

import me.ads.user.MediaFile;

public class MediaFragment<T extends MediaFile> extends ListHostFragment<T> {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        tag = MediaListFragment.TAG;
        dialogClass = MediaListFragment.class;
        super.onCreate(savedInstanceState);
    }
}
