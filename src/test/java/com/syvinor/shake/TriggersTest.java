/*
 * Checks the report triggers and the settings that switch them on a resumed host screen. The four
 * triggers are the floating button in the window manager, the shake detector registered for the
 * accelerometer, the screenshot observer on the media store and the usage sampling. assertTriggers
 * reads all four through Robolectric shadows, and assertReportOpens waits for the host to start
 * ShakeActivity. resumeHost idles 250 ms after resume so the deferred sensor registration has run,
 * and most checks depend on that wait. MediaStand is a minimal images content provider whose
 * inserts notify item URIs, so the screenshot trigger can be driven.
 */
package com.syvinor.shake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore.Images.Media;
import android.view.MotionEvent;
import android.view.View;

import com.example.host.HostActivity;
import com.syvinor.shake.internal.DialogManager;
import com.syvinor.shake.internal.ReportBubbleView;
import com.syvinor.shake.internal.ServiceLocator;
import com.syvinor.shake.internal.ShakePreferences;
import com.syvinor.shake.internal.UsageTracker;
import com.syvinor.shake.presentation.ShakeActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The report triggers and the settings that switch them, on a resumed host screen. */
public class TriggersTest extends HostAppTest {

    /**
     * One thread shared by every test, on which the event recorder's history is read.
     */
    private static final ExecutorService background = Executors.newSingleThreadExecutor();
    private Sensor accelerometer;

