/*
 * Builds a video.add API call with no result, naming the video by its id and its owner id.
 */
package me.ads.info;

import me.ads.user.VideoFile;
import me.belratro.request.ApiRequest;

public class VideoAddRequest extends ApiRequest<Void> {

    public VideoAddRequest(VideoFile video) {
        super("video.add");
        params.addParam("video_id", video.getId());
        params.addParam("owner_id", video.getParentId());
    }
}
