/*
 * Untitled video list loaded through a VideoListLoader.
 */
package me.belratro.ui;

import me.belratro.request.VideoListLoader;

public class VideoCatalogList extends VideoList {

    public VideoCatalogList() {
        initWithRequest(new VideoListLoader());
    }
}
