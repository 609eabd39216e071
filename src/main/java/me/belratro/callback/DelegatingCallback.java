/*
 * Progress callback whose result type T differs from the wrapped callback's type K. Only the
 * retain and release hooks are passed through, so each subclass still supplies its own onResult.
 */
package me.belratro.callback;

/**
 * Forwards progress events to the wrapped callback.
 */
public abstract class DelegatingCallback<T, K> extends ProgressCallback<T> {
    protected ProgressCallback<K> delegate;

    protected DelegatingCallback(ProgressCallback<K> delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onFirstRetain() {
        delegate.onFirstRetain();
    }

    @Override
    public void onLastRelease() {
        delegate.onLastRelease();
    }
}
