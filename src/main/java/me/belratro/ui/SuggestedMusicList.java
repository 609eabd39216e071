/*
 * Audio playlist titled with the suggested_music string and loaded by an
 * AudioRecommendationsRequest.
 */
package me.belratro.ui;

import android.content.Context;

import com.georgiy.hardon.R;

import me.ads.info.AudioRecommendationsRequest;

public class SuggestedMusicList extends AudioPlaylist {

    public SuggestedMusicList(Context context) {
        initWithResource(context, R.string.suggested_music, new AudioRecommendationsRequest());
    }
}
