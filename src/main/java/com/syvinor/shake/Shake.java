package com.syvinor.shake;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;

import com.syvinor.shake.internal.ApiClient;
import com.syvinor.shake.internal.AppConfig;
import com.syvinor.shake.internal.AppLifecycleTracker;
import com.syvinor.shake.internal.AppStartupHelper;
import com.syvinor.shake.internal.AuthManager;
import com.syvinor.shake.internal.CrashReporter;
import com.syvinor.shake.internal.DialogManager;
import com.syvinor.shake.internal.EventDatabase;
import com.syvinor.shake.internal.FeatureGate;
import com.syvinor.shake.internal.LogEventsProvider;
import com.syvinor.shake.internal.MarkerTagImpl;
import com.syvinor.shake.internal.NetworkRequestLogger;
import com.syvinor.shake.internal.ReportDataHolder;
import com.syvinor.shake.internal.ReportFileUploader;
import com.syvinor.shake.internal.ReportManager;
import com.syvinor.shake.internal.ServiceLocator;
import com.syvinor.shake.internal.ShakePreferences;
import com.syvinor.shake.internal.TouchEventTracker;
import com.syvinor.shake.internal.UsageTracker;
import com.syvinor.shake.internal.ViewControllerTracker;
import com.syvinor.shake.internal.data.NetworkRequest;
import com.syvinor.shake.internal.data.deviceinfo.DeviceInfo;
import com.syvinor.shake.report.ShakeReportData;

import java.net.HttpURLConnection;
import java.util.concurrent.Executors;

/**
 * Static entry point of the SDK; every call goes through ServiceLocator, so all calls except start
 * and the setters need start to have run first.
 */
public final class Shake {

    /**
     * Returns the global report configuration of Shake.
     *
     * @return ShakeGlobalReportConfiguration object
     */
    public static ShakeGlobalReportConfiguration getReportConfiguration() {
        return AppConfig.getGlobalReportConfiguration();
    }

    /**
     * Call this method to send current network request to Shake.
     *
     * @param connection network connection
     * @param requestBody request body
     * @param responseBody response body
     */
    public static void handleNetworkRequest(HttpURLConnection connection, String requestBody, String responseBody) {
        ServiceLocator.getNetworkService().logConnection(connection, requestBody, responseBody);
    }

    /**
     * Call this method to send touch event to Shake.
     *
     * @param event motion event
     * @param activity activity
     */
    public static void handleTouchEvent(MotionEvent event, Activity activity) {
        // Touch events are dropped while reporting is off, so nothing is recorded before start or
        // after setEnabled(false).
        if (!AppConfig.isReportingEnabled()) {
            return;
        }

        ServiceLocator.getTouchService().onTouch(event, activity);
    }

    /**
     * Call this method to send network request to Shake.
     *
     * @param request shake network request
     */
    public static void insertNetworkRequest(NetworkRequest request) {
        ServiceLocator.getNetworkService().saveRequest(request);
    }
    /**
     * Add callback to get custom report data params.
     *
     * @param reportData listener to get report data params.
     */
    public static void onPrepareData(final ShakeReportData reportData) {
        // Only one report data callback is held; a later call replaces the earlier one.
        ReportDataHolder.setReportData(reportData);
    }

    /**
     * Enables or disables reporting.
     *
     * @param enabled enabled or disabled
     */
    public static void setEnabled(boolean enabled) {
        AppConfig.setReportingEnabled(enabled);
    }

    /**
     * Set the first created activity.
     *
     * @param activity activity
     */
    public static void setFirstCreatedActivity(Activity activity) {
        ServiceLocator.getDialogService().attachCrossPlatformActivity(activity);
    }

    /**
     * Show report new bug dialog, and start bug report process.
     */
    public static void show() {
        ServiceLocator.getDialogService().showShake();
    }

    /**
     * Show report new bug dialog, and start bug report process.
     *
     * @param reportData custom data.
     */
    public static void show(final ShakeReportData reportData) {
        // Stores the data before showing, so the dialog opened on the next line sees this data; it
        // also stays set for later reports.
        ReportDataHolder.setReportData(reportData);
        ServiceLocator.getDialogService().showShake();
    }

    /**
     * Submit silent report, without showing bug report form.
     *
     * @param description description
     * @param configuration report configuration
     * @param reportData custom data.
     */
    public static void silentReport(String description, final ShakeReportData reportData, ShakeReportConfiguration configuration) {
        ServiceLocator.getDialogService().submitReport(description, reportData, configuration);
    }

