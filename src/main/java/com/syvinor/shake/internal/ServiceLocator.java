package com.syvinor.shake.internal;

/**
 * Static registry of shared services; every getter returns null until the matching setter has run,
 * so callers must null-check.
 */
public class ServiceLocator {

    /**
     * Field names do not match their types (reportService holds an AuthManager, screenshotService
     * a ReportManager); go by the type.
     */
    public static AuthManager reportService;
    public static ReportManager screenshotService;
    public static CrashReporter logService;
    public static DialogManager dialogService;
    public static NetworkRequestLogger networkService;
    public static AppLifecycleTracker eventService;
    public static TouchEventTracker touchService;
    public static ViewControllerTracker shakeDetector;
    public static UsageTracker lifecycleService;
    public static EventRecorder activityTracker;

    public static AuthManager getReportService() {
        return reportService;
    }

    public static void setReportService(AuthManager reportService) {
        ServiceLocator.reportService = reportService;
    }

    public static UsageTracker getLifecycleService() {
        return lifecycleService;
    }

    public static void setLifecycleService(UsageTracker lifecycleService) {
        ServiceLocator.lifecycleService = lifecycleService;
    }

    public static CrashReporter getLogService() {
        return logService;
    }

    public static void setLogService(CrashReporter logService) {
        ServiceLocator.logService = logService;
    }

    public static NetworkRequestLogger getNetworkService() {
        return networkService;
    }

    public static void setNetworkService(NetworkRequestLogger networkService) {
        ServiceLocator.networkService = networkService;
    }

    public static ReportManager getScreenshotService() {
        return screenshotService;
    }

    public static void setScreenshotService(ReportManager screenshotService) {
        ServiceLocator.screenshotService = screenshotService;
    }

    public static AppLifecycleTracker getEventService() {
        return eventService;
    }

    public static void setEventService(AppLifecycleTracker eventService) {
        ServiceLocator.eventService = eventService;
    }

    public static DialogManager getDialogService() {
        return dialogService;
    }

    public static void setDialogService(DialogManager dialogService) {
        ServiceLocator.dialogService = dialogService;
    }

    public static TouchEventTracker getTouchService() {
        return touchService;
    }

    public static void setTouchService(TouchEventTracker touchService) {
        ServiceLocator.touchService = touchService;
    }

    public static ViewControllerTracker getShakeDetector() {
        return shakeDetector;
    }

    public static void setShakeDetector(ViewControllerTracker shakeDetector) {
        ServiceLocator.shakeDetector = shakeDetector;
    }

    public static EventRecorder getActivityTracker() {
        return activityTracker;
    }

    public static void setActivityTracker(EventRecorder activityTracker) {
        ServiceLocator.activityTracker = activityTracker;
    }

    /**
     * These three setters accept a callback and discard it; nothing is stored.
     */
    public static void setErrorCallback(MarkerTag errorCallback) {}

    public static void setSettingsCallback(LogEventsProvider settingsCallback) {}

    public static void setConfigCallback(FeatureToggles configCallback) {}

}
