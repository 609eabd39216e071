/*
 * Settings screen that hosts a preference fragment, plus static helpers that other code calls to
 * find the download folders and the chosen video quality. The activity forwards resume, pause and
 * destroy to one optional lifecycle listener before calling super. The static helpers read the
 * process-wide default SharedPreferences, which the fragment also writes when a folder is picked,
 * so a saved folder is what the next getMusicFolder or getMoviesFolder call returns. The fragment
 * builds its list from XML, prunes entries by debug, region and download mode, wires a
 * folder-browser dialog to the two folder entries, and keeps the video-quality summary in step
 * with preference changes while it is resumed.
 */
package me.belratro.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.georgiy.hardon.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import me.ads.App;
import me.belratro.request.VideoRequest;
import me.belratro.view.AdFrame;

public class Preferences extends PreferenceActivity implements AdHost {
    /**
     * Holds at most one listener; each set replaces the previous one, and onStart and onStop are
     * not forwarded to it.
     */
    private ActivityLifecycleListener lifecycleListener;

    @Override
    public void setLifecycleListener(ActivityLifecycleListener lifecycleListener) {
        this.lifecycleListener = lifecycleListener;
    }

    /**
     * Preference keys for the saved music and movies folders; getFolder maps each Environment
     * directory type to one of them, and the fragment looks up its two folder entries by the same
     * keys.
     */
    private static final String DIRECTORY_MUSIC_KEY = "music_folder";
    private static final String DIRECTORY_MOVIES_KEY = "movies_folder";
    /**
     * Key inside the WARNING_SETTINGS file that the reset entry clears.
     */
    public static final String QUALITY_WARNING = "quality_warning_1";

    /**
     * Screen-derived default quality index, computed on the first getVideoQualityIndex call and
     * then reused for the life of the process; a stored VIDEO_QUALITY value takes precedence over
     * it.
     */
    private static Integer videoQualityIndex;

    public static final String VIDEO_QUALITY = "video_quality";
    public static final String WARNING_SETTINGS = "warning_settings";

    /**
     * Built when the class is loaded, so App.getContext() must already return a context by the
     * first use of Preferences.
     */
    private static SharedPreferences defaultPreferences =
      PreferenceManager.getDefaultSharedPreferences(App.getContext());

    @Override
    protected void onCreate(Bundle sis) {
        super.onCreate(sis);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        // A recreated activity gets its settings back from the saved state.
        if (sis == null)
            getFragmentManager().beginTransaction()
              .add(android.R.id.content, new SettingsFragment()).commit();
    }

    @Override
    protected void onResume() {
        if (lifecycleListener != null) lifecycleListener.onActivityResume();
        super.onResume();
    }

    @Override
    protected void onPause() {
        if (lifecycleListener != null) lifecycleListener.onActivityPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (lifecycleListener != null) {
            lifecycleListener.onActivityDestroy();
        }

        super.onDestroy();
    }

    /**
     * Both public getters go through getFolder and so may create directories as a side effect.
     */
    public static File getMusicFolder() {
        return getFolder(Environment.DIRECTORY_MUSIC);
    }

    public static File getMoviesFolder() {
        return getFolder(Environment.DIRECTORY_MOVIES);
    }

    /**
     * Download mode uses the app-specific external directory and ignores any saved setting.
     * Otherwise the saved path under the matching key is used, falling back to the public external
     * directory of that type, and the directory is created if missing.
     */
    private static File getFolder(String folderType) {
        File rootFolder;
        if (App.isDownloadMode()) {
            rootFolder = App.getContext().getExternalFilesDir(folderType);
        } else {
            Map<String, String> keyMap = new HashMap<String, String>();
            keyMap.put(Environment.DIRECTORY_MUSIC, DIRECTORY_MUSIC_KEY);
            keyMap.put(Environment.DIRECTORY_MOVIES, DIRECTORY_MOVIES_KEY);

            String key = keyMap.get(folderType);
            String value = Environment.getExternalStoragePublicDirectory(folderType).toString();

            rootFolder = new File(defaultPreferences.getString(key, value));

            if (!rootFolder.exists()) {
                rootFolder.mkdirs();
            }

            // While the path names a regular file, a counter is appended and that candidate is
            // created; the suffix builds on the previous path, so a file at /sdcard/Music leads to
            // /sdcard/Music0, then /sdcard/Music01, and so on.
            int i = 0;

            while (rootFolder.isFile()) {
                rootFolder = new File(rootFolder.getPath() + i);
                rootFolder.mkdirs();

                i += 1;
            }
        }

        return rootFolder;
    }

