/*
 * Video variant of the base media fragment; it adds only a tag built from its class name.
 */
package me.belratro.fragment;

import me.ads.user.VideoFile;

public class VideoFragment extends BaseMediaFragment<VideoFile> {
    public static final String TAG = VideoFragment.class.getName();
}
