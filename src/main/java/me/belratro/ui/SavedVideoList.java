/*
 * Video list titled with the saved string and loaded from a VideoListRequest.
 */
package me.belratro.ui;

import android.content.Context;

import com.georgiy.hardon.R;

import me.belratro.request.VideoListRequest;

public class SavedVideoList extends VideoList {

    public SavedVideoList(Context context) {
        initWithResource(context, R.string.saved, new VideoListRequest());
    }
}
