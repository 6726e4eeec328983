package com.syvinor.shake.internal;

/**
 * Marker interface for presenters.
 *
 * @param <T> view type
 */
public interface Presenter<T> {
}
