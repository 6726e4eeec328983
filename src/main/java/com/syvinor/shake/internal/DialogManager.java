package com.syvinor.shake.internal;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;

import com.syvinor.shake.Shake;
import com.syvinor.shake.ShakeGlobalReportConfiguration;
import com.syvinor.shake.ShakeReportConfiguration;
import com.syvinor.shake.internal.data.Log;
import com.syvinor.shake.internal.data.ShakeReport;
import com.syvinor.shake.presentation.ShakeActivity;
import com.syvinor.shake.report.ShakeReportData;

import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps the report triggers (floating button, shake sensor, screenshot observer) in step with the
 * resumed activity, and opens or submits reports. The lifecycle callbacks enable the triggers on
 * resume and disable them on pause.
 */
public class DialogManager implements ShakeDetector.ShakeListener {

    public ScreenshotWatcher screenshotWatcher;
    public ShakeReport currentReport;
    public boolean reportPending = false;
    public ReportBubbleView floatingButton;
    public final ShakeDetector shakeDetector;
    /**
     * Volatile because saveScreenshotFile sets it on executor and AsyncTask threads, while
     * hasScreenshot and handleScreenshot read or reset it on other threads.
     */
    public volatile boolean screenshotTaken = false;
    public WeakReference<Activity> activityRef;
    public final ExecutorService executor;
    public SubmittedBanner overlay;
    /**
     * These callbacks share activityRef, reportPending and currentReport with the enclosing
     * manager. They take effect only after registerLifecycleCallbacks.
     */
    public LifecycleCallbacks lifecycleCallbacks = new LifecycleCallbacks() {
        public Activity createdActivity = null;


        // When reporting is disabled, this also clears reportPending, so a queued banner is
        // dropped rather than shown once reporting comes back.
        public final boolean shouldSkip() {
            if (!AppConfig.isReportingEnabled()) {
                reportPending = false;
                return true;
            }
            return false;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
            super.onActivityCreated(activity, bundle);
            // Keeps only the first activity created; later creations never replace it.
            if (createdActivity == null) createdActivity = activity;
        }

        @Override
        public void onActivityStarted(Activity activity) {
            if (shouldSkip()) return;
            if (Shake.getReportConfiguration().isInvokeShakeOnScreenshot()) {
                // request storage permissions needed to receive screenshot events
                PermissionReader.requestPermissionIfNeeded(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
                PermissionReader.requestPermissionIfNeeded(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            // A banner queued by markReportPending appears on the next started activity, but only
            // while reporting is enabled.
            showPendingOverlay(activity);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Set before the shouldSkip check, so activityRef follows the resumed activity even
            // while reporting is disabled.
            activityRef = new WeakReference<>(activity);

            // if current activity is not Shake, clean report info
            if (AppUtils.isNotShakeActivity(activity)) currentReport = null;

            if (shouldSkip()) return;
            enableShakeFeatures(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // Cleared on pause, so handleScreenshot, attachShakeFeatures and
            // enableShakeFeaturesForCurrent do nothing until another activity resumes.
            activityRef = null;
            if (shouldSkip()) return;
            disableShakeFeatures(activity);
        }
    };
    public final NetworkRequestLogger networkRequestStore;
    public final ViewControllerTracker viewHistoryStore;
    public final LogEventsProvider logEventStore;
    public final FeatureToggles featureToggles;
    public final TouchEventTracker touchEventTracker;
    public final Context appContext;
    public Activity currentActivity = null;

    public DialogManager(Context context,
                  TouchEventTracker touchEventTracker,
                  NetworkRequestLogger networkRequestStore,
                  ViewControllerTracker viewHistoryStore,
                  LogEventsProvider logEventStore,
                  FeatureToggles featureToggles) {
        this.appContext = context;
        this.touchEventTracker = touchEventTracker;
        this.networkRequestStore = networkRequestStore;
        this.viewHistoryStore = viewHistoryStore;
        this.logEventStore = logEventStore;
        this.featureToggles = featureToggles;

        // The detector calls back into onShake.
        shakeDetector = new ShakeDetector(this);
        floatingButton = new ReportBubbleView(context);
        // A cached pool gives each queued task its own thread when none is idle, so the report
        // build and the screenshot save from ShakeActivityTask may run at the same time.
        executor = Executors.newCachedThreadPool();

        setupFloatingButtonListener();
        // Must run before any registerScreenshotObserver call, because that call dereferences
        // screenshotWatcher.
        observeScreenshots(context);
        registerLocaleReceiver(context);
    }

    public final void registerLocaleReceiver(Context context) {
        IntentFilter localeFilter = new IntentFilter(Intent.ACTION_LOCALE_CHANGED);
        context.registerReceiver(new LocaleReceiver(), localeFilter);
    }

    /**
     * Show the floating button when screen is attached. When the button detects a touch
     * event it triggers function in order to show the Shake activity.
     */
    public final void attachFloatingButton(Activity activity) {
        // The same guard appears in every attach and detach helper, so no trigger is ever attached
        // to or removed from the Shake activity itself.
        if (AppUtils.isNotShakeActivity(activity)) {
            try {
                floatingButton.show(activity);
            } catch (IllegalStateException e) {
                ShakeLog.error("Failed attaching shake button", e);
            }
        }
    }

    /**
     * Remove the floating button when screen is paused.
     */
    public final void detachFloatingButton(Activity activity) {
        if (AppUtils.isNotShakeActivity(activity)) {
            floatingButton.detach(activity);
        }
    }

    /**
     * Registers the observer for receiving screenshot events.
     */
    public final void registerScreenshotObserver(Activity activity) {
        if (AppUtils.isNotShakeActivity(activity)) {
            screenshotWatcher.registerObserver();
        }
    }

    /**
     * Remove the observer for receiving screenshot events.
     */
    public final void unregisterScreenshotObserver(Activity activity) {
        if (AppUtils.isNotShakeActivity(activity)) {
            screenshotWatcher.unregisterObserver();
        }
    }

    /**
     * Stop the sensor for detecting shake event.
     */
    public final void unregisterShakeSensor(Activity activity) {
        // Called on pause and when shake invocation is turned off. It stops the detector.
        if (AppUtils.isNotShakeActivity(activity)) {
            shakeDetector.stop();
        }
    }

    /**
     * Register the sensor for detecting shake event.
     */
    public final void registerShakeSensor(Activity activity) {
        if (!AppUtils.isNotShakeActivity(activity)) return;

        // Sensor start is deferred by 200 ms on the main looper. The runnable holds a strong
        // reference to the activity until it runs, and starts nothing if shake invocation or
        // reporting was turned off or the activity paused meanwhile.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                if (!featureToggles.isShakeDeviceEventEnabled()) return;
                if (activityRef == null || activityRef.get() != activity) return;
                SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
                shakeDetector.start(sensorManager);
            }
        }, 200);
    }

    /**
     * Builds the report in the background from the data in {@link ReportDataHolder}.
     */
    public final void createReportAsync(final Activity activity) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The data is read from ReportDataHolder when the task runs, not when it is
                // queued.
                createReport(activity, ReportDataHolder.getReportData());
            }
        });
    }

    /**
     * Saves a screenshot in the background under an empty name.
     */
    public final void captureScreenshotAsync(final Activity activity) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                saveScreenshotFile(activity, "");
            }
        });
    }

    /**
     * Starting feature implementation in Android
     */
    public final void enableShakeFeatures(Activity activity) {
        // Only attaches the enabled features. attachShakeFeatures is the variant that also
        // switches off the disabled ones.
        ShakeGlobalReportConfiguration reportConfig = Shake.getReportConfiguration();
        if (reportConfig.isShowFloatingReportButton()) {
            attachFloatingButton(activity);
        }
        if (reportConfig.isInvokeShakeOnShakeDeviceEvent()) {
            registerShakeSensor(activity);
        }
        if (reportConfig.isInvokeShakeOnScreenshot()) {
            registerScreenshotObserver(activity);
        }
    }

    /**
     * Stopping feature implementation in Android
     */
    public final void disableShakeFeatures(Activity activity) {
        // The config is read again here, so these checks follow the settings at pause time, not
        // the settings at resume.
        ShakeGlobalReportConfiguration reportConfig = Shake.getReportConfiguration();
        if (reportConfig.isShowFloatingReportButton()) {
            detachFloatingButton(activity);
        }
        if (reportConfig.isInvokeShakeOnShakeDeviceEvent()) {
            unregisterShakeSensor(activity);
        }
        if (reportConfig.isInvokeShakeOnScreenshot()) {
            unregisterScreenshotObserver(activity);
        }
    }

    /**
     * Trigger Shake once shake event is triggered, when invoking Shake by shaking
     * the device is enabled.
     */
    @Override
    public void onShake() {
        // Shakes are ignored unless the toggle allows them, even while the sensor is running.
        if (featureToggles.isShakeDeviceEventEnabled()) {
            touchEventTracker.updateTimestamp();
            showShake();
        }
    }

    /**
     * Opens Shake after a screenshot event or, with a null uri, after another trigger.
     * A given screenshot is deleted from the media store first.
     */
    public final void handleScreenshot(final Uri screenshotUri) {
        // The delete runs before the activity and reporting checks, so the screenshot leaves the
        // media store even when no report opens.
        if (screenshotUri != null) {
            try {
                // With an empty selection and null args, the delete targets just the row the uri
                // names.
                appContext.getContentResolver().delete(screenshotUri, "", null);
            } catch (SecurityException e) {
                ShakeLog.error("Cannot delete screenshot " + e);
            }
        }

        if (activityRef == null || !AppConfig.isReportingEnabled()) return;

        // Triggers are paused while the Shake activity opens. ShakeActivityTask re-registers the
        // sensor if it starts no activity.
        floatingButton.hide();
        shakeDetector.stop();

        // consume screenshot
        screenshotTaken = false;

        dismissOverlay();

        // vibrate user's phone only when no device screenshot is used
        if (screenshotUri == null) vibrate();

        AuthManager authManager = ServiceLocator.getAuthManager();
        // Both branches only issue the call. The task below starts without waiting for it.
        if (!AppConfig.isAuthenticated()) {
            authManager.authenticate(AppConfig.getClientId(), AppConfig.getClientSecret());
        } else {
            authManager.registerApp();
        }

        // creating shake activity with screenshot
        new ShakeActivityTask(activityRef.get()).execute();
    }

    /**
     * Opens Shake without a device screenshot.
     */
    public void showShake() {
        handleScreenshot(null);
    }

    /**
     * Builds a report for the activity and remembers it as the current report.
     */
    public final ShakeReport createReport(Activity activity, ShakeReportData reportData) {
        // May run on a background thread when called from ReportTask.
        final ShakeReport shakeReport = new ReportBuilder(AppConfig.getApplication())
                .attachData(reportData)
                .build();

        if (AppConfig.getGlobalReportConfiguration().isEnableActivityHistory()) {
            shakeReport.setLog(buildLog());
        }

        if (activity != null) {
            shakeReport.setCurrentView(activity.getClass().getSimpleName());
        }

        // currentReport is set on the main thread. Until the posted runnable runs,
        // getCurrentReport still returns the previous report, even after this method has returned.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                currentReport = shakeReport;
            }
        });

        return shakeReport;
    }

    /**
     * Creates and submits a report in the background using the given configuration.
     */
    public void submitReport(final String message, final ShakeReportData reportData, final ShakeReportConfiguration configuration) {
        // Captures the current WeakReference object. If activityRef is null here, the task submits
        // nothing.
        new ReportTask(activityRef, message, reportData, configuration).execute();
    }

    /**
     * Building log for submitting with report. It includes events since the event
     * tracker's last state timestamp.
     */
    public final Log buildLog() {
        Log reportLog = new Log();
        EventTracker eventTracker = ServiceLocator.getEventService().getTracker();

        // Every source is filtered by the same timestamp, so all parts of the log cover the same
        // period.
        String timestamp = eventTracker.getLastStateTimestamp();

        reportLog.setTouchEvents(touchEventTracker.loadEvents(timestamp));
        reportLog.setNetworkRequests(networkRequestStore.getNetworkRequests(timestamp));
        reportLog.setSystemEvents(eventTracker.getEventsSince(timestamp));
        reportLog.setViewControllerHistory(viewHistoryStore.getHistory(timestamp));
        reportLog.setLogEvents(logEventStore.getLogEvents(timestamp));

        return reportLog;
    }

    /**
     * Captures the activity's views and saves them as a screenshot file, recording
     * whether that succeeded.
     */
    public final void saveScreenshotFile(Activity activity, String screenshotName) {
        // Only these two failures reset screenshotTaken. Any other exception reaches the caller.
        try {
            Bitmap screenshot = ScreenshotCapture.captureViews(activity);
            FileUtils.saveScreenshot(screenshot, activity, screenshotName);
            screenshotTaken = true;
        } catch (FileNotFoundException | ShakeException e) {
            ShakeLog.error("Taking screenshot failed", e);
            screenshotTaken = false;
        }
    }

    /**
     * Registers the activity lifecycle callbacks on the application.
     *
     * @param application the application.
     */
    public void registerLifecycleCallbacks(Application application) {
        application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    public final void observeScreenshots(Context context) {
        this.screenshotWatcher = new ScreenshotWatcher(
                context.getContentResolver(),
                new ScreenshotWatcher.ScreenshotListener() {
                    @Override
                    public void onScreenshotTaken(Uri uri) {
                        // The observer may stay registered, but screenshots are ignored unless the
                        // toggle allows them.
                        if (!featureToggles.isScreenshotInvocationEnabled()) return;
                        touchEventTracker.updateTimestamp();
                        // prepare and start shake activity with report dialog
                        ServiceLocator.getDialogService().handleScreenshot(uri);
                    }
                }
        );
    }

    public void recreateFloatingButton(Context context) {
        // Unhooks the old bubble so its taps and moves stop reaching this manager. The old view is
        // not detached here.
        floatingButton.setListener(null);
        floatingButton = new ReportBubbleView(context);
        setupFloatingButtonListener();
    }

    /**
     * Unlike enableShakeFeatures, this also switches off each feature the config disables, which
     * applies config changes to the resumed activity. With reporting off, it switches them all off.
     */
    public void attachShakeFeatures() {
        if (activityRef == null) return;
        Activity activity = activityRef.get();

        if (!AppConfig.isReportingEnabled()) {
            disableShakeFeatures(activity);
            return;
        }

        ShakeGlobalReportConfiguration reportConfig = Shake.getReportConfiguration();
        if (reportConfig.isShowFloatingReportButton()) {
            attachFloatingButton(activity);
        } else {
            detachFloatingButton(activity);
        }

        if (reportConfig.isInvokeShakeOnShakeDeviceEvent()) {
            registerShakeSensor(activity);
        } else {
            unregisterShakeSensor(activity);
        }

        if (reportConfig.isInvokeShakeOnScreenshot()) {
            registerScreenshotObserver(activity);
        } else {
            unregisterScreenshotObserver(activity);
        }
    }

    public void enableShakeFeaturesForCurrent() {
        if (activityRef == null) return;
        enableShakeFeatures(activityRef.get());
    }

    public final void dismissOverlay() {
        if (overlay != null) overlay.hide();
    }

    public void markReportPending() {
        reportPending = true;
    }

    /**
     * The banner shows once, because the pending flag is cleared right after showing.
     */
    public final void showPendingOverlay(Activity activity) {
        if (reportPending) {
            // show the pending banner on the started activity
            overlay = new SubmittedBanner(appContext);
            overlay.show(activity);
            reportPending = false;
        }
    }

    /**
     * Vibrating user's phone with a short double pulse.
     */
    public final void vibrate() {
        Vibrator vibrator = (Vibrator) appContext.getSystemService(Context.VIBRATOR_SERVICE);
        // Pattern in ms: start at once, vibrate 100, pause 50, vibrate 100. An index of -1 means
        // it does not repeat.
        long pattern[] = {0L, 100L, 50L, 100L};
        // VibrationEffect exists from API 26. Older devices use the array overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1));
        } else {
            vibrator.vibrate(pattern, -1);
        }
    }

    public boolean hasScreenshot() {
        return screenshotTaken;
    }

    /**
     * Setup listener for floating button events, such as tap and move.
     * Listener method for floating button click is called when internal button
     * click listener is invoked and then starting Shake activity.
     */
    public final void setupFloatingButtonListener() {
        floatingButton.setListener(new ReportBubbleView.ReportBubbleListener() {
            @Override
            public void onTap() {
                touchEventTracker.updateTimestamp();
                Shake.show();
            }

            @Override
            public void onPositionChanged(int x, int y) {
                // Saved on every position change, under the keys "bubble_x" and "bubble_y".
                ShakePreferences.saveInt(appContext, "bubble_x", x);
                ShakePreferences.saveInt(appContext, "bubble_y", y);
            }
        });
    }

    public ShakeReport getCurrentReport() {
        return currentReport;
    }

    public void attachCrossPlatformActivity(Activity activity) {
        String platform = AppInfo.getPlatformName();

        // Plain Android reports "Android" here, so it is rejected along with any other name.
        if (!platform.equals("ReactNative") && !platform.equals("Flutter")) {
            ShakeLog.warn("This method should only be called from ReactNative SDK");
            // only react and flutter can use this method
            return;
        }

        // avoid multiple calls
        if (currentActivity != null) return;
        // Only the first activity is kept. Later calls return early, even if that activity has
        // finished.
        currentActivity = activity;

        // Feeds start and resume first to this manager's callbacks, then to the event service and
        // shake detector callbacks where they exist, in that order.
        lifecycleCallbacks.onActivityStarted(currentActivity);
        lifecycleCallbacks.onActivityResumed(currentActivity);

        if (ServiceLocator.getEventService() != null && ServiceLocator.getEventService().getLifecycleCallbacks() != null) {
            ServiceLocator.getEventService().getLifecycleCallbacks().onActivityStarted(currentActivity);
            ServiceLocator.getEventService().getLifecycleCallbacks().onActivityResumed(currentActivity);
        }

        if (ServiceLocator.getViewControllerTracker() != null && ServiceLocator.getViewControllerTracker().getLifecycleCallbacks() != null) {
            ServiceLocator.getViewControllerTracker().getLifecycleCallbacks().onActivityStarted(currentActivity);
            ServiceLocator.getViewControllerTracker().getLifecycleCallbacks().onActivityResumed(currentActivity);
        }
    }

    /**
     * Builds the floating button anew when the locale changes.
     */
    public class LocaleReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            recreateFloatingButton(appContext);
        }
    }

    /**
     * Async task for creating Shake activity with screenshot.
     */
    public class ShakeActivityTask extends AsyncTask<Void, Void, Intent> {

        public WeakReference<Activity> activityRef;

        public ShakeActivityTask(Activity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public Intent doInBackground(Void... voids) {

            // The reference may be cleared by the time this runs. In that case no intent is
            // returned.
            Activity activity = activityRef.get();

            if (activity != null) {
                try {
                    // The build and the save are only queued and not awaited. The intent carries
                    // just the path from FileUtils.getScreenshotPath.
                    createReportAsync(activity);
                    captureScreenshotAsync(activity);

                    // create intent for Shake activity
                    Intent intent = new Intent(activity, ShakeActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    // pass the screenshot file path to Shake activity
                    intent.putExtra("KEY_SCREENSHOT_FILE_PATH", FileUtils.getScreenshotPath(appContext));

                    return intent;
                } catch (Throwable e) {
                    ShakeLog.error("Failed starting shake", e);
                    return null;
                }
            }

            return null;
        }

        @Override
        public void onPostExecute(Intent shakeIntent) {
            super.onPostExecute(shakeIntent);

            Activity activity = activityRef.get();

            // Without an intent, the sensor stopped by handleScreenshot is started again on the
            // manager's current activity, not the task's.
            if (shakeIntent != null && activity != null) {
                // start Shake activity
                activity.startActivity(shakeIntent);
            } else if (Shake.getReportConfiguration().isInvokeShakeOnShakeDeviceEvent() && DialogManager.this.activityRef != null) {
                // registering the shaking sensor
                registerShakeSensor(DialogManager.this.activityRef.get());
            }
        }
    }

    /**
     * Async task for creating and submitting a report.
     */
    public class ReportTask extends AsyncTask<Void, Void, Void> {
        public String description;
        public WeakReference<Activity> activityRef;
        public ShakeReportData reportData;
        public ShakeReportConfiguration configuration;

        public ReportTask(WeakReference<Activity> activityRef, String description, ShakeReportData reportData, ShakeReportConfiguration configuration) {
            this.activityRef = activityRef;
            this.description = description;
            this.reportData = reportData;
            this.configuration = configuration;
        }

        @Override
        public Void doInBackground(Void... args) {
            // A null reference means nothing is submitted and no callback runs.
            if (activityRef != null) {
                final Activity activity = activityRef.get();

                try {
                    ShakeReport report = createReport(activity, reportData);

                    // update screenshot attached to request
                    if (configuration.screenshot && activity != null) {
                        // Naming the file by the current time gives each report its own file. The
                        // path is attached only if the save succeeded.
                        String screenshotName = DateUtils.formatNow();
                        saveScreenshotFile(activity, screenshotName);
                        if (screenshotTaken) {
                            String screenshotPath = FileUtils.getScreenshotPath(appContext, screenshotName);
                            report.setLocalScreenshot(screenshotPath);
                        }
                    } else {
                        report.setLocalScreenshot("");
                    }

                    // update black box data in report
                    if (configuration.blackBoxData) {
                        report.setBlackBox(ServiceLocator.getUsageTracker().buildBlackBox());
                    } else {
                        report.setBlackBox(null);
                    }

                    // The log survives only if the global activity history setting and this
                    // configuration both allow it.
                    if (!configuration.activityHistoryData) {
                        report.setLog(null);
                    }

                    // update report message and title
                    report.setDescription(description);
                    // The description also serves as the title.
                    report.setTitle(description);

                    ResultCallback callback = new ResultCallback() {
                        @Override
                        public void onSuccess() {
                            // display UI banner once the report was sent (or stored while offline), only
                            // when an activity is available and the message is enabled
                            if (activity != null && configuration.showReportSentMessage) {
                                reportPending = true;
                                showPendingOverlay(activity);
                            }
                        }

                        @Override
                        public void onFailure() {

                        }
                    };

                    // submit the report
                    ServiceLocator.getReportManager().sendReport(appContext, report, callback);
                } catch (Throwable e) {
                    ShakeLog.error("Failed starting shake", e);
                }
            }

            return null;
        }
    }

}
