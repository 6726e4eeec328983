/*
 * Declares four yes/no checks for optional capture and invocation features.
 */
package com.syvinor.shake.internal;

public interface FeatureToggles {
    boolean isBlackBoxEnabled();

    boolean isScreenshotInvocationEnabled();

    boolean isActivityHistoryEnabled();

    boolean isShakeDeviceEventEnabled();
}
