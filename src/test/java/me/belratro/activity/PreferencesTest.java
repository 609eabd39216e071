/*
 * Drives the settings screen under Robolectric. The first test checks the summaries for version,
 * video quality and music folder, works the folder chooser dialog, resets warnings, and checks
 * that a recreated screen does not show its settings twice. The second test marks the app
 * debuggable and expects the debug category with its package and store summaries. Before each
 * test, Stand.newProcess points the statics that Preferences and the file classes keep at the
 * current test's app, because Robolectric does not clear them between tests.
 */
package me.belratro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import me.belratro.Stand;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    @Before
    public void newProcess() {
        Stand.newProcess();
    }

    private PreferenceFragment open(ActivityController<Preferences> controller) {
        Preferences activity = controller.setup().get();
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void settingsShowVersionQualityFoldersAndResetWarnings() {
        Context app = RuntimeEnvironment.getApplication();
        PreferenceFragment settings = open(Robolectric.buildActivity(Preferences.class));
        assertEquals("1.0", settings.findPreference("version").getSummary());
        assertNull("the debug category is only in debug builds", settings.findPreference("debug"));

        // The quality summary follows the stored value.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("video_quality", "1").commit();
        // The summary is read after the stored value changes, so it must follow the preference's
        // current value, not the one at opening.
        assertEquals("360p", settings.findPreference("video_quality").getSummary());

        // The folder chooser browses into a folder and saves it.
        File chosen = new File(Preferences.getMusicFolder(), "chosen");
        assertTrue(chosen.mkdirs());
        settings.findPreference("music_folder").performClick(settings.getPreferenceScreen());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView folders = dialog.getListView();
        // Each row's view is built from the adapter to read its text, and a row whose text is
        // chosen is clicked.
        for (int i = 0; i < folders.getCount(); i++)
            if (((TextView) folders.getAdapter().getView(i, null, folders)).getText().toString().equals("chosen"))
                shadowOf(folders).performItemClick(i);
        // The positive button saves the choice, which must then be both the folder Preferences
        // returns and the summary shown.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(chosen, Preferences.getMusicFolder());
        assertEquals(chosen.getPath(), settings.findPreference("music_folder").getSummary());
        // The stored music_folder value is removed before the rest of the test.
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("music_folder").commit();

        // Reset brings back the quality warning.
        SharedPreferences warnings = app.getSharedPreferences(Preferences.WARNING_SETTINGS, 0);
        warnings.edit().putBoolean(Preferences.QUALITY_WARNING, false).commit();
        settings.findPreference("reset_warnings").performClick(settings.getPreferenceScreen());
        // The test does not check right after the click; it waits, up to Stand.await's 15 seconds,
        // for the key to disappear.
        Stand.await(() -> !warnings.contains(Preferences.QUALITY_WARNING));

        // A recreated screen shows its settings once.
        ActivityController<Preferences> controller = Robolectric.buildActivity(Preferences.class);
        // Counts the children of the fragment view's parent, the content container, before
        // recreation.
        int shown = ((ViewGroup) open(controller).getView().getParent()).getChildCount();
        controller.recreate();
        // The same count after recreate shows the settings fragment was not added a second time.
        assertEquals(shown, ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildCount());
    }

    @Test
    public void debugBuildShowsTheDebugCategory() {
        // FLAG_DEBUGGABLE is set on the shared application info before the screen opens, so the
        // screen takes its debug branch.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        PreferenceFragment settings = open(Robolectric.buildActivity(Preferences.class));
        assertNotNull(settings.findPreference("debug"));
        assertEquals("com.georgiy.hardon", settings.findPreference("package").getSummary());
        // The store summary must hold some text, whatever it is.
        assertFalse(settings.findPreference("store").getSummary().toString().isEmpty());
    }
}
