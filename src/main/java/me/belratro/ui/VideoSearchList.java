/*
 * Video list backed by a VideoSearchRequest; search delegates to ObservableList.search, which
 * loads into a new VideoSearchList sharing this request.
 */
package me.belratro.ui;

import android.app.Activity;

import me.ads.info.VideoSearchRequest;
import me.belratro.callback.ProgressCallback;
import me.ads.user.VideoFile;
import me.belratro.request.SearchTask;

public class VideoSearchList extends VideoList implements SearchHost<VideoFile> {

    @Override
    public SearchTask getSearchRequest() {
        return getVideoSearchRequest();
    }

    public VideoSearchList(String query) {
        this(new VideoSearchRequest(query));
    }

    /**
     * Entry point used by ObservableList.search.
     */
    VideoSearchList(VideoSearchRequest request) {
        initWithRequest(request);
    }

    @Override
    public void search(String query, Activity activity, ProgressCallback<ObservableList<VideoFile>> callback, int sort) {
        super.search(query, activity, callback, sort);
    }

    /**
     * The cast holds because both constructors install a VideoSearchRequest.
     */
    public VideoSearchRequest getVideoSearchRequest() {
        return (VideoSearchRequest) request;
    }
}
