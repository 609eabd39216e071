/*
 * Checks app start under Robolectric. The launcher intent opens MainActivity with two tabs and
 * music selected, and a selected_tab extra selects video instead. The layout holds one view in the
 * slot beside the content, and the settings menu item starts Preferences.
 */
package me.belratro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import com.georgiy.hardon.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import me.belratro.activity.MainActivity;
import me.belratro.activity.Preferences;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensBothTabsAndSelectedTabPicksVideo() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.georgiy.hardon");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertEquals(2, activity.getActionBar().getTabCount());
        assertEquals(MainActivity.MUSIC_POSITION, activity.getSelectedTab());

        // A copy of the launcher intent, so the only difference between the two starts is the
        // extra.
        Intent video = new Intent(launch).putExtra("selected_tab", MainActivity.VIDEO_POSITION);
        activity = Robolectric.buildActivity(MainActivity.class, video).setup().get();
        assertEquals(MainActivity.VIDEO_POSITION, activity.getSelectedTab());
        // After setup, at least two fragments are attached.
        assertTrue(activity.getSupportFragmentManager().getFragments().size() >= 2);

        // The ad banner sits in the layout, and the menu opens the settings.
        assertTrue(activity.findViewById(R.id.content).getParent() instanceof ViewGroup);
        // The second child of the content view's parent, the banner's slot, must hold exactly one
        // view.
        assertEquals(1, ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.content).getParent()).getChildAt(1)).getChildCount());
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        // The settings item must start an activity whose class is Preferences.
        assertEquals(Preferences.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