    /**
     * Start SDK.
     *
     * @param application application
     */
    public static void start(Application application) {

        // A second start while reporting is on does nothing, which keeps the services from being
        // built twice.
        if (AppConfig.isReportingEnabled())
            return;

        // The started flag is only set by a full start, so this branch means start ran before
        // and reporting was later turned off: the existing services are restarted instead of
        // rebuilt.
        if (AppConfig.isStarted()) {
            AppConfig.setReportingEnabled(true);
            ServiceLocator.getEventService().restart();
            ServiceLocator.getDialogService().enableShakeFeaturesForCurrent();
            ServiceLocator.getViewControllerTracker().start();
            ServiceLocator.getUsageTracker().updateSampling();
            return;
        }

        // The crash reporter is registered first so it exists even if reading the manifest fails
        // below.
        CrashReporter crashReporter = new CrashReporter(application, new DeviceInfo(application), new ReportFileUploader());
        ServiceLocator.setCrashReporter(crashReporter);

        // Both flags are set before the manifest is read; a failed read turns them off again, so
        // nothing runs without its services and the next start does a full setup.
        AppConfig.setStarted(true);
        AppConfig.setReportingEnabled(true);

        AppConfig.setApplication(application);
        AppConfig.setBundleId(application.getPackageName());

        try {
            ApplicationInfo app = application.getPackageManager().getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA);
            Bundle info = app.metaData;

            // A missing meta-data bundle makes info null and throws here; the catch turns that
            // into a log line, turns the flags off and stops setup.
            AppConfig.setClientId(info.getString("com.syvinor.APIClientID"));
            AppConfig.setClientSecret(info.getString("com.syvinor.APIClientSecret"));
        } catch (Throwable t) {
            Log.e("Shake", "Please add your client ID and secret to AndroidManifest");
            AppConfig.setStarted(false);
            AppConfig.setReportingEnabled(false);
            return;
        }

        AppConfig.setArchived(ShakePreferences.loadBoolean(application, "is_archived"));

        EventDatabase eventDatabase = new EventDatabase(application);
        ServiceLocator.setEventRecorder(eventDatabase);

        ApiClient apiClient = new ApiClient();
        AuthManager authManager = new AuthManager(apiClient.getAuthApi(), apiClient.getReportApi());

        AppConfig.setAppRegistered(ShakePreferences.loadBoolean(application, "app_is_registered"));

        // Authentication runs only when the "app_is_registered" preference is false.
        if (!AppConfig.isAppRegistered()) {
            authManager.authenticate(AppConfig.getClientId(), AppConfig.getClientSecret());
        }

        ServiceLocator.setAuthManager(authManager);

        // The feature gate is built before the trackers because each of them takes it in its
        // constructor.
        FeatureGate featureGate = new FeatureGate();
        ServiceLocator.setFeatureToggles(featureGate);

        TouchEventTracker touchEventTracker = new TouchEventTracker(eventDatabase, featureGate);
        ServiceLocator.setTouchService(touchEventTracker);

        NetworkRequestLogger networkRequestLogger = new NetworkRequestLogger(eventDatabase, featureGate);
        ServiceLocator.setNetworkService(networkRequestLogger);

        MarkerTagImpl markerTag = new MarkerTagImpl();
        ServiceLocator.setMarkerTag(markerTag);

        LogEventsProvider logEventsProvider = new LogEventsProvider(eventDatabase, markerTag, featureGate, Executors.newCachedThreadPool());
        ServiceLocator.setLogEventsProvider(logEventsProvider);

        AppLifecycleTracker appLifecycleTracker = new AppLifecycleTracker(application, featureGate);
        ServiceLocator.setEventService(appLifecycleTracker);

        ViewControllerTracker viewControllerTracker = new ViewControllerTracker(eventDatabase, featureGate);
        ServiceLocator.setViewControllerTracker(viewControllerTracker);
        // Started right after it is registered, so the restart branch can later call start on the
        // same instance.
        ServiceLocator.getViewControllerTracker().start();

        ReportManager reportManager = new ReportManager();
        ServiceLocator.setReportManager(reportManager);

        // The dialog manager needs the trackers and log provider built above, so it has to come
        // after them.
        DialogManager dialogService = new DialogManager(application, touchEventTracker, networkRequestLogger,
                viewControllerTracker, logEventsProvider, featureGate);
        ServiceLocator.setDialogService(dialogService);
        ServiceLocator.getDialogService().registerLifecycleCallbacks(application);

        UsageTracker usageTracker = new UsageTracker(application, featureGate);
        ServiceLocator.setUsageTracker(usageTracker);
        ServiceLocator.getUsageTracker().updateSampling();

        AppStartupHelper.init(application);
        // Crash files are processed last, after every service they could need is registered.
        ServiceLocator.getCrashReporter().processCrashFiles();
    }
}
