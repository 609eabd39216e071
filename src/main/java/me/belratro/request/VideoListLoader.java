/*
 * List task whose compute returns the video list that fetchList builds, through loadItems.
 */
package me.belratro.request;

import me.ads.user.MediaList;
import me.ads.user.VideoFile;

public class VideoListLoader extends LocalListTask {
    @Override
    public Object compute() {
        return loadItems();
    }

    @Override
    public MediaList<VideoFile> loadItems() {
        return fetchList();
    }
}
