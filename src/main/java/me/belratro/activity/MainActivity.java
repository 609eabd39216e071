/*
 * Builds the two tab fragments once, reusing those that the fragment manager restored by tag, and
 * switches which one is visible from the action-bar tabs. The selected tab comes from the intent
 * extra, then the saved state, then the music tab. Each incoming intent, first or new, goes
 * through handleIntent for searches, opened audio files and the player's playlist restore. The
 * activity also keeps the groups and friends lists that callers set, and defines the
 * popular-videos list.
 */
package me.belratro.activity;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.view.Menu;
import android.view.MenuItem;

import com.georgiy.hardon.R;

import java.util.List;

import me.ads.user.VideoFile;
import me.belratro.fragment.BaseMediaFragment;
import me.belratro.fragment.PlaylistFragment;
import me.belratro.fragment.VideoFragment;
import me.belratro.model.Friend;
import me.belratro.model.Group;
import me.belratro.provider.MySuggestionProvider;
import me.belratro.request.LocalListTask;
import me.belratro.ui.VideoList;

/**
 * The main screen: a music tab and a video tab, each a BaseMediaFragment, above the ad banner.
 */
public class MainActivity extends CallbackActivity implements ActionBar.TabListener {
    /**
     * These values are indexes into tabs and also action-bar tab positions, because the tabs are
     * added in the same order.
     */
    public static final int MUSIC_POSITION = 0;
    public static final int VIDEO_POSITION = 1;
    private static final String SELECTED_TAB = "selected_tab";

    /**
     * Indexed by tab position and filled in onCreate before any tab is selected, so onTabSelected
     * can reach both entries.
     */
    private final BaseMediaFragment<?>[] tabs = new BaseMediaFragment<?>[2];
    private List<Group> groups;
    private List<Friend> friends;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_main);

        String[] tags = {PlaylistFragment.TAG, VideoFragment.TAG};
        android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < tabs.length; i++) {
            // After a configuration change the manager has already restored the fragments, so they
            // are found by tag instead of being added twice.
            tabs[i] = (BaseMediaFragment<?>) getSupportFragmentManager().findFragmentByTag(tags[i]);
            if (tabs[i] == null) {
                tabs[i] = i == MUSIC_POSITION ? new PlaylistFragment() : new VideoFragment();
                transaction.add(R.id.content, tabs[i], tags[i]);
            }
        }
        // Committed synchronously so the fragments are in the manager before
        // setSelectedNavigationItem below triggers onTabSelected, which shows and hides them.
        transaction.commitNow();

        ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        // Tabs are added unselected, so no selection fires until the wanted index is known.
        actionBar.addTab(actionBar.newTab().setText(R.string.music).setTabListener(this), false);
        actionBar.addTab(actionBar.newTab().setText(R.string.video).setTabListener(this), false);
        int tab = savedInstanceState != null ? savedInstanceState.getInt(SELECTED_TAB) : MUSIC_POSITION;
        // The extra wins over saved state: with 1 saved and an extra of 0, the music tab is shown;
        // with neither, MUSIC_POSITION is used.
        actionBar.setSelectedNavigationItem(getIntent().getIntExtra(SELECTED_TAB, tab));
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the intent being handled.
        setIntent(intent);
        // The tab changes only when the extra is present, unlike onCreate, which always selects
        // one.
        if (intent.hasExtra(SELECTED_TAB))
            getActionBar().setSelectedNavigationItem(intent.getIntExtra(SELECTED_TAB, MUSIC_POSITION));
        handleIntent(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(SELECTED_TAB, getSelectedTab());
    }

    /**
     * A search goes to the tab that sent it, an audio file opens in the music tab's downloaded
     * files, and the player's notification brings back its playlist.
     */
    private void handleIntent(Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_SEARCH.equals(action)) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            // The query is stored in the recent suggestions before the search runs, so it shows up
            // as a suggestion next time.
            new SearchRecentSuggestions(this, MySuggestionProvider.AUTHORITY, MySuggestionProvider.MODE)
                    .saveRecentQuery(query, null);
            tabs[getSelectedTab()].search(query);
        } else if (Intent.ACTION_VIEW.equals(action) && intent.getData() != null) {
            // Selecting the tab first lets onTabSelected show the music fragment before it loads
            // the data URI.
            getActionBar().setSelectedNavigationItem(MUSIC_POSITION);
            tabs[MUSIC_POSITION].loadUri(intent.getData());
        } else if (PlaylistFragment.ACTION_RESTORE_PLAYLIST.equals(action)) {
            getActionBar().setSelectedNavigationItem(MUSIC_POSITION);
            ((PlaylistFragment) tabs[MUSIC_POSITION]).restorePlaylist();
        }
    }

    public int getSelectedTab() {
        return getActionBar().getSelectedNavigationIndex();
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction unused) {
        android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < tabs.length; i++) {
            // Both fragments are shown or hidden on every selection, so the other tab stays in
            // memory with its state.
            if (i == tab.getPosition())
                transaction.show(tabs[i]);
            else
                transaction.hide(tabs[i]);
            // Only the shown tab adds its items to the action bar.
            tabs[i].setMenuVisibility(i == tab.getPosition());
        }
        transaction.commitNow();
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction unused) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction unused) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            startActivity(new Intent(this, Preferences.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public List<Group> getGroups() {
        return groups;
    }

    public void setGroups(List<Group> groups) {
        this.groups = groups;
    }

    public List<Friend> getFriends() {
        return friends;
    }

    public void setFriends(List<Friend> friends) {
        this.friends = friends;
    }

    /**
     * The popular videos, as PopularAudioRequest gives the popular audio.
     */
    public static class PopularVideosLoader extends VideoList {
        /**
         * Builds its list from a LocalListTask on the video.getPopular method with no site method,
         * titled with the popular string.
         */
        public PopularVideosLoader(Context context) {
            initWithResource(context, R.string.popular, new LocalListTask<VideoFile>("video.getPopular", null));
        }
    }
}
