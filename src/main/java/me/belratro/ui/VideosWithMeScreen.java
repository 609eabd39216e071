/*
 * A video list screen, titled videos_with_me, that loads its items with a UserVideosRequest.
 */
package me.belratro.ui;

import android.content.Context;

import com.georgiy.hardon.R;

import me.ads.info.UserVideosRequest;

public class VideosWithMeScreen extends VideoList {

    public VideosWithMeScreen(Context context) {
        initWithResource(context, R.string.videos_with_me, new UserVideosRequest());
    }
}
