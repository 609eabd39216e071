/*
 * A request failure that must be built with a message, which is handed to the parent exception.
 */
package me.belratro.request;

import me.ads.task.HttpRequest;

class LogoutRequiredException extends HttpRequest.RequestException {
    private static final long serialVersionUID = 1L;

    LogoutRequiredException(String message) {
        super(message);
    }
}
