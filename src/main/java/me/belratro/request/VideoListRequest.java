package me.belratro.request;

import me.ads.info.VideoGetRequest;
import me.ads.user.MediaList;
import me.ads.user.VideoFile;

/**
 * The saved videos, read back from the device.
 */
public class VideoListRequest extends VideoGetRequest {

    @Override
    public MediaList<VideoFile> loadItems() {
        return readSavedItems();
    }
}
