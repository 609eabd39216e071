package me.ads.task;

public class UpdateCheck {

    /**
     * The app is too old for the server.
     */
    public static class UpdateRequiredException extends HttpRequest.RequestException {
        private static final long serialVersionUID = 1L;
    }
}
