/*
 * Result callback that also counts retains and releases, giving start and end hooks.
 */
package me.belratro.callback;

public abstract class ProgressCallback<T> extends ReferenceCounter implements Callback<T> {}
