/*
 * Audio list backed by an AudioSearchRequest; search runs ObservableList.search, which builds a
 * new AudioSearchList over the same request and loads the results into it.
 */
package me.belratro.ui;

import android.app.Activity;

import me.ads.info.AudioSearchRequest;
import me.belratro.callback.ProgressCallback;
import me.ads.user.AudioFile;
import me.belratro.request.SearchTask;

public class AudioSearchList extends AudioPlayer implements SearchHost<AudioFile> {

    public AudioSearchList(String query) {
        this(new AudioSearchRequest(query));
    }

    /**
     * Used by ObservableList.search to share a request already set up with query and sort.
     */
    AudioSearchList(AudioSearchRequest request) {
        initWithRequest(request);
    }

    @Override
    public void search(String query, Activity activity, ProgressCallback<ObservableList<AudioFile>> callback, int sort) {
        super.search(query, activity, callback, sort);
    }

    @Override
    public SearchTask<AudioFile> getSearchRequest() {
        return (SearchTask<AudioFile>) request;
    }
}
