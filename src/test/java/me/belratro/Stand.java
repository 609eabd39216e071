package me.belratro;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.georgiy.hardon.R;

import java.util.function.BooleanSupplier;

import me.ads.user.AudioFile;
import me.ads.user.VideoFile;
import me.belratro.activity.LoginActivity;
import me.belratro.activity.MainActivity;
import me.belratro.activity.Preferences;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.android.controller.ActivityController;

import stub.StubServer;

/**
 * What the tests share: the stand-in server, and waiting for the app's background tasks.
 */
public final class Stand {

    /**
     * The stand-in server, with its data as the file gives it.
     */
    public static void server() {
        newProcess();
        StubServer.start();
        StubServer.reset();
    }

    /**
     * Robolectric keeps class statics from test to test, where the app would have a new process:
     * the settings and folders kept from their first use are bound to this test's app.
     */
    public static void newProcess() {
        ReflectionHelpers.setStaticField(Preferences.class, "defaultPreferences",
                PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()));
        ReflectionHelpers.setStaticField(AudioFile.class, "defaultDirectory", null);
        ReflectionHelpers.setStaticField(VideoFile.class, "defaultDirectory", null);
    }

    /**
     * A section that needs an account parks the sign-in and opens LoginActivity.
     */
    public static LoginActivity openLogin(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.action_user);
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, login).setup().get();
    }

    public static void submit(LoginActivity activity, String login, String password) {
        ((EditText) activity.findViewById(R.id.login)).setText(login);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.sign_in).performClick();
    }

    /**
     * Signs in as the main account from the main screen, as the user does.
     */
    public static ActivityController<MainActivity> signedIn() {
        server();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        LoginActivity login = openLogin(main.get());
        submit(login, "anna@example.com", "пароль1");
        await(login::isFinishing);
        return main;
    }

    /**
     * Runs the main looper until the condition holds, while background tasks go on.
     */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
