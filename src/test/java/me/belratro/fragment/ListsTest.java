package me.belratro.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.widget.ListAdapter;

import com.georgiy.hardon.R;

import me.belratro.Stand;
import me.belratro.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The sections of both tabs after signing in: a section's side list, and the list its entries
 * fill from the server's data.
 */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {
    private MainActivity main;

    @Before
    public void signIn() {
        main = Stand.signedIn().get();
    }

    /**
     * The shown tab's section whose side list has the given tag.
     */
    static ListHostFragment<?> host(MainActivity main, String sideListTag) {
        Fragment media = main.getSupportFragmentManager().getFragments().get(main.getSelectedTab());
        for (Fragment section : media.getChildFragmentManager().getFragments())
            if (section instanceof ListHostFragment && sideListTag.equals(((ListHostFragment<?>) section).tag))
                return (ListHostFragment<?>) section;
        return null;
    }

    /**
     * Opens a section from the menu, and its side list with the loaded entries.
     */
    static BaseListFragment<?, ?> sideList(MainActivity main, int menuItem, String tag, int entries) {
        shadowOf(main).clickMenuItem(menuItem);
        Stand.await(() -> host(main, tag) != null);
        ListHostFragment<?> host = host(main, tag);
        Stand.await(() -> host.getChildFragmentManager().findFragmentByTag(host.tag) != null);
        BaseListFragment<?, ?> side = (BaseListFragment<?, ?>) host.getChildFragmentManager().findFragmentByTag(host.tag);
        Stand.await(() -> side.adapter != null && side.adapter.getCount() == entries);
        return side;
    }

    /**
     * Picks an entry of the side list and waits for the list it fills.
     */
    static ListAdapter pick(BaseListFragment<?, ?> side, String entry, int items) {
        ListHostFragment<?> host = (ListHostFragment<?>) side.getParentFragment();
        int position = 0;
        while (!side.adapter.getItem(position).toString().equals(entry))
            position++;
        shadowOf(side.listView).performItemClick(position);
        Stand.await(() -> host.list.getListAdapter() != null && host.list.getSource() != null
                && host.list.getSource().getCount() == items);
        return host.list.getListAdapter();
    }

    @Test
    public void myMusicListsAllSavedSuggestedPopularAndAlbums() {
        // All audio, Saved, Suggested, Popular and the two albums.
        BaseListFragment<?, ?> side = sideList(main, R.id.action_user, SongsFragment.TAG, 6);
        pick(side, "All audio", 20);
        ListHostFragment<?> host = (ListHostFragment<?>) side.getParentFragment();
        assertTrue(host.list.getSource().hasMore());

        // The footer loads the next page.
        host.list.getListView().findViewById(R.id.list_footer).performClick();
        Stand.await(() -> host.list.getSource().getCount() == 25);

        pick(sideList(main, R.id.action_user, SongsFragment.TAG, 6), "Road", 8);
        // Picked again, a list starts from its first page.
        pick(sideList(main, R.id.action_user, SongsFragment.TAG, 6), "All audio", 20);
    }

    @Test
    public void myVideoListsAllWithMePopularAndAlbums() {
        main.getActionBar().setSelectedNavigationItem(MainActivity.VIDEO_POSITION);
        pick(sideList(main, R.id.action_user, AlbumsFragment.TAG, 6), "All videos", 6);
        pick(sideList(main, R.id.action_user, AlbumsFragment.TAG, 6), "Videos with me", 2);
    }

    @Test
    public void friendsAndGroupsShowTheirAudioAndVideo() {
        assertEquals(5, pick(sideList(main, R.id.action_friends, MediaListFragment.TAG, 3), "Boris Ivanov", 5).getCount());
        BaseListFragment<?, ?> groups = sideList(main, R.id.action_groups, MediaGridFragment.TAG, 2);
        pick(groups, groups.adapter.getItem(0).toString(), 4);

        // The video tab shows the same friend's and group's videos.
        main.getActionBar().setSelectedNavigationItem(MainActivity.VIDEO_POSITION);
        pick(sideList(main, R.id.action_friends, MediaListFragment.TAG, 3), "Boris Ivanov", 2);
        groups = sideList(main, R.id.action_groups, MediaGridFragment.TAG, 2);
        pick(groups, groups.adapter.getItem(0).toString(), 2);
    }
}