    /** The accelerometer, as a device has it. */
    @Before
    public void device() {
        // Added before each test so that the shake detector finds an accelerometer to register
        // with.
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors()).addSensor(accelerometer);
    }

    private DialogManager dialogs() {
        return ServiceLocator.getDialogService();
    }

    /** Resumes a host screen and lets the deferred sensor registration run. */
    private ActivityController<HostActivity> resumeHost() {
        ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class).setup();
        // 250 ms covers the deferred sensor registration that follows resume.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        return controller;
    }

    private boolean buttonShown(Activity activity) {
        // The button counts as shown while it is among the views added to the activity's window
        // manager.
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getWindowManager());
        return windows.getViews().contains(dialogs().floatingButton.reportButton);
    }

    private SensorManager sensors() {
        return app.getSystemService(SensorManager.class);
    }

    private boolean sensorOn() {
        // True while the dialog manager's shake detector is a registered sensor listener.
        return shadowOf(sensors()).hasListener(dialogs().shakeDetector);
    }

    /** Registered once: a second registration would deliver each screenshot twice. */
    private int observers() {
        // Counts how many times the same observer object is registered on the external images URI.
        return Collections.frequency(shadowOf(app.getContentResolver())
                .getContentObservers(Media.EXTERNAL_CONTENT_URI), dialogs().screenshotWatcher.observer);
    }

    private boolean sampling() {
        UsageTracker usage = ServiceLocator.getUsageTracker();
        // Sampling counts as on only when the fast task exists and neither the fast nor the slow
        // task is cancelled.
        return usage.fastSamplingFuture != null && !usage.fastSamplingFuture.isCancelled()
                && !usage.slowSamplingFuture.isCancelled();
    }

    private void assertTriggers(boolean on, Activity activity) {
        assertEquals(on, buttonShown(activity));
        assertEquals(on, sensorOn());
        // Exactly one observer when on, and none when off.
        assertEquals(on ? 1 : 0, observers());
        assertEquals(on, sampling());
    }

    /** The next ShakeActivity the screen started, passing over its permission requests. */
    private static Intent nextReport(Activity activity) {
        Intent started;
        // Each call removes one started intent, so other intents such as permission requests are
        // consumed and lost; returns null once the queue is empty.
        while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
            if (started.getComponent() != null
                    && started.getComponent().getClassName().equals(ShakeActivity.class.getName())) {
                return started;
            }
        }
        return null;
    }

    /** The report opened: triggers hidden and ShakeActivity started from the host screen. */
    private void assertReportOpens(Activity activity) {
        waitFor("ShakeActivity", () -> nextReport(activity) != null);
        // Opening a report hides the floating button and turns the shake sensor off.
        assertEquals(View.GONE, dialogs().floatingButton.reportButton.getVisibility());
        assertFalse(sensorOn());
    }

    @Test
    public void eachSettingAppliesAtOnceToTheResumedScreen() {
        startAndRegister();
        HostActivity activity = resumeHost().get();
        assertTriggers(true, activity);

        ShakeGlobalReportConfiguration config = Shake.getReportConfiguration();
        config.setShowFloatingReportButton(false);
        config.setInvokeShakeOnShakeDeviceEvent(false);
        config.setInvokeShakeOnScreenshot(false);
        config.setEnableBlackBox(false);
        // The settings take effect through posted work, so the looper is idled before the triggers
        // are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertTriggers(false, activity);

        config.setShowFloatingReportButton(true);
        config.setInvokeShakeOnShakeDeviceEvent(true);
        config.setInvokeShakeOnScreenshot(true);
        config.setEnableBlackBox(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertTriggers(true, activity);
    }

    @Test
    public void disablingStopsTriggersAndRecordingAndStartBringsThemBack() throws Exception {
        startAndRegister();
        ActivityController<HostActivity> first = resumeHost();
        DialogManager dialogs = dialogs();
        // The first screen must be recorded before disabling, so the final count can show which
        // screens were added.
        waitFor("the first screen in the history", () -> screensRecorded() == 1);

        Shake.setEnabled(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertTriggers(false, first.get());
        // While disabled, show starts no ShakeActivity.
        Shake.show();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(nextReport(first.get()));
        first.pause().stop();
        ActivityController<HostActivity> second = resumeHost();
        // A screen resumed while disabled gets no triggers either.
        assertTriggers(false, second.get());

        // the restart branch reuses the services built by the first start
        Shake.start(app);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        // The same dialog manager instance means start reused the existing services.
        assertSame(dialogs, dialogs());
        assertTriggers(true, second.get());
        second.pause().stop();
        HostActivity third = resumeHost().get();
        waitFor("the third screen in the history", () -> screensRecorded() >= 2);
        // The extra wait gives a late duplicate entry time to appear; the count is still 2,
        // because the second screen, resumed while disabled, was never recorded.
        Thread.sleep(300);
        assertEquals(2, screensRecorded());
        Shake.show();
        assertReportOpens(third);
    }

    private static int screensRecorded() throws Exception {
        // Runs the history read on the background thread and blocks until it returns.
        return background.submit(
                () -> ServiceLocator.getEventRecorder().getViewControllerHistory().size()).get();
    }

    @Test
    public void floatingButtonRestoresItsPlaceMovesOnDragAndOpensOnTap() throws Exception {
        // Saved before start, so the button is placed at (40, 60) when it is built.
        ShakePreferences.saveInt(app, "bubble_x", 40);
        ShakePreferences.saveInt(app, "bubble_y", 60);
        startAndRegister();
        HostActivity activity = resumeHost().get();
        DialogManager dialogs = dialogs();
        assertEquals(40, dialogs.floatingButton.layoutParams.x);
        assertEquals(60, dialogs.floatingButton.layoutParams.y);

        // held past 200 ms, then moved by (+100, +50)
        View button = dialogs.floatingButton.reportButton;
        touch(button, MotionEvent.ACTION_DOWN, 50, 70);
        // Real time, since the button measures how long it is held before a move counts as a drag.
        Thread.sleep(250);
        touch(button, MotionEvent.ACTION_MOVE, 150, 120);
        touch(button, MotionEvent.ACTION_UP, 150, 120);
        // The drag moved by (+100, +50), so (40, 60) becomes (140, 110), and the same values are
        // stored in the preferences.
        assertEquals(140, dialogs.floatingButton.layoutParams.x);
        assertEquals(110, dialogs.floatingButton.layoutParams.y);
        assertEquals(140, ShakePreferences.loadInt(app, "bubble_x"));
        assertEquals(110, ShakePreferences.loadInt(app, "bubble_y"));
        // A drag does not open a report.
        assertNull(nextReport(activity));

        // dragged past the right edge, it stays against that edge
        ReportBubbleView bubble = dialogs.floatingButton;
        touch(button, MotionEvent.ACTION_DOWN, 150, 120);
        Thread.sleep(250);
        touch(button, MotionEvent.ACTION_MOVE, 150 + bubble.screenWidth, 120);
        touch(button, MotionEvent.ACTION_UP, 150 + bubble.screenWidth, 120);
        // Clamped so the button's right side meets the screen edge: x equals screen width minus
        // bubble width.
        assertEquals(bubble.screenWidth - bubble.bubbleWidth, bubble.layoutParams.x);

        // Down and up with no wait count as a tap, and a tap opens the report.
        touch(button, MotionEvent.ACTION_DOWN, 150, 120);
        touch(button, MotionEvent.ACTION_UP, 150, 120);
        assertReportOpens(activity);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // Recycled after dispatch, since obtain takes the event from a shared pool.
        event.recycle();
    }

    @Test
    public void shakingForAQuarterSecondOpensTheReportUnlessShakeInvocationIsOff() {
        startAndRegister();
        // a screen paused before the deferred sensor start leaves no sensor on
        Robolectric.buildActivity(HostActivity.class).setup().pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertFalse(sensorOn());
        HostActivity activity = resumeHost().get();

        Shake.getReportConfiguration().setInvokeShakeOnShakeDeviceEvent(false);
        // With shake invocation off, readings from 0 to 300 ms open nothing.
        shake(0, 300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(nextReport(activity));

        Shake.getReportConfiguration().setInvokeShakeOnShakeDeviceEvent(true);
        // Lets the sensor register again after the setting is turned back on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        // 200 ms of strong readings are not yet a shake
        shake(1000, 1200);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(nextReport(activity));
        // One more reading at 1250 ms stretches the run to 250 ms, and that opens the report.
        shake(1250, 1250);
        assertReportOpens(activity);
    }

    /** Strong readings (8, 8, 3), 50 ms apart, from fromMs to toMs. */
    private void shake(long fromMs, long toMs) {
        // One reading every 50 ms with both ends included; 1000 to 1200 gives 5 readings, and each
        // has a magnitude of about 11.7 (the square root of 137).
        for (long ms = fromMs; ms <= toMs; ms += 50) {
            shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setTimestamp(ms * 1_000_000L).setValues(new float[] {8f, 8f, 3f}).build());
        }
    }

    @Test
    public void deviceScreenshotOpensTheReportAndIsDeleted() {
        // Registered under the authority "media", the one the MediaStore URIs use, so the SDK's
        // queries and deletes reach this provider.
        MediaStand media = Robolectric.setupContentProvider(MediaStand.class, "media");
        // The read permission is granted so the screenshot observer can query the media store.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        startAndRegister();
        HostActivity activity = resumeHost().get();

        // The photo is inserted first and gets id 1, and the screenshot gets id 2.
        Uri photo = media.add("IMG_0001.jpg");
        Uri screenshot = media.add("Screenshot_20240101-120000.png");

        assertReportOpens(activity);
        // Only the screenshot entry is deleted; the photo stays.
        assertFalse(media.names.containsKey(ContentUris.parseId(screenshot)));
        assertTrue(media.names.containsKey(ContentUris.parseId(photo)));
        // A single ShakeActivity is started for the two inserts.
        assertNull(nextReport(activity));
    }

    /** The media store's images: an insert notifies its item uri, as the platform does. */
    public static class MediaStand extends ContentProvider {
        /**
         * Display names keyed by id, in id order.
         */
        final Map<Long, String> names = new TreeMap<>();

        Uri add(String displayName) {
            ContentValues values = new ContentValues();
            values.put(Media.DISPLAY_NAME, displayName);
            return getContext().getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, values);
        }

        @Override public boolean onCreate() { return true; }

        @Override
        public synchronized Uri insert(Uri uri, ContentValues values) {
            // Ids follow the map's size, starting at 1.
            long id = names.size() + 1;
            names.put(id, values.getAsString(Media.DISPLAY_NAME));
            Uri item = ContentUris.withAppendedId(uri, id);
            // Notifies the item URI; observers of the collection URI receive it only if they
            // registered for descendants.
            getContext().getContentResolver().notifyChange(item, null);
            return item;
        }

        @Override
        public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {Media._ID, Media.DISPLAY_NAME, Media.DATE_ADDED});
            for (Map.Entry<Long, String> row : names.entrySet()) {
                // Returns a row only for an exact item URI, and a collection query gets an empty
                // cursor.
                if (uri.equals(ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, row.getKey()))) {
                    // The id is reused as the DATE_ADDED value.
                    cursor.addRow(new Object[] {row.getKey(), row.getValue(), row.getKey()});
                }
            }
            return cursor;
        }

        @Override
        public synchronized int delete(Uri uri, String selection, String[] args) {
            // Removes by the id at the end of the URI and reports 1 row deleted, or 0 if there was
            // none.
            return names.remove(ContentUris.parseId(uri)) != null ? 1 : 0;
        }

        @Override public String getType(Uri uri) { return null; }

        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void localeChangeBuildsTheFloatingButtonAnew() {
        startAndRegister();
        ActivityController<HostActivity> first = resumeHost();
        Object oldButton = dialogs().floatingButton;

        // A locale change makes the dialog manager replace its floating button with a new
        // instance.
        app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(oldButton, dialogs().floatingButton);

        // the recreated screen shows the new button, whose tap opens the report
        first.pause().stop().destroy();
        HostActivity second = resumeHost().get();
        assertTrue(buttonShown(second));
        View button = dialogs().floatingButton.reportButton;
        touch(button, MotionEvent.ACTION_DOWN, 10, 10);
        touch(button, MotionEvent.ACTION_UP, 10, 10);
        assertReportOpens(second);
    }

    @Test
    public void firstCreatedActivityIsWiredOnlyForAWrapperPlatform() {
        // the wrapper hands over a screen that was resumed before Shake started
        HostActivity early = Robolectric.buildActivity(HostActivity.class).setup().get();
        startAndRegister();

        // With no wrapper platform set, the call logs the message and does not wire the activity.
        Shake.setFirstCreatedActivity(early);
        assertTrue(ShadowLog.getLogsForTag("Shake").stream()
                .anyMatch(log -> log.msg.equals("This method should only be called from ReactNative SDK")));
        assertNull(dialogs().activityRef);

        // Set for this call only; the finally block resets it so other tests see no platform.
        com.syvinor.flutter.BuildConfig.SHAKE_SDK_PLATFORM = "Flutter";
        try {
            Shake.setFirstCreatedActivity(early);
        } finally {
            com.syvinor.flutter.BuildConfig.SHAKE_SDK_PLATFORM = null;
        }
        // With the platform set, the early screen is tracked and gets the floating button, and
        // show opens from it.
        assertSame(early, dialogs().activityRef.get());
        assertTrue(buttonShown(early));
        Shake.show();
        assertReportOpens(early);
    }
}
