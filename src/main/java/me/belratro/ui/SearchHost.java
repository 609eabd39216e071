/*
 * Implemented by searchable lists to expose their SearchTask and run a search whose result list
 * goes to a progress callback.
 */
package me.belratro.ui;

import android.app.Activity;

import me.belratro.callback.ProgressCallback;
import me.ads.user.MediaFile;
import me.belratro.request.SearchTask;

public interface SearchHost<T extends MediaFile> {
    SearchTask<T> getSearchRequest();

    void search(String query, Activity activity, ProgressCallback<ObservableList<T>> callback, int sort);
}
