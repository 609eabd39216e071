/*
 * Holds a paged list of media items fed by a LocalListTask and tells observers of each change with
 * PlaybackEvent.LIST. A subclass constructor calls an init method to set title, request and
 * context before anything loads. load moves the request offset past the items held; loadItems
 * clears on a first page, appends the result and passes this list to the callback.
 */
package me.belratro.ui;

import android.app.Activity;
import android.content.Context;

import com.georgiy.hardon.R;

import java.util.ArrayList;
import java.util.Observable;

import me.ads.App;
import me.ads.info.AudioSearchRequest;
import me.ads.info.VideoSearchRequest;
import me.belratro.callback.Action;
import me.belratro.callback.DelegatingCallback;
import me.belratro.callback.ProgressCallback;
import me.belratro.fragment.MediaListFragment2;
import me.ads.user.MediaFile;
import me.ads.user.MediaList;
import me.belratro.request.LocalListTask;
import me.belratro.request.SearchTask;

public abstract class ObservableList<T extends MediaFile> extends Observable {

    static final int saved = R.string.saved;
    protected ArrayList<T> items = new ArrayList<>();
    LocalListTask<T> request;

    private String title;

    /**
     * Server-reported total; hasMore compares the held count with it.
     */
    private long totalCount;
    /**
     * Used by AudioPlayer for the music service and audio manager; initWithTitle fills it with the
     * App context.
     */
    Context activityContext;

    void init(Context context, String title, LocalListTask<T> request) {
        this.request = request;
        this.title = title;
        activityContext = context;
    }

    protected void initWithResource(Context context, int title, LocalListTask<T> request) {
        init(context, context.getString(title), request);
    }

    void initWithTitle(String title, LocalListTask<T> request) {
        init(App.getContext(), title, request);
    }

    void initWithRequest(LocalListTask<T> request) {
        initWithTitle(null, request);
    }

    @Override
    public String toString() {
        return title;
    }

    public void addItems(MediaList<T> items) {
        this.items.addAll(items);
        // An empty page sets the total to the held count so hasMore turns false, e.g. 40 items
        // plus an empty page gives a total of 40.
        totalCount = items.size() != 0 ? items.getTotalCount() : getCount();
        // Without setChanged, notifyObservers sends nothing.
        setChanged();
        notifyObservers(AudioPlayer.PlaybackEvent.LIST);
    }

    public void removeItem(T item) {
        items.remove(item);
        setChanged();
        notifyObservers(AudioPlayer.PlaybackEvent.LIST);
    }

    public T getItem(int index) {
        return items.get(index);
    }

    private void clearItems() {
        items.clear();
        setChanged();
        notifyObservers(AudioPlayer.PlaybackEvent.LIST);
    }

    public int getCount() {
        return items.size();
    }

    public boolean hasMore() {
        return getCount() < totalCount;
    }

    public void saveItems() {
        request.saveItems(items);
        setChanged();
        notifyObservers(AudioPlayer.PlaybackEvent.LIST);
    }

    public void refresh(Activity activity, MediaListFragment2<T> fragment) {
        //noinspection Convert2Lambda
        refreshWithCallback(activity, fragment, new Action() {
            @Override
            public void onDone() {
                fragment.setSource(ObservableList.this);
            }
        });
    }

    /**
     * The fragment's refresh indicator shows on the callback's first retain and hides on its last
     * release.
     */
    public void refreshWithCallback(Activity activity, MediaListFragment2<T> fragment, Action callback) {
        loadItems(activity, new ProgressCallback<ObservableList<T>>() {
            @Override
            public void onResult(ObservableList<T> list) {
                callback.onDone();
            }

            @Override
            protected void onLastRelease() {
                fragment.hideRefreshing();
            }

            @Override
            protected void onFirstRetain() {
                fragment.showRefreshing();
            }
        });
    }

    public void load(Activity activity, ProgressCallback<ObservableList<T>> callback) {
        // The next request starts after the items already held, e.g. 30 held gives offset 30.
        request.setOffset(getCount());
        loadItems(activity, callback);
    }

    void search (String query, Activity activity, ProgressCallback<ObservableList<T>> callback, int sort) {
        ((SearchTask) request).addParam(query, sort);
        // The new list shares this request, so the query and sort just added carry over; this
        // list's items stay untouched and the callback gets the new list.
        ObservableList list = null;
        if (this instanceof AudioSearchList) {
            list = new AudioSearchList((AudioSearchRequest) request);
        } else if (this instanceof VideoSearchList) {
            list = new VideoSearchList((VideoSearchRequest) request);
        }
        list.loadItems(activity, callback);
    }

    protected void loadItems(Activity activity, ProgressCallback<ObservableList<T>> progressCallback) {
        request.start(activity, new DelegatingCallback<MediaList<T>, ObservableList<T>>(progressCallback) {
            @Override
            public void onResult(MediaList<T> result) {
                // A first-page result replaces the old items instead of being appended.
                if (request.isFirstPage()) clearItems();
                addItems(result);
                delegate.onResult(ObservableList.this);
            }
        });
    }
}
