/*
 * Shows a sortable list of video search results with three extra menu filters: HD, no restrictions
 * and duration. Selecting one works out the new option value, sometimes through a warning or
 * choice dialog, and passes it to applyFilter. applyFilter updates the menu item, stores the
 * option on the search request and reruns the search on the current source. Each time the menu is
 * created, it is drawn from the stored options.
 */
package me.belratro.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;

import com.georgiy.hardon.R;

import me.ads.info.VideoSearchRequest;
import me.ads.user.VideoFile;
import me.belratro.callback.ProgressCallback;
import me.belratro.ui.ObservableList;
import me.belratro.ui.VideoSearchList;

public class VideoListFragment extends SortableListFragment<VideoFile> {
    private String[] durations;
    public static final String TAG = VideoListFragment.class.getName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        sortNames = activity.getResources().getStringArray(R.array.video_sort_array);
        // durations is indexed by the stored duration option, both for the menu title and the
        // choice dialog.
        durations = activity.getResources().getStringArray(R.array.video_durations);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.search_video, menu);

        VideoSearchRequest search = (VideoSearchRequest) getSearchRequest();

        menu.findItem(R.id.action_quality).setChecked(search.isHd());
        menu.findItem(R.id.no_restrictions).setChecked(search.isAdult());
        menu.findItem(R.id.action_duration).setTitle(durations[search.getDuration()]);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_quality || id == R.id.action_duration || id == R.id.no_restrictions) {
            SparseArray<String> filters = new SparseArray<>();
            filters.put(R.id.action_duration, "duration");
            filters.put(R.id.action_quality, "hd");
            filters.put(R.id.no_restrictions, "adult");

            final String key = filters.get(id);

            int value = getSearchRequest().getSortOption(key);
            // For the two toggles, any non-zero value counts as on and the next value flips
            // between 0 and 1; for duration, value is a list index.
            boolean prevValue = value != 0;
            final int nextParam = prevValue ? 0 : 1;

            switch (id) {
                case R.id.action_quality:
                    SharedPreferences sharedPreferences = activity.getSharedPreferences("warning_settings", Activity.MODE_PRIVATE);

                    // Turning HD off warns once: only pressing OK clears quality_warning_1 and
                    // applies the filter. Without the warning, the case falls through and applies
                    // it directly.
                    if (prevValue && sharedPreferences.getBoolean("quality_warning_1", true)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setMessage(R.string.not_all_video);
                        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                editor.putBoolean("quality_warning_1", false);
                                editor.apply();

                                applyFilter(item, key, nextParam);
                            }
                        });

                        AlertDialog dialog = builder.show();

                        TextView messageView = (TextView) dialog.findViewById(android.R.id.message);
                        // Lets links in the warning message respond to taps.
                        messageView.setMovementMethod(LinkMovementMethod.getInstance());

                        break;
                    }
                case R.id.no_restrictions:
                    applyFilter(item, key, nextParam);
                    break;
                case R.id.action_duration:
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    // The current index is preselected, and picking it again only closes the
                    // dialog.
                    builder.setSingleChoiceItems(durations, value, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (which != value) {
                                applyFilter(item, key, which);
                            }
                        }
                    });
                    builder.create().show();
                    break;
            }
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * For example, duration index 2 sets the item title to durations[2], stores 2 under "duration"
     * and searches again with 2.
     */
    private void applyFilter(MenuItem item, String key, Integer value) {
        switch (key) {
            case "hd":
            case "adult":
                item.setChecked(value == 1);
                break;
            case "duration":
                item.setTitle(durations[value]);
        }
        getSearchRequest().saveSortOption(key, value);

        VideoSearchList source = (VideoSearchList) list.getSource();
        // Without a search list source, the option is saved and the menu updated, but no search
        // runs.
        if (source == null) return;

        // Results replace the list source, and the refresh indicator shows on the first retain and
        // hides on the last release.
        source.search(key, activity, new ProgressCallback<ObservableList<VideoFile>>() {
            @Override
            public void onResult(ObservableList<VideoFile> videos) {
                list.setSource(videos);
            }

            @Override
            public void onFirstRetain() {
                list.showRefreshing();
            }

            @Override
            public void onLastRelease() {
                list.hideRefreshing();
            }
        }, value);
    }
}
