package com.syvinor.shake;

/**
 * Settings shared by all reports; each setter calls onGlobalConfigurationChanged so subclasses can
 * react to each change.
 */
public abstract class ShakeGlobalReportConfiguration {

    /**
     * All features start enabled until a setter turns them off.
     */
    public boolean showFloatingReportButton = true;

    public boolean invokeShakeOnShakeDeviceEvent = true;

    public boolean invokeShakeOnScreenshot = true;

    public boolean enableBlackBox = true;

    public boolean enableActivityHistory = true;

    public boolean enableInspectScreen = true;

    /**
     * Get information if activity history data will be sent.
     *
     * @return true if feature is enabled.
     */
    public boolean isEnableActivityHistory() {
        return enableActivityHistory;
    }

    /**
     * Get information if blackBox data will be sent.
     * @return true if feature is enabled.
     */
    public boolean isEnableBlackBox() {
        return enableBlackBox;
    }

    /**
     * Get information if SDK inspect screen is shown.
     *
     * @return true if screen is enabled.
     */
    public boolean isEnableInspectScreen() {
        return enableInspectScreen;
    }

    /**
     * Get information if Shake is invoked on capturing screenshot.
     *
     * @return true if invoking on screenshot is enabled.
     */
    public boolean isInvokeShakeOnScreenshot() {
        return invokeShakeOnScreenshot;
    }

    /**
     * Get information if Shake is invoked on device shake.
     *
     * @return true if invoking on device shake is enabled.
     */
    public boolean isInvokeShakeOnShakeDeviceEvent() {
        return invokeShakeOnShakeDeviceEvent;
    }

    /**
     * Get information is floating button shown.
     *
     * @return true if floating button is enabled.
     */
    public boolean isShowFloatingReportButton() {
        return showFloatingReportButton;
    }

    /**
     * Called after every setter, once per changed field, even when the new value equals the old
     * one.
     */
    public abstract void onGlobalConfigurationChanged();

    /**
     * Set information if recent activity data will be sent.
     *
     * @param enableActivityHistory true or false
     */
    public void setEnableActivityHistory(boolean enableActivityHistory) {
        // The field is assigned before the callback, so the callback reads the new value.
        this.enableActivityHistory = enableActivityHistory;
        onGlobalConfigurationChanged();
    }

    /**
     * Set information if blackBox data will be sent.
     *
     * @param enableBlackBox true or false
     */
    public void setEnableBlackBox(boolean enableBlackBox) {
        this.enableBlackBox = enableBlackBox;
        onGlobalConfigurationChanged();
    }

    /**
     * Set information is inspect screen is shown.
     *
     * @param enableInspectScreen true or false
     */
    public void setEnableInspectScreen(boolean enableInspectScreen) {
        this.enableInspectScreen = enableInspectScreen;
        onGlobalConfigurationChanged();
    }

    /**
     * Set invoke of shake button on capturing screenshot.
     *
     * @param invokeShakeOnScreenshot true or false
     */
    public void setInvokeShakeOnScreenshot(boolean invokeShakeOnScreenshot) {
        this.invokeShakeOnScreenshot = invokeShakeOnScreenshot;
        onGlobalConfigurationChanged();
    }

    /**
     * Set invoke of shake button on device shake.
     *
     * @param invokeShakeOnShakeDeviceEvent true or false
     */
    public void setInvokeShakeOnShakeDeviceEvent(boolean invokeShakeOnShakeDeviceEvent) {
        this.invokeShakeOnShakeDeviceEvent = invokeShakeOnShakeDeviceEvent;
        onGlobalConfigurationChanged();
    }

    /**
     * Set information if floating report button is shown.
     *
     * @param showFloatingReportButton shown or not
     */
    public void setShowFloatingReportButton(boolean showFloatingReportButton) {
        this.showFloatingReportButton = showFloatingReportButton;
        onGlobalConfigurationChanged();
    }

}
