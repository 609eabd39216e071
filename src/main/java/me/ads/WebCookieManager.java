/*
 * Backs java.net cookie handling with the WebView cookie store. The CookieManager is built on a
 * CookieStore adapter that writes each cookie as a name=value string for an https root URL of its
 * host, and reads cookies back by parsing the Cookie header that WebView returns. The adapter
 * remembers the URIs it has written to, so getCookies can walk them. Removal writes an expired
 * cookie. The null policy passed to the superclass makes CookieManager use its default accept
 * policy.
 */
package me.ads;

import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The process-wide cookie handler. Its cookies are kept by android.webkit.CookieManager, so a
 * session outlives the process.
 */
public class WebCookieManager extends CookieManager {

    public WebCookieManager() {
        super(new WebkitCookieStore(), null);
    }

    private static class WebkitCookieStore implements CookieStore {
        private final Set<URI> uris = new LinkedHashSet<>();

        private static android.webkit.CookieManager cookies() {
            return android.webkit.CookieManager.getInstance();
        }

        private static String url(String host) {
            return "https://" + host + "/";
        }

        @Override
        public void add(URI uri, HttpCookie cookie) {
            // A leading dot on the cookie's domain is dropped, so ".example.com" and "example.com"
            // land on the same URL. A cookie without a domain is stored for the request's host.
            String host = cookie.getDomain() != null ? cookie.getDomain().replaceFirst("^\\.", "") : uri.getHost();
            String value = cookie.getName() + "=" + cookie.getValue();
            // An expired cookie, including one given max-age 0 by remove, is written with a past
            // Expires date so the WebView store drops it. Path and other attributes are not
            // carried over.
            if (cookie.hasExpired())
                value += "; Expires=Thu, 01 Jan 1970 00:00:00 GMT";
            cookies().setCookie(url(host), value);
            uris.add(URI.create(url(host)));
        }

        /**
         * The cookies of the host and of each domain above it, e.g. login.vk.com and vk.com.
         */
        @Override
        public List<HttpCookie> get(URI uri) {
            List<HttpCookie> result = new ArrayList<>();
            // For a.b.c.com the loop reads a.b.c.com, then b.c.com, then c.com, and stops at com
            // because it has no dot.
            for (String host = uri.getHost(); host.contains("."); host = host.substring(host.indexOf('.') + 1)) {
                String header = cookies().getCookie(url(host));
                if (header == null)
                    continue;
                for (String pair : header.split(";\\s*")) {
                    int split = pair.indexOf('=');
                    // A pair with no "=" (index -1) or with an empty name (index 0), such as "=x",
                    // is skipped.
                    if (split <= 0)
                        continue;
                    HttpCookie cookie = new HttpCookie(pair.substring(0, split), pair.substring(split + 1));
                    cookie.setPath("/");
                    cookie.setVersion(0);
                    result.add(cookie);
                }
            }
            return result;
        }

        @Override
        public List<HttpCookie> getCookies() {
            List<HttpCookie> result = new ArrayList<>();
            for (URI uri : uris)
                result.addAll(get(uri));
            return result;
        }

        @Override
        public List<URI> getURIs() {
            return new ArrayList<>(uris);
        }

        @Override
        public boolean remove(URI uri, HttpCookie cookie) {
            cookie.setMaxAge(0);
            add(uri, cookie);
            return true;
        }

        @Override
        public boolean removeAll() {
            cookies().removeAllCookies(null);
            uris.clear();
            return true;
        }
    }
}
