/*
 * A callback that only reports whether an operation succeeded or failed, carrying no data either
 * way.
 */
package com.syvinor.shake.internal;

public interface ResultCallback {
    void onSuccess();

    void onFailure();
}
