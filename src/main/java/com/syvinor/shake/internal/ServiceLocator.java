/*
 * A process-wide static registry: code stores the SDK's service objects here, and other code looks
 * them up, such as AppConfig's configuration callback and AuthManager's registration callbacks.
 * Each getter returns whatever was last set, or null before any set, and nothing is created
 * lazily. A new instance replaces the old one for later lookups but not for objects that already
 * hold the old one.
 */
package com.syvinor.shake.internal;

public class ServiceLocator {

    public static AuthManager authManager;
    /**
     * AuthManager's registration callback dereferences this without a null check, so it must be
     * set before registration completes.
     */
    public static ReportManager reportManager;
    public static CrashReporter crashReporter;
    /**
     * AppConfig's configuration callback reads this and the usage tracker and skips whichever is
     * null.
     */
    public static DialogManager dialogService;
    public static NetworkRequestLogger networkService;
    public static AppLifecycleTracker eventService;
    public static TouchEventTracker touchService;
    public static ViewControllerTracker viewControllerTracker;
    public static UsageTracker usageTracker;
    public static EventRecorder eventRecorder;

    public static AuthManager getAuthManager() {
        return authManager;
    }

    public static void setAuthManager(AuthManager authManager) {
        ServiceLocator.authManager = authManager;
    }

    public static UsageTracker getUsageTracker() {
        return usageTracker;
    }

    public static void setUsageTracker(UsageTracker usageTracker) {
        ServiceLocator.usageTracker = usageTracker;
    }

    public static CrashReporter getCrashReporter() {
        return crashReporter;
    }

    public static void setCrashReporter(CrashReporter crashReporter) {
        ServiceLocator.crashReporter = crashReporter;
    }

    public static NetworkRequestLogger getNetworkService() {
        return networkService;
    }

    public static void setNetworkService(NetworkRequestLogger networkService) {
        ServiceLocator.networkService = networkService;
    }

    public static ReportManager getReportManager() {
        return reportManager;
    }

    public static void setReportManager(ReportManager reportManager) {
        ServiceLocator.reportManager = reportManager;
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

    /**
     * A replacement takes effect at the next configuration change, when AppConfig's callback looks
     * it up again.
     */
    public static void setDialogService(DialogManager dialogService) {
        ServiceLocator.dialogService = dialogService;
    }

    public static TouchEventTracker getTouchService() {
        return touchService;
    }

    public static void setTouchService(TouchEventTracker touchService) {
        ServiceLocator.touchService = touchService;
    }

    public static ViewControllerTracker getViewControllerTracker() {
        return viewControllerTracker;
    }

    public static void setViewControllerTracker(ViewControllerTracker viewControllerTracker) {
        ServiceLocator.viewControllerTracker = viewControllerTracker;
    }

    public static EventRecorder getEventRecorder() {
        return eventRecorder;
    }

    public static void setEventRecorder(EventRecorder eventRecorder) {
        ServiceLocator.eventRecorder = eventRecorder;
    }

    /**
     * These three setters accept a value and discard it; nothing is stored.
     */
    public static void setMarkerTag(MarkerTag markerTag) {}

    public static void setLogEventsProvider(LogEventsProvider logEventsProvider) {}

    public static void setFeatureToggles(FeatureToggles featureToggles) {}

}
