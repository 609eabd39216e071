/*
 * Video list titled with the all_videos string, loaded by a VideoGetRequest in album mode with no
 * ids.
 */
package me.belratro.ui;

import android.content.Context;

import com.georgiy.hardon.R;

import me.ads.info.VideoGetRequest;

public class AllVideosList extends VideoList {

    public AllVideosList(Context context) {
        initWithResource(context, R.string.all_videos, new VideoGetRequest());
    }
}
