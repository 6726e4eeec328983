package com.syvinor.shake.internal;

/**
 * A presenter for MVP pattern.
 *
 * @param <T> view type
 */
public abstract class BasePresenter<T extends PresenterView> implements Presenter<T> {

    public T view;

    public void setView(T view) {
        this.view = view;
    }

    /**
     * Drops the view reference so the presenter does not keep a destroyed view alive.
     */
    public void detach() {
        view = null;
    }

}
