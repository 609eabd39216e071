/*
 * A separate request failure type, built only through its parent's no-argument constructor.
 */
package me.belratro.request;

import me.ads.task.HttpRequest;

class IncorrectNumbersException extends HttpRequest.RequestException {
    private static final long serialVersionUID = 1L;
}
