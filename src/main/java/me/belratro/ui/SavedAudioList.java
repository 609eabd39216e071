/*
 * Audio playlist titled with the saved string and loaded from an ItemsRequest.
 */
package me.belratro.ui;

import android.content.Context;

import com.georgiy.hardon.R;

import me.belratro.request.ItemsRequest;

public class SavedAudioList extends AudioPlaylist {

    public SavedAudioList(Context context) {
        initWithResource(context, R.string.saved, new ItemsRequest());
    }
}
