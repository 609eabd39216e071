/*
 * Shows a list of friends loaded through a friends request and stored on the activity rather than
 * in the fragment. Its adapter wraps each friend in an owner list. The list type follows the
 * parent fragment: audio under AudioFragment, video under VideoTabFragment.
 */
package me.belratro.fragment;

import android.os.Bundle;

import java.util.List;

import me.ads.info.FriendsGetRequest;
import me.belratro.model.Friend;
import me.ads.user.MediaFile;
import me.ads.user.MediaItem;
import me.belratro.ui.AudioByOwnerList;
import me.belratro.ui.VideosByOwnerList;

public class MediaListFragment<T extends MediaFile> extends BaseListFragment<T, Friend> {
    public static final String TAG = MediaListFragment.class.getName();

    public MediaListFragment() {
        dataSource = new FriendsGetRequest();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        adapter = new ListItemCollector();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setItems(List<Friend> items) {
        // Friends live on the activity, so getItems returns whatever was last stored there.
        activity.setFriends(items);
    }

    @Override
    public List<Friend> getItems() {
        return activity.getFriends();
    }

    private class ListItemCollector extends ItemAdapter {
        @Override
        public void loadItems(List<? extends MediaItem> items) {
            BaseListFragment fragment = MediaListFragment.this;

            // Items are cast to friends unchecked; under any other parent, no entries are added.
            for (Friend friend : (List<? extends Friend>) items) {
                if (fragment.getParentFragment() instanceof AudioFragment)
                {
                    add(new AudioByOwnerList(friend));
                }
                else if (fragment.getParentFragment() instanceof VideoTabFragment)
                {
                    add(new VideosByOwnerList(friend));
                }
            }
        }
    }
}
