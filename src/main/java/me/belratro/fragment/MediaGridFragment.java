/*
 * Shows a grid of groups loaded through a groups request and stored on the activity rather than in
 * the fragment. Its adapter wraps each group in an album list. The list type follows the parent
 * fragment: audio under AudioPagerFragment, video under VideoPagerFragment.
 */
package me.belratro.fragment;

import android.os.Bundle;

import java.util.List;

import me.ads.info.GroupsGetRequest;
import me.belratro.model.Group;
import me.ads.user.MediaFile;
import me.ads.user.MediaItem;
import me.belratro.ui.AudioByAlbumList;
import me.belratro.ui.VideosByAlbumList;

public class MediaGridFragment<T extends MediaFile> extends BaseListFragment<T, Group> {
    public static final String TAG = MediaGridFragment.class.getName();

    public MediaGridFragment() {
        dataSource = new GroupsGetRequest();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        adapter = new GridItemCollector();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setItems(List<Group> items) {
        // Groups live on the activity, so getItems returns whatever was last stored there.
        activity.setGroups(items);
    }

    @Override
    public List<Group> getItems() {
        return activity.getGroups();
    }

    private class GridItemCollector extends ItemAdapter {
        @Override
        public void loadItems(List<? extends MediaItem> items) {
            BaseListFragment fragment = MediaGridFragment.this;

            // Items are cast to groups unchecked; under any other parent, no entries are added.
            for (Group group : (List<? extends Group>) items) {
                if (fragment.getParentFragment() instanceof AudioPagerFragment) {
                    add(new AudioByAlbumList(group));
                } else if (fragment.getParentFragment() instanceof VideoPagerFragment) {
                    add(new VideosByAlbumList(group));
                }
            }
        }
    }
}
