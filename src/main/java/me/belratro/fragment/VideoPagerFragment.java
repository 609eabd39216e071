/*
 * Video variant of the pager host; MediaGridFragment checks for this type to build video album
 * lists.
 */
package me.belratro.fragment;

import me.ads.user.VideoFile;

public class VideoPagerFragment extends MediaPagerFragment<VideoFile> {
    public static final String TAG = VideoPagerFragment.class.getName();
}
