/*
 * Audio playlist titled with the popular string and loaded by a PopularAudioRequest.
 */
package me.belratro.ui;

import android.content.Context;

import com.georgiy.hardon.R;

import me.belratro.request.PopularAudioRequest;

public class PopularAudioList extends AudioPlaylist {

    public PopularAudioList(Context context) {
        initWithResource(context, R.string.popular, new PopularAudioRequest());
    }
}
