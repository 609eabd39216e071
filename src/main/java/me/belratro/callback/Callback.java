/*
 * Receives one value of type T through onResult.
 */
package me.belratro.callback;

public interface Callback<T> {
    void onResult(T t);
}
