/*
 * A request failure for a blocked account; AuthRequest shows the account-blocked message for it.
 */
package me.belratro.request;

import me.ads.task.HttpRequest;

class AccountBlockedException extends HttpRequest.RequestException {
    private static final long serialVersionUID = 1L;

    AccountBlockedException(String message) {
        super(message);
    }
}
