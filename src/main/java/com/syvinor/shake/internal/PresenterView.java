package com.syvinor.shake.internal;

/**
 * View driven by a presenter.
 */
public interface PresenterView {

    /**
     * Refreshes the view.
     */
    void refresh();

}
