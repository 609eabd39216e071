/*
 * HTTP base for page requests. loadWithParams merges any pending extra parameters into a URL, and
 * fetch reads the body and records the requested URL, the final URL and the HTML. validate then
 * tests those three values against captcha, security-check, session, host and redirect rules,
 * throwing a typed exception at the first failure, so validate must follow a fetch. Cookies go
 * through one process-wide CookieHandler installed by the static block, so every request shares
 * the same session. The check methods catch everything and pass it through rethrow, so checked
 * exceptions leave them unchanged.
 */
package me.belratro.request;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.webkit.CookieSyncManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.HashMap;
import java.util.List;

import me.ads.Logger;
import me.ads.WebCookieManager;
import me.ads.info.UsersGetRequest;
import me.ads.task.ActivityTask;
import me.ads.task.HttpRequest;
import me.ads.task.UpdateCheck;
import me.ads.user.Config;
import me.ads.user.MediaList;
import me.ads.user.UserProfile;
import me.belratro.account.Account;

import org.apache.commons.io.IOUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONException;

public abstract class BaseRequest<T> extends ActivityTask<T> {
	static {
		// Runs once, when the class loads. Before Lollipop the WebKit cookie sync manager is
		// created first. The default handler is then replaced for the whole process, and
		// getCookieStore casts it back to WebCookieManager.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			CookieSyncManager.createInstance(context);
		CookieHandler.setDefault(new WebCookieManager());
	}

	static final String HTTPS = "https://";
	public static final String DESKTOP_URL = BaseRequest.HTTPS + "vk.com/?_fm=1";
	static final String MVKCOM = "m.vk.com";
	static final String VKCOM = "vk.com";
	static final String SITE_URL = "https://vk.com/";
	/**
	 * Applied by the next loadWithParams call only, then cleared.
	 */
	private HashMap<String, String> extraParams;
	private String responseUrl;
	/**
	 * When false, a request to the /audio or /video path must end on the same host and path.
	 */
	protected boolean allowRedirect = true;
	private String lastRequestUrl;
	private String lastHtml;

	/**
	 * With extras set, the existing query is parsed, the extras are laid over it, and the query is
	 * rebuilt in map order; extras win on equal keys. For example, a=1&b=2 with extras {b=3} gives
	 * a=1 and b=3. A pair with no value parses to null and UrlParams drops it. An empty "&=&" pair
	 * is collapsed to "&" before parsing.
	 */
	String loadWithParams(String url) throws IOException {
        if (extraParams != null) {
			URI uri = URI.create(url.replace("&=&", "&"));
			List<NameValuePair> params = URLEncodedUtils.parse(uri, charset());
			UrlParams additionalParams = new UrlParams(charset());
			for (NameValuePair param : params)
				additionalParams.addParam(param.getName(), param.getValue());
			additionalParams.putAll(extraParams);
			Uri.Builder urlBuilder = Uri.parse(uri.toString()).buildUpon();
			urlBuilder.encodedQuery(additionalParams.toString());
			url = urlBuilder.build().toString();
			extraParams = null;
		}
		return fetch(url);
	}

	/**
	 * The charset that the query of a load is written in.
	 */
	String charset() {
		return "UTF-8";
	}

	/**
	 * Reads the whole body as a string and disconnects even if the read fails. The URLs are
	 * recorded only after a successful read. conn.getURL gives the address after any redirects the
	 * connection followed, which the host and redirect checks compare to the requested one.
	 */
	String fetch(String url) throws IOException {
		HttpURLConnection conn = openConnection(url);
		try (InputStream input = conn.getInputStream()) {
			lastHtml = IOUtils.toString(input);
		} finally {
			conn.disconnect();
		}
		lastRequestUrl = url;
		responseUrl = conn.getURL().toString();
		return lastHtml;
	}

    private static CookieStore getCookieStore() {
        WebCookieManager cm = (WebCookieManager) CookieHandler.getDefault();
		return cm.getCookieStore();
    }

	static void clearCookies() {
		getCookieStore().removeAll();
	}

	/**
	 * Returns the value of the first cookie with that name stored for the host under https, or
	 * null when there is none.
	 */
	private static String findCookie(String name, String host) {
		for (HttpCookie cookie : getCookieStore().get(URI.create(HTTPS + host)))
			if (cookie.getName().equals(name))
				return cookie.getValue();
		return null;
	}

