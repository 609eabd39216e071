package me.belratro.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.georgiy.hardon.R;

import java.io.File;
import java.net.URI;

import me.ads.App;
import me.ads.PrefStore;
import me.ads.WebCookieManager;
import me.ads.info.UsersGetRequest;
import me.ads.info.AudioDeleteRequest;
import me.ads.user.AudioFile;
import me.belratro.Stand;
import me.belratro.activity.LoginActivity;
import me.belratro.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private LoginActivity login;

    @Before
    public void openLogin() {
        Stand.server();
        login = Stand.openLogin(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    private AlertDialog awaitDialog() {
        Stand.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void answer(AlertDialog dialog, String text) {
        View view = shadowOf(dialog).getView();
        // The security check asks with a field alone, the captcha with its image above one.
        EditText field = view instanceof EditText ? (EditText) view : (EditText) ((ViewGroup) view).getChildAt(1);
        field.setText(text);
        ShadowAlertDialog.reset();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void signingInKeepsAccountTokenAndSessionThenPreloads() throws Exception {
        Stand.submit(login, "anna@example.com", "пароль1");
        Stand.await(login::isFinishing);
        assertTrue(AuthRequest.hasPhoneAccount());
        assertNotNull(PrefStore.get("access_token"));
        assertTrue(BaseRequest.hasSession());
        // The session outlives the process: a new process's cookie handler still has it.
        assertTrue(new WebCookieManager().getCookieStore().get(URI.create("https://vk.com/")).toString().contains("remixsid"));
        // The preloaded users.get keeps the current user.
        Stand.await(() -> new File(App.getContext().getFilesDir(), "user").exists());
        // Another user loaded by id, or an id that has no user, leaves Anna current.
        assertEquals("Boris Ivanov", new UsersGetRequest(2).loadUsers().get(0).getTitle());
        assertTrue(new UsersGetRequest(99).loadUsers().isEmpty());
        assertEquals(1, UsersGetRequest.getCurrentUser().getId());
    }

    @Test
    public void wrongPasswordOrEmptyFieldStaysOnTheForm() {
        login.findViewById(R.id.sign_in).performClick();
        assertNotNull(((EditText) login.findViewById(R.id.login)).getError());

        Stand.submit(login, "anna@example.com", "wrong");
        AlertDialog dialog = awaitDialog();
        assertEquals(login.getString(R.string.wrong_password), shadowOf(dialog).getMessage().toString());
        assertFalse(login.isFinishing());
        assertFalse(AuthRequest.hasPhoneAccount());
    }

    @Test
    public void captchaAnswerGoesWithTheRetriedLoad() {
        Stand.submit(login, "vera@example.com", "капча3");
        AlertDialog dialog = awaitDialog();
        assertEquals(login.getString(R.string.captcha), shadowOf(dialog).getTitle().toString());
        answer(dialog, StubServer.lastCaptchaAnswer());
        Stand.await(login::isFinishing);
        assertTrue(AuthRequest.hasPhoneAccount());
    }

    @Test
    public void securityCheckPostsTheMiddleDigitsThenRetries() {
        Stand.submit(login, "gleb@example.com", "secure4");
        AlertDialog dialog = awaitDialog();
        assertEquals("+7921 … 45", shadowOf(dialog).getMessage().toString());
        answer(dialog, "12345");
        Stand.await(login::isFinishing);
        assertTrue(AuthRequest.hasPhoneAccount());
    }

    @Test
    public void apiErrorIsShownAsAuthRequestShowsIt() {
        Stand.submit(login, "anna@example.com", "пароль1");
        Stand.await(login::isFinishing);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Boris's track isn't Anna's to delete.
        new AudioDeleteRequest(new AudioFile(26, 2L, "Glass Harbor", "Lighthouse Keeper", 288, null, 0)).start(main);
        assertEquals("Access denied", shadowOf(awaitDialog()).getMessage().toString());
    }

    @Test
    public void wrongDigitsBlockedAndDeletedAccountsAreShown() {
        Stand.submit(login, "gleb@example.com", "secure4");
        answer(awaitDialog(), "00000");
        assertEquals(login.getString(R.string.incorrect_numbers), shadowOf(awaitDialog()).getMessage().toString());

        ShadowAlertDialog.reset();
        Stand.submit(login, "dmitry@example.com", "blocked5");
        assertEquals(login.getString(R.string.account_blocked), shadowOf(awaitDialog()).getMessage().toString());

        ShadowAlertDialog.reset();
        Stand.submit(login, "egor@example.com", "deleted6");
        assertEquals(login.getString(R.string.account_deleted), shadowOf(awaitDialog()).getMessage().toString());
        assertFalse(AuthRequest.hasPhoneAccount());
    }
}
