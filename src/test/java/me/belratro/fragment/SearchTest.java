/*
 * Runs searches from the action bar's search field and checks the results, their order, the
 * filters and the saved queries. Submitting the search starts an activity intent, which the test
 * feeds back into MainActivity with newIntent. The results fragment is then found by tag in the
 * selected tab's child fragments. The titles helper waits for an exact result count before reading
 * the titles. chooseFromMenu resets the dialog shadow first, so the latest dialog is always the
 * one its click opened.
 */
package me.belratro.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.SimpleCursorAdapter;

import com.georgiy.hardon.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.ads.info.AudioSearchRequest;
import me.ads.user.MediaFile;
import me.belratro.Stand;
import me.belratro.activity.MainActivity;
import me.belratro.ui.ObservableList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void signIn() {
        controller = Stand.signedIn();
        main = controller.get();
    }

    private View searchField() {
        return shadowOf(main).getOptionsMenu().findItem(R.id.action_search).getActionView();
    }

    /**
     * Types the query into the action bar's field and submits it; MainActivity gets the search.
     */
    private SortableListFragment<?> search(String query, String tag) {
        ((AutoCompleteTextView) searchField().findViewById(R.id.autocomplete_view)).setText(query);
        // The click records a started activity rather than showing it; newIntent hands that intent
        // to the running activity.
        searchField().findViewById(R.id.search_button).performClick();
        controller.newIntent(shadowOf(main).getNextStartedActivity());
        Fragment media = main.getSupportFragmentManager().getFragments().get(main.getSelectedTab());
        Stand.await(() -> media.getChildFragmentManager().findFragmentByTag(tag) != null);
        return (SortableListFragment<?>) media.getChildFragmentManager().findFragmentByTag(tag);
    }

    private static List<String> titles(SortableListFragment<?> search, int count) {
        // The wait covers the list being unset, its source being null and a partial load; it ends
        // only at exactly count items.
        Stand.await(() -> search.list != null && search.list.getSource() != null && search.list.getSource().getCount() == count);
        ObservableList<? extends MediaFile> list = search.list.getSource();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++)
            titles.add(list.getItem(i).getTitle());
        return titles;
    }

    private void chooseFromMenu(int item, int choice) {
        // Without the reset, a dialog from an earlier step could be taken for the one this click
        // opens.
        ShadowAlertDialog.reset();
        shadowOf(main).clickMenuItem(item);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
    }

    @Test
    public void audioSearchFillsTheSearchSectionInTheServersOrder() {
        SortableListFragment<?> search = search("night", SortedSongsFragment.TAG);
        assertEquals(Arrays.asList("Ivory Coastline - Night Market", "Pale Comet - Northern Night",
                "Orbit Garden - Nightjar Lullaby", "Copper Lanes - Midnight Diner", "Glass Harbor - Night Ferry"),
                titles(search, 5));
    }

    @Test
    public void sortDialogRerunsTheSearchAndKeepsTheOrder() {
        SortableListFragment<?> search = search("night", SortedSongsFragment.TAG);
        titles(search, 5);
        // Sort choice 1 puts Pale Comet first and Ivory Coastline last, the reverse of their
        // places in the server's order.
        chooseFromMenu(R.id.action_sort, 1);
        Stand.await(() -> search.list.getSource().getItem(0).getTitle().equals("Pale Comet - Northern Night")
                && search.list.getSource().getItem(4).getTitle().equals("Ivory Coastline - Night Market"));
        // A new request also carries sort order 1, so the choice is kept for later searches.
        assertEquals(1, new AudioSearchRequest("any").getSortOrder());
    }

    @Test
    public void videoFiltersReachTheSearch() {
        main.getActionBar().setSelectedNavigationItem(MainActivity.VIDEO_POSITION);
        // HD is on by default: only the video with HD files.
        SortableListFragment<?> search = search("sea", VideoListFragment.TAG);
        // With the HD filter on by default, only 1 of the sea videos matches.
        assertEquals(Arrays.asList("Sea Kayaking at Dawn"), titles(search, 1));

        // Turning HD off shows the notice first.
        ShadowAlertDialog.reset();
        // Turning HD off first shows a notice; accepting it reruns the search, which then finds 4
        // videos.
        shadowOf(main).clickMenuItem(R.id.action_quality);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        titles(search, 4);

        // Short is under ten minutes, long over twenty.
        chooseFromMenu(R.id.action_duration, 1);
        assertEquals(Arrays.asList("Seaside Acoustic Set"), titles(search, 1));
        chooseFromMenu(R.id.action_duration, 2);
        titles(search, 2);
    }

    @Test
    public void emptyVideoQuerySearchesEverything() {
        main.getActionBar().setSelectedNavigationItem(MainActivity.VIDEO_POSITION);
        // HD and no adult videos, by the defaults.
        titles(search("", VideoListFragment.TAG), 4);
    }

    @Test
    public void savedQueryIsOfferedAgainForAPrefix() {
        titles(search("night", SortedSongsFragment.TAG), 5);
        SimpleCursorAdapter offers = (SimpleCursorAdapter) ((AutoCompleteTextView) searchField()
                .findViewById(R.id.autocomplete_view)).getAdapter();
        Stand.await(() -> {
            // The query may be saved asynchronously, so the test polls until the prefix "nig"
            // returns "night" in the first column of the first row.
            Cursor cursor = offers.runQueryOnBackgroundThread("nig");
            return cursor.moveToFirst() && cursor.getString(0).equals("night");
        });
        // A prefix that no saved query starts with returns an empty cursor.
        assertTrue(offers.runQueryOnBackgroundThread("xyz").getCount() == 0);
    }
}