	/**
	 * A missing session cookie and an empty one both count as no session.
	 */
	static boolean hasSession() {
		String value = findCookie("remixsid", VKCOM);
		if (value == null || value.equals(""))
			return false;
		return true;
	}

	/**
	 * The captcha and security checks read the final URL's query and run before the session check.
	 * checkRedirect runs last because it can start a separate user lookup through checkBanned.
	 */
	void validate() throws IOException, LoginTask.NoAccountException, UpdateCheck.UpdateRequiredException, JSONException {
		checkCaptcha();
		checkSecurityCheck();
		checkLoggedIn();
		checkHost();
		checkRedirect();
	}

	void setExtraParams(HashMap<String, String> params) {
		this.extraParams = params;
	}

	String getResponseUrl() {
		return responseUrl;
	}

	/**
	 * A sid parameter on any path other than /captcha.php means a captcha. For example, a final
	 * URL with sid=42 loads captcha.php?sid=42 as an image and throws it with the sid. Failures of
	 * the image load also pass out through rethrow.
	 */
	void checkCaptcha() throws IOException {
        try {
            Uri uri = Uri.parse(responseUrl);
            if (uri.getQueryParameter("sid") != null && !uri.getPath().equals("/captcha.php")) {
                String sid = uri.getQueryParameter("sid");
                UrlParams captchaLink = new UrlParams();
                captchaLink.addParam("sid", sid);
                String url = SITE_URL + "captcha.php?" + captchaLink;
                ArtworkLoader loader = new ArtworkLoader(url);
                Bitmap captcha = loader.load();
                throw new AuthRequest.CaptchaException(sid, captcha);
            }
        } catch (Throwable th) {
            throw rethrow(th);
        }
	}

