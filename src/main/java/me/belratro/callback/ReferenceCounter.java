package me.belratro.callback;

/**
 * Calls {@link #onFirstRetain()} on the first retain and {@link #onLastRelease()} when the count drops back to zero.
 */
public abstract class ReferenceCounter {
    /**
     * There is no locking, and retain and release must balance: an extra release takes the count
     * below zero without any callback.
     */
    private int refCount;

    public void retain() {
        if (refCount++ == 0)
            onFirstRetain();
    }

    public void release() {
        if (--refCount == 0)
            onLastRelease();
    }

    protected abstract void onFirstRetain();
    protected abstract void onLastRelease();
}
