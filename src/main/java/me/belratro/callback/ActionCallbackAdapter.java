/*
 * Lets an Action serve as a Void callback, so each delivered result runs onDone.
 */
package me.belratro.callback;

public abstract class ActionCallbackAdapter implements Action, Callback<Void> {
    @Override
    public void onResult(Void result) {
        onDone();
    }
}