    /**
     * Returns the stored VIDEO_QUALITY preference parsed as an int, or the screen-derived default
     * when nothing is stored; a non-numeric stored string makes parseInt throw
     * NumberFormatException.
     */
    public static int getVideoQualityIndex(Activity activity) {
        if (videoQualityIndex == null) {
            // getRealMetrics needs API 17; older devices get index 4, the last entry of both
            // tables.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                DisplayMetrics displayMetrics = new DisplayMetrics();
                activity.getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);

                // Two tables indexed alike: the first is compared against the short screen side,
                // the second against the long side.
                int qualities[] = {180, 360, 480, 720, 1080};
                int hQualities[] = {360, 640, 854, 1280, 1920};

                int screenH = displayMetrics.heightPixels;
                int screenW = displayMetrics.widthPixels;

                /* Longer and shorter side of the screen */
                int vScreenSide;
                int hScreenSide;


                if (screenH > screenW) {
                    vScreenSide = screenH;
                } else {
                    vScreenSide = screenW;
                }

                if (screenH < screenW) {
                    hScreenSide = screenH;
                } else {
                    hScreenSide = screenW;
                }

                // Long side over short side, so the ratio is always at least 1.
                double screenRatio = ((double)vScreenSide) / hScreenSide;

                // Screens wider than 16:9 are matched by their short side against qualities; all
                // others by their long side against hQualities.
                if (screenRatio > 1.7777777777777777) {
                    // Picks the first index whose size plus a 6.25% margin is not below the screen
                    // side, and clamps to the last index if the loop runs past the end. Example
                    // 1080x2340, ratio about 2.17: 720*1.0625 = 765 is below 1080 but 1080*1.0625
                    // = 1147.5 is not, giving index 4.
                    int i = -1;

                    do {
                        i++;
                    } while (i < qualities.length && qualities[i] * 1.0625 < hScreenSide);

                    videoQualityIndex = i == qualities.length ? qualities.length - 1 : i;
                } else {
                    // Example 720x1280, ratio exactly 16:9, so this branch: 854*1.0625 = 907.4 is
                    // below 1280 but 1280*1.0625 = 1360 is not, giving index 3.
                    int i = -1;

                    do {
                        i++;
                    } while (i < hQualities.length && hQualities[i] * 1.0625 < vScreenSide);

                    videoQualityIndex = i == hQualities.length ? hQualities.length - 1 : i;
                }
            } else {
                videoQualityIndex = 4;
            }
        }

        // The default is passed as a string because the preference is stored and parsed as a
        // string.
        String qualityString = defaultPreferences.getString(VIDEO_QUALITY, videoQualityIndex + "");

        return Integer.parseInt(qualityString);
    }

    /**
     * Fragment that shows and edits the settings; its listeners read and write the outer class's
     * static defaultPreferences.
     */
    public static class SettingsFragment extends PreferenceFragment {
        private Preference musicFolderPref;
        private Preference moviesFolderPref;

        /**
         * Any preference change, whatever its key, refreshes the video-quality summary; it is
         * registered only between onResume and onPause.
         */
        SharedPreferences.OnSharedPreferenceChangeListener preferenceListener =
          new SharedPreferences.OnSharedPreferenceChangeListener() {
              @Override
              public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                  updateVideoQualitySummary();
              }
          };

        @Override
        public void onCreate(Bundle sis) {
            super.onCreate(sis);
            // The entries must be inflated before any findPreference call below, which would
            // otherwise return null.
            addPreferencesFromResource(R.xml.preferences);

            updateVideoQualitySummary();
            findPreference("version").setSummary(App.getVersionName());

            // Debug builds fill in the store and package summaries; other builds drop the whole
            // debug entry.
            if (App.isDebug()) {
                char[] store = "ru".toCharArray();
                store[0] = Character.toUpperCase(store[0]);
                findPreference("store").setSummary(new String(store));
                findPreference("package").setSummary(App.packageName);
            } else {
                getPreferenceScreen().removePreference(findPreference("debug"));
            }

            Preference resetPref = findPreference("reset_warnings");
            // Both folder entries are looked up before the region check removes the music entry,
            // so the field stays non-null and the listener and summary calls below still work on
            // the detached entry.
            musicFolderPref = findPreference(DIRECTORY_MUSIC_KEY);
            moviesFolderPref = findPreference(DIRECTORY_MOVIES_KEY);

            if (App.isRegionTwo()) {
                // Region two hides only the music folder entry from the download category.
                PreferenceCategory pc = (PreferenceCategory) findPreference("prefs_download");
                pc.removePreference(findPreference(DIRECTORY_MUSIC_KEY));
            }

            // In download mode the folders come from getExternalFilesDir and cannot be chosen, so
            // the whole download category is removed and no pickers are wired.
            if (App.isDownloadMode()) {
                ((PreferenceScreen)findPreference("prefs_screen"))
                  .removePreference(findPreference("prefs_download"));
            } else {
                Preference.OnPreferenceClickListener folderClickListener =
                        new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(final Preference pref) {
                                // A new dialog is built on each click; the single empty item only
                                // makes AlertDialog create a ListView, whose adapter is replaced
                                // below.
                                AlertDialog.Builder builder =
                                        new AlertDialog.Builder(getActivity());
                                builder.setItems(new String[]{""}, null);
                                builder.setTitle(pref.getTitle());
                                // A null listener still creates the button; its real handler is
                                // attached by the adapter after show.
                                builder.setPositiveButton(android.R.string.ok, null);

                                AlertDialog dialog = builder.create();
                                // Must be shown before getButton is called, since the dialog's
                                // buttons do not exist until then.
                                dialog.show();

                                // Directory browser behind the dialog's list; entries holds the
                                // current folder's listing, with the parent folder at index 0 when
                                // hasParent is true.
                                class FolderAdapter extends ArrayAdapter<String>
                                  implements AdapterView.OnItemClickListener {

                                    class ViewHolder {
                                        TextView label;
                                    }
                                    private LayoutInflater inflater;
                                    private AlertDialog dialog;
                                    private ArrayList<File> entries;
                                    private boolean hasParent;

                                    FolderAdapter(AlertDialog dialog) {
                                        super(dialog.getContext(), 0);
                                        this.inflater =
                                                (LayoutInflater) getContext()
                                                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                        this.dialog = dialog;

                                        // Setting the button's own click listener replaces the
                                        // dialog's handler, so the dialog no longer dismisses
                                        // itself and this handler dismisses it. The button text is
                                        // the current folder path set by browseTo, and that text
                                        // is what gets saved.
                                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                                                new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        Button b = (Button) v;
                                                        String value = b.getText().toString();

                                                        pref.setSummary(value);

                                                        // Only the two folder entries get this click
                                                        // listener, so every click that reaches here sets
                                                        // one of the two keys.
                                                        String key = null;

                                                        if (pref == musicFolderPref) {
                                                            key = DIRECTORY_MUSIC_KEY;
                                                        } else if (pref == moviesFolderPref) {
                                                            key = DIRECTORY_MOVIES_KEY;
                                                        }

                                                        SharedPreferences.Editor editor =
                                                                defaultPreferences.edit();
                                                        editor.putString(key, value);
                                                        // apply writes to disk asynchronously, but the
                                                        // in-memory value is visible to getMusicFolder and
                                                        // getMoviesFolder at once.
                                                        editor.apply();

                                                        FolderAdapter.this.dialog.dismiss();

                                                    }
                                                }
                                        );

                                        // Browsing starts from the folder currently in effect,
                                        // which getFolder has already created if it was missing.
                                        File defaultFile = null;
                                        if (pref == musicFolderPref) {
                                            defaultFile = getMusicFolder();
                                        } else if (pref == moviesFolderPref) {
                                            defaultFile = getMoviesFolder();
                                        }
                                        browseTo(defaultFile);
                                    }

                                    @Override
                                    public View getView(int position, View view, ViewGroup parent) {
                                        ViewHolder viewHolder;

                                        // A recycled view without a holder tag is inflated fresh
                                        // rather than reused.
                                        if (view == null || view.getTag() == null) {
                                            view = inflater.inflate(
                                                    android.R.layout.simple_list_item_1, parent, false);

                                            viewHolder = new ViewHolder();
                                            viewHolder.label = (TextView) view.findViewById(android.R.id.text1);
                                            view.setTag(viewHolder);
                                        } else {
                                            viewHolder = (ViewHolder) view.getTag();
                                        }

                                        // When hasParent, row 0 is the parent folder and is shown
                                        // as two dots instead of its name.
                                        String label = hasParent && position == 0
                                                ? ".." :
                                                entries.get(position).getName();

                                        viewHolder.label.setText(label);

                                        return view;
                                    }

                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        // The position maps straight into entries because the
                                        // parent also sits at index 0 there.
                                        File file = entries.get(position);

                                        // The root directory has no parent entry to open
                                        if (file != null && file.isDirectory()) {
                                            browseTo(file);
                                            // entries was replaced and getCount reads its size, so
                                            // the list must be told to redraw.
                                            notifyDataSetChanged();
                                        }
                                    }

                                    private void browseTo(File file) {
                                        // Hidden entries are dropped and plain files are kept
                                        // beside directories, though clicking a file does nothing;
                                        // an unreadable folder gives an empty list.
                                        entries = filterFiles(file.listFiles(), false, false);

                                        // Only the external storage root gets no parent row; from
                                        // a saved folder outside it, parents can be followed up to
                                        // the filesystem root, whose parent is null.
                                        hasParent = !file.equals(Environment.getExternalStorageDirectory());

                                        if (hasParent) {
                                            entries.add(0, file.getParentFile());
                                        }

                                        // The button label always tracks the current folder and is
                                        // the value saved on click.
                                        dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                                                .setText(file.getAbsolutePath());
                                    }

                                    private ArrayList<File> filterFiles(File[] files, boolean onlyDirs,
                                                                        boolean showHidden) {
                                        ArrayList<File> filteredFiles = new ArrayList<File>();

                                        // Unreadable directories list as null
                                        if (files == null) {
                                            return filteredFiles;
                                        }

                                        for (File file : files) {
                                            if ((!onlyDirs || file.isDirectory()) &&
                                                    (showHidden || !file.isHidden())) {
                                                filteredFiles.add(file);
                                            }
                                        }

                                        // Sorted by File's natural order, which compares path
                                        // strings, so files and folders are interleaved by name.
                                        Collections.sort(filteredFiles);

                                        return filteredFiles;
                                    }

                                    @Override
                                    public int getCount() {
                                        return entries.size();
                                    }
                                }

                                // The constructor already calls browseTo, so entries is filled
                                // before the adapter is attached.
                                FolderAdapter adapter = new FolderAdapter(dialog);
                                ListView listView = dialog.getListView();
                                listView.setAdapter(adapter);
                                listView.setOnItemClickListener(adapter);

                                // Returning true marks the click as handled.
                                return true;
                            }
                        };

                musicFolderPref.setOnPreferenceClickListener(folderClickListener);
                moviesFolderPref.setOnPreferenceClickListener(folderClickListener);

                // Setting these summaries also creates the folders if missing, since getFolder
                // calls mkdirs.
                musicFolderPref.setSummary(getMusicFolder().getPath());
                moviesFolderPref.setSummary(getMoviesFolder().getPath());
            }

            resetPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Warnings live in their own private preferences file. Only
                    // QUALITY_WARNING is cleared.
                    SharedPreferences prefs = getActivity()
                      .getSharedPreferences(WARNING_SETTINGS, Context.MODE_PRIVATE);

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.remove(QUALITY_WARNING);
                    editor.apply();
                    Toast.makeText(getActivity(), R.string.warnings_reset,
                      Toast.LENGTH_SHORT).show();

                    return true;
                }
            });
        }

        private void updateVideoQualitySummary() {
            // The index from getVideoQualityIndex is used directly on VideoRequest.qualityNames,
            // so a stored quality value must lie within that array's bounds.
            findPreference(VIDEO_QUALITY).setSummary(VideoRequest
              .qualityNames[getVideoQualityIndex(getActivity())]);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            // Climbs from the fragment's view to the nearest LinearLayout ancestor and appends an
            // AdFrame there, after the list; such an ancestor must exist, or the walk ends in a
            // failed cast or a null parent.
            ViewGroup vg = (ViewGroup)view;

            while (!(vg instanceof LinearLayout)) {
                vg = (ViewGroup)vg.getParent();
            }

            vg.addView(new AdFrame(getActivity()));
        }

        @Override
        public void onResume() {
            // Registered on the screen's own SharedPreferences so the summary follows edits made
            // through the quality entry; unregistering in onPause stops updates while the screen
            // is hidden.
            getPreferenceScreen().getSharedPreferences()
              .registerOnSharedPreferenceChangeListener(preferenceListener);
            super.onResume();
        }

        @Override
        public void onPause() {
            getPreferenceScreen().getSharedPreferences()
              .unregisterOnSharedPreferenceChangeListener(preferenceListener);
            super.onPause();
        }
    }
}
