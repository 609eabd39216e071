/*
 * Base for tasks that do network work in the background. Its compute runs performRequest and
 * returns null, and openConnection gives every connection a 15-second connect timeout and a
 * 30-second read timeout. RequestException is the IOException that the app's own request failures
 * extend, such as the blocked-account and captcha ones.
 */
package me.ads.task;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;

/**
 * A task whose work is an HTTP exchange.
 */
public abstract class HttpRequest<T> extends TaskRunner<T> {

    @Override
    public T compute() throws Exception {
        performRequest();
        return null;
    }

    /**
     * The exchange itself; subclasses that compute a value override compute instead.
     */
    protected void performRequest() throws IOException, JSONException {
    }

    protected HttpURLConnection openConnection(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        return connection;
    }

    public static class RequestException extends IOException {
        private static final long serialVersionUID = 1L;

        public RequestException() {
        }

        public RequestException(String message) {
            super(message);
        }
    }
}
