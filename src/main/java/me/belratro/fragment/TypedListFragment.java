/*
 * Builds the side-list rows for the songs and albums screens. Four fixed lists are chosen by
 * whether the fragment is a SongsFragment or an AlbumsFragment. These are followed by one row per
 * loaded playlist: an audio album list for songs, or an owner's video list for albums.
 */
package me.belratro.fragment;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import me.ads.user.MediaFile;
import me.ads.user.MediaItem;
import me.ads.user.Playlist;
import me.belratro.activity.MainActivity;
import me.belratro.ui.AllAudioList;
import me.belratro.ui.AllVideosList;
import me.belratro.ui.AudioAlbumList;
import me.belratro.ui.ObservableList;
import me.belratro.ui.PopularAudioList;
import me.belratro.ui.SavedAudioList;
import me.belratro.ui.SavedVideoList;
import me.belratro.ui.SuggestedMusicList;
import me.belratro.ui.VideoByOwnerList;
import me.belratro.ui.VideosWithMeScreen;

/**
 * {@link BaseListFragment} listing fixed entries followed by the loaded playlists.
 */
public abstract class TypedListFragment<T extends MediaFile> extends BaseListFragment<T, Playlist> {

    private Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Captured before the adapter is built, since every entry is constructed with it.
        context = getContext();
        // Must exist before the view is created, because the base class loads into it and sets it
        // on the ListView.
        adapter = new ItemListAdapter();
        super.onCreate(savedInstanceState);
    }

    private class ItemListAdapter extends BaseListFragment<T, Playlist>.ItemAdapter {

        /**
         * Re-added to the adapter on each loadItems call, ahead of the playlist rows.
         */
        final ArrayList<ObservableList> entries = new ArrayList<>();
        /**
         * The last playlists passed to loadItems; null until then.
         */
        List<Playlist> items;
        private TypedListFragment<T> owner = TypedListFragment.this;

        ItemListAdapter() {
            // fixed entries depend on the fragment type
            if (owner instanceof SongsFragment) {
                entries.add(new AllAudioList(context));
                entries.add(new SavedAudioList(context));
                entries.add(new SuggestedMusicList(context));
                entries.add(new PopularAudioList(context));
            } else if (owner instanceof AlbumsFragment) {
                entries.add(new AllVideosList(context));
                entries.add(new SavedVideoList(context));
                entries.add(new VideosWithMeScreen(context));
                entries.add(new MainActivity.PopularVideosLoader(context));
            }
            // items is still null here, so the adapter starts with only the fixed entries.
            loadItems(items);
        }

        @Override
        public void loadItems(List<? extends MediaItem> items) {
            // Clearing first makes repeated calls replace the rows; for example, a songs fragment
            // given three playlists ends with seven rows: four fixed and three albums.
            clear();
            for (ObservableList<T> list : entries)
                add(list);

            // A null list leaves only the fixed entries and keeps the previous items field.
            if (items != null) {
                this.items = (List<Playlist>) items;
                for (Playlist playlist : (List<Playlist>) items) {
                    // For any other subclass, no playlist rows are added.
                    if (owner instanceof SongsFragment)
                        add(new AudioAlbumList(context, playlist));
                    else if (owner instanceof AlbumsFragment)
                        add(new VideoByOwnerList(context, playlist));
                }
            }
        }
    }
}
