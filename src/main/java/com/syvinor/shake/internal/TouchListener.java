package com.syvinor.shake.internal;

/**
 * Presenter that fills its view.
 */
public interface TouchListener {

    void populateView();
}
