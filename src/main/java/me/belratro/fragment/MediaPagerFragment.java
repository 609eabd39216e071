/*
 * Host fragment that shows MediaGridFragment, setting the tag and class it uses before the base
 * onCreate runs.
 */
package me.belratro.fragment;

import android.os.Bundle;

import me.ads.user.MediaFile;

public class MediaPagerFragment<T extends MediaFile> extends ListHostFragment<T> {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        tag = MediaGridFragment.TAG;
        dialogClass = MediaGridFragment.class;
        super.onCreate(savedInstanceState);
    }
}
