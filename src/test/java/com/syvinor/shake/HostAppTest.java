package com.syvinor.shake;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Debug;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.syvinor.shake.internal.AppConfig;
import com.syvinor.shake.internal.ConnectivityReceiver;
import com.syvinor.shake.internal.ReportDataHolder;
import com.syvinor.shake.internal.ReportManager;
import com.syvinor.shake.internal.ServiceLocator;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import java.util.concurrent.Callable;

import stubs.ReportingApiStub;

/**
 * Runs the SDK as the host app of src/test/host (package com.example.host) against the
 * reporting-API stand-in. The SDK keeps its state in static fields, which outlive a test, so each
 * test starts from a state as a fresh process would have it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAppTest.ProcessMemoryShadow.class)
public abstract class HostAppTest {

    /** Robolectric's ActivityManager answers getProcessMemoryInfo with null; a device gives one entry a pid. */
    @Implements(ActivityManager.class)
    public static class ProcessMemoryShadow extends ShadowActivityManager {
        /**
         * Robolectric's own answer is null, so any SDK code that indexes the result would fail
         * without this override.
         */
        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            // Returns one MemoryInfo per requested pid, in pid order, so a caller that reads index
            // 0 finds an entry with default values.
            Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
            for (int i = 0; i < pids.length; i++) infos[i] = new Debug.MemoryInfo();
            return infos;
        }
    }

    public static final String HOST_PACKAGE = "com.example.host";

    public static ReportingApiStub api;

    public Application app;
    private Thread.UncaughtExceptionHandler previousHandler;

    @BeforeClass
    public static void startApi() throws Exception {
        api = new ReportingApiStub(0, "test-client-id", "test-client-secret");
        api.start();
        // Set once per class, before any test calls Shake.start, so every test in the class
        // reports to this one stub.
        System.setProperty("shake.api.url", api.baseUrl());
    }

    @AfterClass
    public static void stopApi() {
        api.stop();
    }

    @Before
    public void resetSdk() {
        // Saved before anything runs, so restoreCrashHandler can put it back whatever handler the
        // test leaves installed.
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        app = RuntimeEnvironment.getApplication();
        // a device always holds the sticky battery broadcast, which DeviceInfo reads
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));

        // Reset before each test rather than after, so a test that fails midway still leaves the
        // next one a fresh start.
        AppConfig.application = null;
        AppConfig.archived = false;
        AppConfig.reportingEnabled = false;
        AppConfig.appRegistered = false;
        AppConfig.started = false;
        AppConfig.clientId = null;
        AppConfig.clientSecret = null;
        AppConfig.accessToken = null;
        AppConfig.bundleId = null;

        // The configuration object itself is kept and only its fields are reset, so a test that
        // turns a feature off cannot leak that into the next test.
        ShakeGlobalReportConfiguration config = AppConfig.globalReportConfiguration;
        config.showFloatingReportButton = true;
        config.invokeShakeOnShakeDeviceEvent = true;
        config.invokeShakeOnScreenshot = true;
        config.enableBlackBox = true;
        config.enableActivityHistory = true;
        config.enableInspectScreen = true;

        ServiceLocator.authManager = null;
        ServiceLocator.reportManager = null;
        ServiceLocator.crashReporter = null;
        ServiceLocator.dialogService = null;
        ServiceLocator.networkService = null;
        ServiceLocator.eventService = null;
        ServiceLocator.touchService = null;
        ServiceLocator.viewControllerTracker = null;
        ServiceLocator.usageTracker = null;
        ServiceLocator.eventRecorder = null;

        ReportDataHolder.reportData = null;
        // Starts as connected with the first check still to come, as a fresh process would.
        ConnectivityReceiver.initialCheckPending = true;
        ConnectivityReceiver.connected = true;
        ReportManager.retryDelays.clear();
    }

    @After
    public void restoreCrashHandler() {
        // Reporting goes off before the handler is restored.
        AppConfig.reportingEnabled = false;
        Thread.setDefaultUncaughtExceptionHandler(previousHandler);
    }

    /** Starts the SDK as the host app does, and waits until the app is registered. */
    public void startAndRegister() {
        Shake.start(app);
        waitFor("registration", () -> AppConfig.isAppRegistered());
    }

    /** Waits until the API holds the count-th report of the host app, and returns it. */
    public static JsonObject sentReport(int count) {
        // Waits for exactly count reports; if more arrive, this times out instead of returning.
        waitFor("report " + count, () -> api.reports(HOST_PACKAGE).size() == count);
        // count is one-based: count 1 returns the first report.
        return new Gson().fromJson(api.reports(HOST_PACKAGE).get(count - 1), JsonObject.class);
    }

    /** Runs what the main looper has due, over and over, until the condition holds. */
    public static void waitFor(String what, Callable<Boolean> condition) {
        // Each round first runs due main-looper work, then checks, then sleeps 20 ms so other
        // threads get time; the whole wait gives up after 15 seconds.
        long deadline = System.currentTimeMillis() + 15000;
        try {
            while (System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) return;
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // An exception from the condition fails the test at once instead of being retried.
            throw new AssertionError(e);
        }
        fail("Timed out waiting for " + what);
    }
}
