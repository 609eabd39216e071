/*
 * Video variant of the list host; MediaListFragment checks for this type to build video owner
 * lists.
 */
package me.belratro.fragment;

import me.ads.user.VideoFile;

public class VideoTabFragment extends MediaFragment<VideoFile> {
    public static final String TAG = VideoTabFragment.class.getName();
}
