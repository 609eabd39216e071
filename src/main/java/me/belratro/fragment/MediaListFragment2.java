/*
 * Abstract list fragment that shows an ObservableList of media files with a load-more footer and a
 * swipe-refresh spinner used only as a progress indicator. setSource and setSelection queue their
 * work as actions, which run once the view exists, or at once while it is attached. The inner
 * adapter picks its row layout and view holder by its subclass, observes the source to redraw,
 * reads missing durations in the background and wires each row's menu button to
 * ItemMenuClickListener. Durations and the adapter cache live on the grandparent
 * BaseMediaFragment.
 */
package me.belratro.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.georgiy.hardon.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Observable;
import java.util.Observer;
import java.util.Queue;

import me.belratro.callback.Action;
import me.belratro.callback.ProgressCallback;
import me.ads.task.TaskRunner;
import me.belratro.ui.ObservableList;
import me.ads.user.MediaFile;

public abstract class MediaListFragment2<T extends MediaFile> extends ListFragment {
    /**
     * Replaced by setSource, which also moves the adapter's observer registration from the old
     * list to the new one.
     */
    protected ObservableList<T> source;
    private View footerView;
    /**
     * Actions posted while the view is absent wait here and run in FIFO order.
     */
    private Queue<Action> pendingActions = new LinkedList<>();
    /**
     * True between onViewCreated and onDestroyView; postAction only runs queued actions while it
     * is set.
     */
    private boolean attached;
    private SwipeRefreshLayout refreshLayout;
    protected Activity activity;
    protected MediaAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.f_media_list, container, false);
    }

    @SuppressLint({"InflateParams"})
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        // The swipe gesture is off; the spinner is driven only through showRefreshing and
        // hideRefreshing.
        refreshLayout.setEnabled(false);
        activity = getActivity();
        footerView = activity.getLayoutInflater().inflate(R.layout.list_footer, null);
        // Added before any adapter is set, and not selectable. updateFooter later removes it
        // once the source has nothing more to load.
        getListView().addFooterView(footerView, null, false);
        ((TextView) footerView.findViewById(R.id.list_footer)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Loads the next page from the current source. The spinner shows on the first
                // retain and hides on the last release, and the footer is re-checked once the
                // result arrives.
                source.load(activity, new ProgressCallback<ObservableList<T>>() {

                    @Override
                    public void onResult(ObservableList<T> result) {
                        updateFooter();
                    }

                    @Override
                    public void onFirstRetain() {
                        showRefreshing();
                    }

                    @Override
                    public void onLastRelease() {
                        hideRefreshing();
                    }
                });
            }
        });
        // Set before draining, because queued actions such as setSource need the list view and
        // footer that were just set up.
        attached = true;
        runPendingActions();
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // From here on postAction only queues; queued actions run on the next onViewCreated.
        attached = false;
        super.onDestroyView();
    }

    public void showRefreshing() {
        // post puts the change on the view's message queue, so callbacks from a background thread
        // can call this.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
            }
        });
    }

    public void hideRefreshing() {
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(false);
            }
        });
    }

    public void setSource(final ObservableList<T> source) {
        // Runs now if attached, otherwise on the next onViewCreated.
        postAction(new Action() {
            public void onDone() {
                // The adapter is built only for the first source. Its type follows whether this
                // fragment is a TrackListFragment or a ThumbnailListFragment, and later calls only
                // swap its source.
                if (adapter == null) {
                    if (MediaListFragment2.this instanceof TrackListFragment) {
                        adapter = ((TrackListFragment) MediaListFragment2.this).new TrackAdapter();
                    } else if (MediaListFragment2.this instanceof ThumbnailListFragment) {
                        adapter = ((ThumbnailListFragment) MediaListFragment2.this).new ThumbAdapter();
                    }
                    // Older ListView versions only accept footers added before the adapter is set
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        getListView().addFooterView(footerView, null, false);
                    }
                    adapter.setSource(source);
                    setListAdapter(adapter);
                    // Removed again right away; updateFooter below decides whether the footer
                    // stays.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        getListView().removeFooterView(footerView);
                    }
                }
                // Detaching from the previous list stops its changes from redrawing this view.
                if (MediaListFragment2.this.source != null) {
                    MediaListFragment2.this.source.deleteObserver(adapter);
                }
                MediaListFragment2.this.source = source;
                adapter.setSource(MediaListFragment2.this.source);
                MediaListFragment2.this.source.addObserver(adapter);
                // Shows or hides the footer depending on whether the new source has more to load.
                updateFooter();
            }
        });
    }

    @Override
    public void setSelection(final int position) {
        // Queued like setSource, so a selection posted after setSource runs once the adapter and
        // list are in place.
        postAction(new Action() {

            @Override
            public void onDone() {
                MediaListFragment2.super.setSelection(position);
            }
        });
    }

    public ObservableList<? extends MediaFile> getSource() {
        return source;
    }

    private void runPendingActions() {
        // Actions posted from inside an onDone are also run by this loop.
        while (!pendingActions.isEmpty()) {
            pendingActions.poll().onDone();
        }
    }

    void postAction(Action action) {
        pendingActions.add(action);
        if (attached) {
            runPendingActions();
        }
    }

    /**
     * The list holds at most this one footer. Example: if hasMore is true and there are 0 footers,
     * it is added; if hasMore is false and there is 1 footer, it is removed.
     */
    private void updateFooter() {
        if (source.hasMore()) {
            if (getListView().getFooterViewsCount() == 0) {
                getListView().addFooterView(footerView, null, false);
            }
        } else if (getListView().getFooterViewsCount() == 1) {
            getListView().removeFooterView(footerView);
        }
    }

    abstract class MediaAdapter<Cache> extends BaseAdapter implements Observer {
        ObservableList<T> source;
        /**
         * Reads activity at construction, so the adapter must be built after onViewCreated sets
         * it; setSource's queued action ensures that.
         */
        LayoutInflater inflater = activity.getLayoutInflater();
        private Cache cache;
        final MediaListFragment2<T> fragment = MediaListFragment2.this;

        public Object getItem(int position) {
            return getItemAt(position);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            View view = convertView;
            if (view == null) {
                // Row layout and holder type follow the adapter subclass: video rows for
                // ThumbAdapter, music rows for TrackAdapter.
                int layout = this instanceof ThumbnailListFragment.ThumbAdapter ? R.layout.list_row_video
                        : this instanceof TrackListFragment.TrackAdapter ? R.layout.list_row_music : 0;
                view = inflater.inflate(layout, parent, false);
                if (this instanceof ThumbnailListFragment.ThumbAdapter) {
                    holder = new ThumbnailListFragment.ThumbViewHolder();
                    ((ThumbnailListFragment.ThumbViewHolder) holder).thumbView = (ImageView) view.findViewById(R.id.preview);
                } else if (this instanceof TrackListFragment.TrackAdapter) {
                    holder = new TrackListFragment.TrackViewHolder();
                    TrackListFragment.TrackViewHolder trackHolder = (TrackListFragment.TrackViewHolder) holder;
                    trackHolder.playButton = (Button) view.findViewById(R.id.playpause);
                    trackHolder.seekBar = (SeekBar) view.findViewById(R.id.seekbar);
                }
                holder.labelView = (TextView) view.findViewById(R.id.label);
                holder.menuView = view.findViewById(R.id.menu);
                holder.titleView = (TextView) view.findViewById(com.vk.sdk.R.id.title);
                holder.durationView = (TextView) view.findViewById(R.id.duration);
                holder.downloadedView = view.findViewById(R.id.downloaded);
                // Keeping the holder as the tag lets recycled rows skip the view lookups.
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            final MediaFile item = getItemAt(position);
            holder.titleView.setText(item.getTitle());
            // Durations are filled lazily, only for items with a local file. Known values come
            // from the owner's durations keyed by title, so items with the same title share one
            // entry.
            if (item.getDuration() == null && item.hasFile()) {
                final HashMap<String, Integer> durations = getOwnerFragment().getDurations();
                Integer duration = durations.get(item.getTitle());
                if (duration == null) {
                    // Setting 0 before the read starts makes getDuration non-null, so later binds
                    // of this row don't start a second read while this one runs.
                    item.setDuration(0);
                    new TaskRunner<Integer>() {
                        @Override
                        public Integer compute() throws IOException {
                            return readDuration();
                        }

                        public Integer readDuration() throws IOException {
                            MediaMetadataRetriever retriever = item.createMetadataRetriever();
                            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                            // The retriever is released before parsing; the duration string
                            // becomes an Integer, and null stays null.
                            retriever.release();
                            return duration == null ? null : Integer.parseInt(duration);
                        }

                        protected void onSuccess(Integer result) {
                            applyDuration(result);
                        }

                        protected BackgroundJob createJob() {
                            return newSafeJob();
                        }

                        protected SafeJob newSafeJob() {
                            return new SafeJob();
                        }

                        protected void applyDuration(Integer result) {
                            // A missing result is stored on the item as -1, so this row is not
                            // read again. The durations map still holds null for the title.
                            item.setDuration(result == null ? -1 : result);
                            durations.put(item.getTitle(), result);
                            // Redraws the list so the row shows the newly read duration.
                            notifyDataSetChanged();
                        }
                    }.run();
                } else {
                    item.setDuration(duration);
                }
            }
            holder.durationView.setText(item.formatDuration());
            // The downloaded marker shows only for items with a local file.
            holder.downloadedView.setVisibility(!item.hasFile() ? View.GONE : View.VISIBLE);
            // A new listener is made on every bind, so a recycled row's menu acts on the position
            // it shows now.
            holder.menuView.setOnClickListener(new ItemMenuClickListener(this, position));
            return view;
        }

        boolean isVideo() {
            return this instanceof ThumbnailListFragment.ThumbAdapter;
        }

        /**
         * Positions map directly to indexes in the current source.
         */
        public T getItemAt(int position) {
            return source.getItem(position);
        }

        public int getCount() {
            return source.getCount();
        }

        public long getItemId(int position) {
            return getItemAt(position).getId();
        }

        /**
         * Observer callback: any change the source reports redraws the whole list.
         */
        public void update(Observable o, Object arg) {
            notifyDataSetChanged();
        }

        /**
         * Created at most once per adapter. A cache already kept by the owner fragment is
         * reused before a new one is made.
         */
        Cache getCache() {
            if (cache == null) {
                BaseMediaFragment<T> owner = getOwnerFragment();
                cache = (Cache) owner.getAdapterCache();
                if (cache == null) {
                    cache = createCache();
                    owner.setAdapterCache(cache);
                }
            }
            return cache;
        }

        BaseMediaFragment<T> getOwnerFragment() {
            // The owner is the parent of the parent fragment; it keeps the durations map and the
            // adapter cache.
            return (BaseMediaFragment<T>) getParentFragment().getParentFragment();
        }

        public void setSource(ObservableList<T> source) {
            // Redraws so the list reflects the new source right away.
            this.source = source;
            notifyDataSetChanged();
        }

        /**
         * Called by getCache only when the owner has no cache yet.
         */
        protected abstract Cache createCache();
    }

    /**
     * Fields shared by both row types; the thumbnail and track holders add their own views.
     */
    static class ViewHolder {
        TextView durationView;
        View downloadedView;
        View menuView;
        TextView titleView;
        TextView labelView;
    }
}
