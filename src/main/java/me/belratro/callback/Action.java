/*
 * A callback run once some work is done, carrying no result.
 */
package me.belratro.callback;

public interface Action {
    void onDone();
}
