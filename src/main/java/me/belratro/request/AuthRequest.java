/*
 * Base for requests signed with the current account. getAccount builds that account lazily from
 * the login in PrefStore, the static account field is shared by every request, and each instance
 * carries its own params and method. Two static helpers scrape pages with Jsoup: one turns the
 * first form into a Config, the other lifts the JSON object out of the page's scripts. On failure,
 * onError maps the exception type to a dialog, a new sign-in or the superclass handling. The
 * captcha and security-check dialogs retry the same request through runTask.
 */
package me.belratro.request;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.georgiy.hardon.R;

import java.util.HashMap;
import java.util.Iterator;

import me.ads.PrefStore;
import me.ads.task.HttpRequest;
import me.ads.user.Config;
import me.belratro.account.Account;
import me.belratro.account.AnonymousAccount;
import me.belratro.callback.Callback;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

/**
 * A request made with the kept account. The requests' exceptions meet the user here: a captcha
 * or a security check is asked for and the request retried, a lost session signs in again, and
 * the other account errors are shown.
 */
public abstract class AuthRequest<T> extends ActivityRequest<T> {
    /**
     * The preference key for the kept login; hasPhoneAccount also reads it to tell whether a login
     * exists.
     */
    static final String LOGIN = "login";
    static final String ACCESS_TOKEN = "access_token";

    /**
     * The account being signed in, or the kept one.
     */
    protected static Account account;

    /**
     * Per-request parameters, whose charset is also what charset reports for this request.
     */
    protected UrlParams params = new UrlParams();
    protected String method;

    public static Account getAccount() throws LoginTask.NoAccountException {
        // Built once per process from the kept login with a null password, so the token stays null
        // until another account is assigned.
        if (account == null) {
            String login = PrefStore.get(LOGIN);
            // No kept login means no account at all, reported as NoAccountException rather than
            // null.
            if (login == null)
                throw new LoginTask.NoAccountException();
            account = new AnonymousAccount(login, null);
        }
        return account;
    }

    public static boolean hasPhoneAccount() {
        return PrefStore.get(LOGIN) != null;
    }

    /**
     * The first form of the page: its action as the name, its inputs as the values. Null when the
     * page has no form.
     */
    static Config parseLoginForm(String html) {
        Element form = Jsoup.parse(html).select("form").first();
        if (form == null)
            return null;
        // Example: a form with action "/login" and an input named "a" with value "1" gives the
        // name "/login" and the values {a=1}. A later input with the same name replaces the
        // earlier value.
        Config config = new Config();
        config.setName(form.attr("action"));
        HashMap<String, String> values = new HashMap<>();
        for (Element input : form.select("input[name]"))
            values.put(input.attr("name"), input.attr("value"));
        config.setValues(values);
        return config;
    }

    /**
     * The params object that a page's script carries, from its first "{" to its last "}".
     */
    static HashMap<String, String> parseScriptParams(String html) throws JSONException {
        // html() on the selection joins the contents of every script element, so the braces found
        // may span several scripts.
        String script = Jsoup.parse(html).select("script").html();
        // With no "{", indexOf gives -1 and substring throws. Text between the braces that is not
        // a single JSON object throws JSONException.
        JSONObject json = new JSONObject(script.substring(script.indexOf('{'), script.lastIndexOf('}') + 1));
        HashMap<String, String> values = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            values.put(key, json.getString(key));
        }
        return values;
    }

    @Override
    String charset() {
        return params.charset;
    }

    @Override
    protected void onError(Exception e) {
        // CaptchaException and RequestState lead to a retry of this request, while
        // NotLoggedInException starts a fresh sign-in from the same activity.
        if (e instanceof CaptchaException) {
            askCaptcha((CaptchaException) e);
        } else if (e instanceof RequestState) {
            askSecurityCode((RequestState) e);
        } else if (e instanceof NotLoggedInException) {
            new LoginRequest().start(activity);
        } else if (e instanceof ApiErrorException) {
            ((ApiErrorException) e).showDialog(activity);
        } else if (e instanceof BlockedException || e instanceof AccountBlockedException) {
            showMessage(R.string.account_blocked);
        } else if (e instanceof DeletedException) {
            showMessage(R.string.account_deleted);
        } else if (e instanceof IncorrectNumbersException) {
            showMessage(R.string.incorrect_numbers);
        } else {
            super.onError(e);
        }
    }

    void showMessage(int message) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Shows the captcha image; the answer goes with the retried load.
     */
    private void askCaptcha(final CaptchaException captcha) {
        final EditText answer = new EditText(activity);
        ImageView image = new ImageView(activity);
        // The image comes from the exception itself, so it must already be loaded when the
        // exception is thrown.
        image.setImageBitmap(captcha.image);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(image);
        layout.addView(answer);
        // Cancel only dismisses the dialog, so the request stays failed without a retry.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.captcha)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The sid ties the answer to the captcha that was shown. Both are set as
                        // extra params before the same request runs again.
                        HashMap<String, String> params = new HashMap<>();
                        params.put("captcha_sid", captcha.sid);
                        params.put("captcha_key", answer.getText().toString());
                        setExtraParams(params);
                        runTask();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Shows the number's prefix and suffix; the middle digits are posted with the check's form,
     * then the request is retried.
     */
    private void askSecurityCode(final RequestState state) {
        final EditText digits = new EditText(activity);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.security_check)
                .setMessage(state.getPrefix() + " … " + state.getSuffix())
                .setView(digits)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Config form = state.getForm();
                        // The typed digits go into the form's values under "code", changing the
                        // form held by the state, before the form is posted.
                        form.getValues().put("code", digits.getText().toString());
                        // The original request runs again from the post's result callback, so only
                        // after the post has answered.
                        new UrlPostRequest(form).start(activity, new Callback<Void>() {
                            @Override
                            public void onResult(Void result) {
                                runTask();
                            }
                        });
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    static class CaptchaException extends HttpRequest.RequestException {
        private static final long serialVersionUID = 1L;
        /**
         * sid and image are filled when the captcha is raised. The image is transient, so it is
         * not kept if the exception is serialized.
         */
        final String sid;
        final transient Bitmap image;

        CaptchaException(String sid, Bitmap image) {
            this.sid = sid;
            this.image = image;
        }
    }
}
