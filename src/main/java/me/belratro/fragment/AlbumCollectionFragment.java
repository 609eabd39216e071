/*
 * Collection host for video files, exposing its class name as TAG.
 */
package me.belratro.fragment;

import me.ads.user.VideoFile;

public class AlbumCollectionFragment extends CollectionFragment<VideoFile> {
    public final static String TAG = AlbumCollectionFragment.class.getName();

}