	void checkSecurityCheck() {
        try {
            Uri uri = Uri.parse(responseUrl);
            // parseSecurityCheck builds an exception from the page and the final URL, and that
            // exception is thrown here.
            if (uri.getQueryParameter("act") != null && uri.getQueryParameter("act").equals("security_check"))
                throw ApiRequest.parseSecurityCheck(lastHtml, responseUrl);
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

	void checkLoggedIn() {
        try {
            if (!hasSession()) {
                Account account = AuthRequest.getAccount();
                // The account's user name becomes the error text.
                throw new NotLoggedInException(lastHtml, account.getUserName());
            }
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

	void checkHost() {
        try {
            String requestHost = Uri.parse(lastRequestUrl).getHost();
            String responseHost = Uri.parse(responseUrl).getHost();
            // Fails only when the final host lacks "vk.com" and also differs from the requested
            // host. For example, m.vk.com to m.vk.com passes, while ending on an unrelated host
            // throws, with the final URL appended to the HTML as a comment.
            if (!responseHost.contains(VKCOM) && !requestHost.equals(responseHost))
                throw new HostMismatchException(lastHtml + "\n<!-- " + responseUrl + " -->");
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

	private void checkRedirect() throws IOException, LoginTask.NoAccountException, UpdateCheck.UpdateRequiredException, JSONException {
        try {
            Uri requestUri = Uri.parse(lastRequestUrl);
            Uri responseUri = Uri.parse(responseUrl);
            String userName = AuthRequest.getAccount().getUserName();
            String action = responseUri.getQueryParameter("act");
            // act=blocked in the final URL throws before any path comparison.
            if (action != null && action.equals("blocked"))
                throw new BlockedException(lastHtml, userName);
            // For example, with redirects off, a request for m.vk.com/audio that ends on
            // vk.com/audio throws here because the host changed.
            if (!allowRedirect && (requestUri.getPath().equals("/audio") || requestUri.getPath().equals("/video")))
                if (!(requestUri.getHost() + requestUri.getPath()).equals(responseUri.getHost() + responseUri.getPath()))
                    throw new RedirectException(lastHtml, userName);
            // This path comparison runs whatever allowRedirect is, so any change of path ends in
            // an exception. checkBanned is asked first, so a deleted or banned account gets its
            // own exception type.
            if (!Uri.parse(lastRequestUrl).getPath().equals(Uri.parse(responseUrl).getPath())) {
                Logger.log("**************************************");
                Logger.log(lastRequestUrl);
                Logger.log(responseUrl);
                Logger.log("**************************************");
                checkBanned();
                throw new RedirectException("<!--\n" + lastRequestUrl + "\n" + responseUrl + "\n-->" + lastHtml, userName);
            }
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

	/**
	 * Returns normally when there is no cookie or no user, leaving the caller to throw its
	 * RedirectException. A deleted or banned status throws instead, and any other non-empty status
	 * is ignored. A non-numeric cookie value makes parseLong throw NumberFormatException.
	 */
	void checkBanned() throws IOException, LoginTask.NoAccountException, BlockedException, DeletedException, UpdateCheck.UpdateRequiredException, JSONException {
		String userName = AuthRequest.getAccount().getUserName();
		// The user id comes from the login.vk.com "l" cookie. Without it, or without the user, there
		// is no ban to tell and the redirect is thrown.
		String cookie = findCookie("l", "login.vk.com");
		if (cookie == null)
			return;
		long userId = Long.parseLong(cookie);
		MediaList<UserProfile> users = new UsersGetRequest(userId).loadUsers();
		if (users.isEmpty())
			return;
		UserProfile user = users.get(0);
		if (!user.status.equals("")) {
			if (user.status.equals("deleted")) {
				throw new DeletedException(lastHtml, userName);
			} else if (user.status.equals("banned")) {
				throw new BlockedException(lastHtml, userName);
			}
		}
	}

	// Throws a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E {
		// The cast to E is erased, so any Throwable passes through as it is. The RuntimeException
		// return type lets callers write "throw rethrow(th)" so the compiler sees the branch end.
		throw (E) thrown;
	}

	/**
	 * Carries the security check's form and the shown prefix and suffix of the number.
	 */
	static class RequestState extends HttpRequest.RequestException {
		private static final long serialVersionUID = 1L;
		private Config form;
		private String prefix;
		private String suffix;

		RequestState(Config form, String prefix, String suffix) {
			this.form = form;
			this.prefix = prefix;
			this.suffix = suffix;
		}

		Config getForm() {
			return form;
		}

		String getPrefix() {
			return prefix;
		}

		String getSuffix() {
			return suffix;
		}
	}

	public static abstract class VkException extends HttpRequest.RequestException {
		private static final long serialVersionUID = 1L;
		private String html;

		/**
		 * The error text is the user name for the login, block, delete and redirect failures
		 * below.
		 */
		VkException(String html, String errorText) {
			super(errorText);
			this.html = html;
		}

		public String getHtml() {
			return html;
		}

		public String getErrorText() {
			return getMessage();
		}
	}

	static class NotLoggedInException extends VkException {
		private static final long serialVersionUID = 1L;

		NotLoggedInException(String html, String errorText) {
			super(html, errorText);
		}
	}

	static class BlockedException extends VkException {
		private static final long serialVersionUID = 1L;

		BlockedException(String html, String errorText) {
			super(html, errorText);
		}
	}

	static class DeletedException extends VkException {
		private static final long serialVersionUID = 1L;

		DeletedException(String html, String errorText) {
			super(html, errorText);
		}
	}

	static class HostMismatchException extends VkException {
		private static final long serialVersionUID = 1L;

		HostMismatchException(String html) {
			// No error text is given, so getErrorText returns null for a host mismatch.
			super(html, null);
		}
	}

	static class ApiErrorException extends VkException {
        public static final int VIDEOS_IS_DISABLED = 15;
        public static final int CAPTCHA_NEEDED = 14;
        public static final int ACCESS_TO_USERS_AUDIO_IS_DENIED = 201;

		private static final long serialVersionUID = 1L;
		private int errorCode;
		private String text;

		ApiErrorException(int errorCode, String errorText) {
			// The stored message joins code and text, but getMessage is overridden to return only
			// the text. For example, code 14 with text "x" gives getMessage and getErrorText both
			// "x".
			super(null, errorCode + "\n" + errorText);
			this.errorCode = errorCode;
			this.text = errorText;
		}
		
		/**
		 * Needs a live activity. The dialog shows only the text, with one OK button that dismisses
		 * it.
		 */
		void showDialog(Activity activity) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(text);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
				});
			builder.show();
		}

		@Override
		public String getMessage() {
			return text;
		}
	}
	
	static class RedirectException extends VkException {
		private static final long serialVersionUID = 1L;

		RedirectException(String html, String errorText) {
			super(html, errorText);
		}
	}
}
