/*
 * Audio variant of the list host fragment; it adds only a tag built from its class name.
 */
package me.belratro.fragment;

import me.ads.user.AudioFile;

public class AudioFragment extends MediaFragment<AudioFile> {
    public static final String TAG = AudioFragment.class.getName();
}
