/*
 * Login task that must run inside LoginActivity. Started anywhere else, it parks itself as the
 * pending login and opens LoginActivity, which can take it back once through takePendingLogin.
 * signIn wraps the credentials in an account and starts the request. After a successful login,
 * five preload requests are started on the same activity.
 */
package me.belratro.request;

import android.app.Activity;
import android.content.Intent;

import java.util.Arrays;

import me.belratro.account.AnonymousAccount;
import me.belratro.account.CooldownAccount;
import me.belratro.activity.LoginActivity;
import me.belratro.callback.ProgressCallback;
import me.ads.info.AudioAlbumsRequest;
import me.ads.info.UsersGetRequest;
import me.ads.info.VideoAlbumsRequest;
import me.ads.info.VideoGetRequest;

public class LoginRequest extends LoginTask {
    private boolean keepSession;
    /**
     * Holds one login handed to LoginActivity. takePendingLogin returns it and clears it, so it is
     * taken only once.
     */
    private static LoginRequest pendingLogin;

    public void runWithSession(VideoRequest request, boolean keepSession) {
        this.keepSession = keepSession;
        // Hands the given request straight to onResult, with no network step.
        onResult(request);
    }

    @Override
    public void runTask() {
        if (activity instanceof LoginActivity) {
            super.runTask();
        } else {
            // Only one pending login is held, so a second start before the first is taken replaces
            // it.
            LoginRequest.pendingLogin = this;
            Intent intent = new Intent(activity, LoginActivity.class);
            activity.startActivity(intent);
        }
    }

    public static LoginRequest takePendingLogin() {
        LoginRequest temp = pendingLogin;
        pendingLogin = null;
        return temp;
    }

    public void signIn(String login, String password, Activity activity, ProgressCallback<String> activityCallback) {
        // The account and the cp1251 charset are set before start because start runs the task at
        // once.
        this.account = new CooldownAccount(new AnonymousAccount(login, password), appId);
        this.params.setCharset("cp1251");
        start(activity, activityCallback);
    }

    @Override
    protected void onLoggedIn(String html) {
        super.onLoggedIn(html);
        // After login parsing, starts these requests to preload user, audio, albums and videos.
        for (ApiRequest request : Arrays.asList(
                new UsersGetRequest(),
                new PlainRequest(),
                new AudioAlbumsRequest(),
                new VideoGetRequest(),
                new VideoAlbumsRequest()
        )) {
            // Each preload gets the activity but no callback, so its result reaches no caller
            // here.
            request.start(activity);
        }
    }
}
