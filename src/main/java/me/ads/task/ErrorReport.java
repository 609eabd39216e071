package me.ads.task;

import me.ads.Logger;

/**
 * An unexpected failure together with the page and the note that explain it.
 */
public class ErrorReport {
    private final Throwable error;
    private final String body;
    private final String note;

    public ErrorReport(Throwable error, String body, String note) {
        this.error = error;
        this.body = body;
        this.note = note;
    }

    public void send() {
        Logger.log(error);
        Logger.log(note + "\n" + body);
    }
}
