/*
 * Adds a sort option to a list host, with the menu title showing the name of the current sort
 * order. Picking another order saves it and reruns the current search, so the list's source is
 * replaced with the re-sorted result. The order is read from and saved to the search request of
 * the list's source. When the source is null, a new audio or video request is used instead.
 * Subclasses must fill sortNames before the options menu is created.
 */
package me.belratro.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.georgiy.hardon.R;

import me.ads.info.AudioSearchRequest;
import me.ads.info.VideoSearchRequest;
import me.ads.user.MediaFile;
import me.belratro.activity.MainActivity;
import me.belratro.callback.ProgressCallback;
import me.belratro.request.SearchTask;
import me.belratro.ui.ObservableList;
import me.belratro.ui.SearchHost;

public abstract class SortableListFragment<T extends MediaFile> extends ListHostFragment<T> {

    protected MainActivity activity;
    /**
     * Indexed by sort order, so every order getSortOrder can return needs an entry here.
     */
    protected String[] sortNames;

    @Override
    public void onAttach(Context context) {
        this.activity = (MainActivity) context;
        super.onAttach(context);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.search, menu);
        menu.findItem(R.id.action_sort).setTitle(sortNames[getSortOrder()]);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean consumed;
        if (item.getItemId() == R.id.action_sort) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // Read once when the item is tapped, so the dialog works with the source current at
            // that moment; null skips the reload.
            final SearchHost searchHost = (SearchHost) list.getSource();
            builder.setSingleChoiceItems(sortNames, getSortOrder(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Picking the order that is already active only closes the dialog.
                    if (id != getSortOrder()) {
                        item.setTitle(sortNames[id]);
                        // Saved before the search, so the order is stored even when there is no
                        // source to reload.
                        setSortOrder(id);
                        // reload the current search with the new order
                        if (searchHost != null) {
                            SearchTask<T> query = searchHost.getSearchRequest();
                            // The refresh indicator follows the callback's retain count, and the
                            // result becomes the list's new source; the chosen index is passed as
                            // a byte.
                            searchHost.search(query.sortKey, activity, new ProgressCallback<ObservableList<T>>() {
                                @Override
                                public void onResult(ObservableList<T> result) {
                                    SortableListFragment.this.list.setSource(result);
                                }

                                @Override
                                public void onFirstRetain() {
                                    SortableListFragment.this.list.showRefreshing();
                                }

                                @Override
                                public void onLastRelease() {
                                    SortableListFragment.this.list.hideRefreshing();
                                }
                            }, (byte) id);
                        }
                    }
                    // Reached on every pick, including an unchanged one.
                    dialog.cancel();
                }
            });
            builder.create().show();
            consumed = true;
        } else consumed = super.onOptionsItemSelected(item);
        return consumed;
    }

    /**
     * The cast through raw SearchTask lets a request of a fixed element type be returned as
     * SearchTask<T>; isMusicParent picks the kind.
     */
    SearchTask<T> getSearchRequest() {
        final SearchHost<T> searchHost = (SearchHost<T>) list.getSource();
        return searchHost != null ? searchHost.getSearchRequest()
                : isMusicParent() ? (SearchTask<T>) (SearchTask) new AudioSearchRequest()
                : (SearchTask<T>) (SearchTask) new VideoSearchRequest();
    }

    public int getSortOrder() {
        // With no source, this reads from a newly built request, not from one the fragment keeps.
        return getSearchRequest().getSortOrder();
    }

    public void setSortOrder(int order) {
        // getSearchRequest() runs twice here, and each run calls clearItems() or builds a new request.
        getSearchRequest().saveSortOption(getSearchRequest().sortKey, order);
    }
}
