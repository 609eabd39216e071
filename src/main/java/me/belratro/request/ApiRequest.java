/*
 * Runs one authenticated request in one of two modes chosen by allowRedirect. It is either a JSON
 * api call whose error object is turned into typed exceptions, or a website request whose body is
 * validated and, for certain request classes, parsed into the result here. Website parsing retries
 * once, by loading a fixed page, validating and reloading the request, when a list comes back
 * empty or parsing fails. Every throwable from performRequest leaves unchanged through
 * sneakyThrow, so checked exceptions missing from its throws clause can also escape.
 * parseSecurityCheck turns a phone verification page into a RequestState.
 */
package me.belratro.request;

import android.net.Uri;

import java.io.IOException;

import me.ads.PrefStore;
import me.ads.info.AudioAlbumsRequest;
import me.ads.info.AudioRecommendationsRequest;
import me.ads.info.AudioSearchRequest;
import me.ads.info.VideoSearchRequest;
import me.ads.task.ErrorReport;
import me.ads.task.UpdateCheck;
import me.ads.user.Config;
import me.ads.user.MediaList;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public abstract class ApiRequest<T> extends AuthRequest<T> {

    private static final String API_URL = "https://api.vk.com/method/";
    /**
     * Key for the version parameter that every constructor adds.
     */
    static final String V = "v";

    protected static final String OWNER_ID = "owner_id";
    protected static final String VIDEO_ID = "video_id";
    protected static final String AUDIO_ID = "audio_id";

    /**
     * Set only in api mode, from the full body.
     */
    protected JSONObject response;
    /**
     * Raw text of the last load; it is replaced by a retry load and attached to error reports.
     */
    protected String body;

    /**
     * When true, a missing session after the base request throws ClientErrorException; subclasses
     * that can run without one set it to false.
     */
    protected boolean failOnEmpty = true;

    ApiRequest(String apiMethod, String siteMethod) {
        // allowRedirect is read during construction, so its value must already be set when this
        // runs; it fixes which method name is used.
        this.method = allowRedirect ? apiMethod : siteMethod;
        params.put(V, "5.52");
    }

    protected ApiRequest(String methodName) {
        this(methodName, null);
    }

    @Override
    protected void performRequest() throws IOException, LoginTask.NoAccountException,
            UpdateCheck.UpdateRequiredException, JSONException {
        try {
            // The base request runs first, and its session state is checked right after.
            super.performRequest();

            if (!hasSession() && failOnEmpty)
                throw new ClientErrorException();

            if (allowRedirect) {
                body = loadWithParams(buildUrl());
                response = new JSONObject(body);
                // In api mode no result is assigned here; only errors are raised.
                errorHandler();
            } else {
                body = loadWithParams(buildUrl());
                validate();

                // Only these request classes are parsed here; for any other class in site mode,
                // the result is left as it was.
                if (this instanceof AudioSearchRequest || this instanceof VideoSearchRequest
                        || this instanceof PopularAudioRequest || this instanceof AudioRecommendationsRequest) {
                    // An empty parse is retried once, and the second parse is kept even if it is
                    // also empty.
                    MediaList<?> list = ResponseParser.parseForRequest(body, this);
                    // retry once after refreshing the session on an empty result
                    if (list.size() == 0) {
                        loadWithParams("https://m.vk.com/mail");
                        validate();
                        body = loadWithParams(buildUrl());
                        validate();
                        list = ResponseParser.parseForRequest(body, this);
                    }
                    result = list;
                }
                else if (this instanceof PlainRequest || this instanceof AudioAlbumsRequest || this instanceof AlbumRequest) {
                    // Any parse failure gets one reload; a second failure is reported with the
                    // body and rethrown.
                    try {
                        result = ResponseParser.parseApiResponse(this, body);
                    } catch (Exception e) {
                        e.printStackTrace();
                        loadWithParams("https://m.vk.com/mail");
                        validate();
                        body = loadWithParams(buildUrl());
                        validate();
                        try {
                            result = ResponseParser.parseApiResponse(this, body);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                            new ErrorReport(e1, body, null).send();
                            throw e1;
                        }
                    }
                }
            }
        } catch (Throwable thrown) {
            // sneakyThrow always throws, so this throw statement only satisfies the compiler.
            throw sneakyThrow(thrown);
        }
    }

    private void errorHandler() throws IOException, BaseRequest.NotLoggedInException, BaseRequest.ApiErrorException,
            BaseRequest.RequestState, CaptchaException, AccountBlockedException, IncorrectNumbersException,
            LogoutRequiredException, JSONException {
        // Only the first key from names() is checked; a response without an error key there
        // returns normally.
        if (response.names().getString(0).equals("error")) {
            final JSONObject errorObj = response.getJSONObject("error");
            final int errorCode = errorObj.getInt("error_code");
            final String errorMessage = errorObj.getString("error_msg");
            // Code 17 loads the redirect page and throws the parsed verification state; codes not
            // listed become ApiErrorException carrying the code and message.
            switch (errorCode) {
                case 5: {
                    throw new BaseRequest.NotLoggedInException(response.toString(), getAccount().getLogin());
                }
                case 9:
                    throw new AccountBlockedException(errorMessage);
                case BaseRequest.ApiErrorException.CAPTCHA_NEEDED:
                    // The captcha image is loaded before the exception is built and thrown.
                    throw new CaptchaException(errorObj.getString("captcha_sid"),
                            new ArtworkLoader(errorObj.getString("captcha_img")).load());
                case 17: {
                    String verifyLocation = errorObj.getString("redirect_uri");
                    String html = loadWithParams(verifyLocation);
                    throw parseSecurityCheck(html, getResponseUrl());
                }
                case 6:
                    throw new LogoutRequiredException(errorMessage);
                default:
                    throw new BaseRequest.ApiErrorException(errorCode, errorMessage);
            }
        }
    }

    /**
     * Parses the phone verification page into the form to submit and the shown number prefix and suffix.
     */
    static BaseRequest.RequestState parseSecurityCheck(String html, String locationHeader) throws IncorrectNumbersException {
        Config form = null;
        Uri location = Uri.parse(locationHeader);
        String host = location.getHost();
        Document doc = Jsoup.parse(html);
        String start = null, end = null;

        // A host that matches neither branch yields a state with a null form and null numbers.
        if (host.equals("m.vk.com")) {
            form = parseLoginForm(html);
            if (form == null)
                throw new IncorrectNumbersException();

            Uri uri = Uri.parse(form.getName());
            // A relative form action is made absolute from the location; for example, an action of
            // /a on a page at host h over https gains authority h and scheme https.
            if (uri.getHost() == null) {
                uri = uri.buildUpon().authority(host).scheme(location.getScheme()).build();
                form.setName(uri.toString());
            }

            Elements blockWithNumbers = doc.getElementsByClass("login_security_prefix");
            // Expects at least two elements of this class: the first gives the prefix and the
            // second the suffix.
            start = blockWithNumbers.get(0).text();
            end = blockWithNumbers.get(1).text();
        } else if (host.equals("vk.com")) {
            form = new Config();
            form.setName("https://vk.com/login.php?");
            try {
                // If the script parameters fail to parse, the error is only printed and the form
                // keeps no values.
                form.setValues(parseScriptParams(html));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Element blockWithNumbers = doc.getElementById("form_table");
            // a hidden form means the numbers were rejected
            for (String style : blockWithNumbers.attr("style").split(";"))
                if (style.contains("display") && style.contains("none"))
                    throw new IncorrectNumbersException();

            // The prefix comes from the first label inside the form block, and the suffix from the
            // first phone_postfix element.
            start = blockWithNumbers.getElementsByClass("label").first().text();
            end = doc.getElementsByClass("phone_postfix").first().text();
        }
        return new BaseRequest.RequestState(form, start, end);
    }

    private String buildUrl() {
        // Api mode uses API_URL and site mode the website root; the method and '?' follow, then
        // the params text.
        String url = (allowRedirect ? API_URL : "https://vk.com/") + method + '?';
        // The token is written into the shared params, so it stays in place for later builds of
        // this request.
        if (allowRedirect)
            params.put("access_token", PrefStore.get("access_token"));
        return url + params;
    }

    // rethrows checked exceptions that performRequest does not declare
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        // The cast to E is erased, so the original throwable is thrown as it is, whether checked
        // or not.
        throw (E) thrown;
    }
}
