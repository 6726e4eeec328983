/*
 * Answers each feature toggle by requiring two things: reporting must be enabled in AppConfig, and
 * the matching flag in the global report configuration must be set.
 */
package com.syvinor.shake.internal;

public class FeatureGate implements FeatureToggles {

    @Override
    public boolean isBlackBoxEnabled() {
        // Because && short-circuits, the global configuration is not fetched when reporting is
        // disabled, and the result is false whatever its flags say.
        return AppConfig.isReportingEnabled()
                && AppConfig
                .getGlobalReportConfiguration()
                .isEnableBlackBox();
    }

    @Override
    public boolean isScreenshotInvocationEnabled() {
        return AppConfig.isReportingEnabled()
                && AppConfig
                .getGlobalReportConfiguration()
                .isInvokeShakeOnScreenshot();
    }

    @Override
    public boolean isActivityHistoryEnabled() {
        return AppConfig.isReportingEnabled()
                && AppConfig
                .getGlobalReportConfiguration()
                .isEnableActivityHistory();
    }

    @Override
    public boolean isShakeDeviceEventEnabled() {
        return AppConfig.isReportingEnabled()
                && AppConfig
                .getGlobalReportConfiguration()
                .isInvokeShakeOnShakeDeviceEvent();
    }
}
