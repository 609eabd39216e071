/*
 * A distinct request failure type that carries no message.
 */
package me.belratro.request;

import me.ads.task.HttpRequest;

class ClientErrorException extends HttpRequest.RequestException {
    private static final long serialVersionUID = 1L;
}
