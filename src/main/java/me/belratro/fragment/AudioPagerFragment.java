/*
 * Audio variant of the pager host; MediaGridFragment checks for this type to build audio album
 * lists.
 */
package me.belratro.fragment;

import me.ads.user.AudioFile;

public class AudioPagerFragment extends MediaPagerFragment<AudioFile> {
    public static final String TAG = AudioPagerFragment.class.getName();
}
