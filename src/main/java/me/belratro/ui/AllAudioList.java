/*
 * Audio playlist titled with the all_audio_files string and loaded through a PlainRequest.
 */
package me.belratro.ui;

import android.content.Context;

import com.georgiy.hardon.R;

import me.belratro.request.PlainRequest;

public class AllAudioList extends AudioPlaylist {

    public AllAudioList(Context context) {
        initWithResource(context, R.string.all_audio_files, new PlainRequest());
    }
}
