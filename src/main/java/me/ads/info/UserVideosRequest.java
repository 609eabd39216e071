/*
 * Lists videos through LocalListTask with video.getUserVideos, setting the method and a uid
 * parameter after default construction.
 */
package me.ads.info;

import me.ads.user.VideoFile;
import me.belratro.request.LocalListTask;

public class UserVideosRequest extends LocalListTask<VideoFile> {

    private UserVideosRequest(Long uid) {
        params.addParam("uid", uid);
        method = "video.getUserVideos";
    }

    public UserVideosRequest() {
        this(null);
    }
}
