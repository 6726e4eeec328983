/*
 * Extends PresenterView with a single dismiss call.
 */
package com.syvinor.shake.internal;

public interface Dismissable extends PresenterView {

    void dismiss();
}
