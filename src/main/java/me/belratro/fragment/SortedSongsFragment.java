/*
 * Sortable audio list whose sort names come from the music sort resource array. They are loaded in
 * onCreate, before the base class runs and before the menu is built.
 */
package me.belratro.fragment;

import android.os.Bundle;

import com.georgiy.hardon.R;

import me.ads.user.AudioFile;

public class SortedSongsFragment extends SortableListFragment<AudioFile> {
    public final static String TAG = SortedSongsFragment.class.getName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.sortNames = activity.getResources().getStringArray(R.array.music_sort_array);
        super.onCreate(savedInstanceState);
    }
}
