/*
 * Collection host for audio files, exposing its class name as TAG.
 */
package me.belratro.fragment;

import me.ads.user.AudioFile;

public class SongCollectionFragment extends CollectionFragment<AudioFile> {
    public final static String TAG = SongCollectionFragment.class.getName();
}
