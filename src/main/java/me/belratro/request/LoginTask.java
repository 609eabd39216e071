package me.belratro.request;

import com.georgiy.hardon.R;

import java.io.IOException;

import lombok.SneakyThrows;

import me.ads.App;
import me.ads.PrefStore;
import me.ads.user.Config;

import org.json.JSONException;

/**
 * Signs in through the site's login form, then keeps the account and the API token the site
 * gives.
 */
public class LoginTask extends ApiRequest<String> {
    private static final String LOGIN_URL = "https://m.vk.com/login";
    protected final String appId = App.getPackage();

    LoginTask() {
        super(null);
    }

    @Override
    protected void performRequest() throws IOException, JSONException {
        clearCookies();
        Config form = parseLoginForm(fetch(LOGIN_URL));
        params.putAll(form.getValues());
        params.put("email", account.getLogin());
        params.put("pass", account.getToken());
        String html = loadWithParams(form.getName() + "&" + params);
        validate();
        PrefStore.put(LOGIN, account.getLogin());
        result = account.getUserName();
        onLoggedIn(html);
    }

    /**
     * Keeps the API token that the page's params carry.
     */
    @SneakyThrows
    protected void onLoggedIn(String html) {
        PrefStore.put(ACCESS_TOKEN, parseScriptParams(html).get(ACCESS_TOKEN));
    }

    /**
     * A wrong login or password leaves the user on the form with the message.
     */
    @Override
    protected void onError(Exception e) {
        if (e instanceof NotLoggedInException)
            showMessage(R.string.wrong_password);
        else
            super.onError(e);
    }

    /**
     * No account is kept.
     */
    public static class NoAccountException extends me.ads.task.HttpRequest.RequestException {
        private static final long serialVersionUID = 1L;
    }
}
