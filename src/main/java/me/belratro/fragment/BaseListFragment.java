/*
 * Shows a side list, usable as a dialog, whose rows are ObservableList entries built by a subclass
 * adapter. When the view is created, items already held are shown at once; otherwise dataSource is
 * started with a callback that keeps a progress footer while it is retained and then stores and
 * shows the loaded list. Clicking a row closes the dialog when shown as one, then asks the parent
 * ListHostFragment for its list fragment and refreshes the chosen entry into it. Subclasses must
 * set dataSource and adapter before the view is created.
 */
package me.belratro.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.georgiy.hardon.R;

import java.util.List;

import me.ads.user.MediaFile;
import me.ads.user.MediaItem;
import me.ads.user.MediaList;
import me.belratro.activity.MainActivity;
import me.belratro.callback.Callback;
import me.belratro.callback.ProgressCallback;
import me.belratro.request.CachedListRequest;
import me.belratro.ui.ObservableList;

/**
 * Side list of items loaded from {@link #dataSource}; a click opens the chosen list in the parent fragment.
 */
public abstract class BaseListFragment<T extends MediaFile, K extends MediaItem>
        extends DialogFragment {

    /**
     * Built by a subclass before onViewCreated, which uses it for loading and clicks without a
     * null check.
     */
    protected BaseListFragment<T, K>.ItemAdapter adapter;
    protected MainActivity activity;
    protected ListView listView;
    protected CachedListRequest<K> dataSource;
    /**
     * Null until the first load finishes, which is what makes onViewCreated start a request.
     */
    private List<K> items;

    @Override
    public void onAttach(Activity activity) {
        // The host must be a MainActivity, or this cast throws ClassCastException.
        this.activity = (MainActivity) activity;
        // Set while attaching, before any dialog is created, so a dialog shown by this fragment
        // has no title bar.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached here; the fragment manager adds the returned view to its container.
        return inflater.inflate(R.layout.f_side_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedState) {
        listView = (ListView) view.findViewById(R.id.side_listview);
        // Items kept from an earlier load are shown at once, so recreating the view does not fetch
        // again.
        if (getItems() != null)
            adapter.loadItems(getItems());
        else {
            dataSource.start(activity, new ProgressCallback<MediaList<K>>() {
                // One footer view is made for each request callback.
                private final View progressView = activity.getLayoutInflater().inflate(R.layout.side_list_progress, null);

                @Override
                public void onResult(MediaList<K> items) {
                    setItems(items);
                    adapter.loadItems(getItems());
                }

                @Override
                public void onFirstRetain() {
                    // Runs when the retain count goes from zero to one; the footer is added as not
                    // selectable.
                    listView.addFooterView(progressView, null, false);
                }

                @Override
                public void onLastRelease() {
                    // Runs only when the count returns to zero, so the footer stays while any
                    // holder still retains the callback.
                    listView.removeFooterView(progressView);
                }
            });
        }
        // Bound in both branches, so the list is set up even while a load is pending.
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(adapter);
    }

    protected void setItems(List<K> items) {
        this.items = items;
    }

    public List<? extends MediaItem> getItems() {
        return items;
    }

    protected abstract class ItemAdapter extends ArrayAdapter<ObservableList>
            implements ListView.OnItemClickListener {

        /**
         * Reads the outer activity field, so the adapter can only be built after onAttach.
         */
        ItemAdapter() {
            super(activity, R.layout.simple_list_item_activated_1);
        }

        /**
         * Replaces the adapter content with the fixed entries and the given items.
         * @param items loaded items, may be null
         */
        public abstract void loadItems(List<? extends MediaItem> items);

        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, long id) {

            // The parent must be a ListHostFragment; the cast is unchecked for T.
            final ListHostFragment<T> listHostFragment = (ListHostFragment<T>) getParentFragment();
            // Dismissal allows state loss, so a click after the state is saved does not throw.
            if (getShowsDialog())
                dismissAllowingStateLoss();

            listHostFragment.enqueue(new Callback<MediaListFragment2<T>>() {
                @Override
                public void onResult(MediaListFragment2<T> listFragment) {
                    // getItem returns the clicked row's ObservableList, which refreshes itself
                    // into the fragment the host supplies.
                    getItem(position).refresh(activity, listFragment);
                }
            });
        }
    }
}
