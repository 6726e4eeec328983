/*
 * Declares two no-argument callbacks, onOpen and onClose, for implementers to receive.
 */
package com.syvinor.shake.internal;

public interface ReportLifecycleListener {

    void onOpen();

    void onClose();

}
