/*
 * Drives the bug-report screens the way a user would after Shake.show() on a resumed host screen.
 * open builds the host and calls show, and follow then takes the ShakeActivity intent the host
 * started and builds that activity with it; both store their results in the shared host and shake
 * fields, so follow needs host set first. Each test then works through BugMarkFragment,
 * WrapUpFragment and InspectFragment with clicks and touch events. It checks the fragments' fields
 * and the reports that api received. Waits advance the main looper's clock because the screens run
 * delayed checks, and the FragmentBack shadow gives back presses the pop-then-finish behaviour of
 * a device.
 */
package com.syvinor.shake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.TextView;

import com.example.host.HostActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syvinor.shake.internal.BugReportPresenter;
import com.syvinor.shake.internal.DialogManager;
import com.syvinor.shake.internal.ServiceLocator;
import com.syvinor.shake.internal.SubmittedBanner;
import com.syvinor.shake.presentation.BugMarkFragment;
import com.syvinor.shake.presentation.InspectFragment;
import com.syvinor.shake.presentation.ShakeActivity;
import com.syvinor.shake.presentation.WrapUpFragment;
import com.syvinor.shake.report.ShakeFile;
import com.syvinor.shake.report.ShakeReportData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

/** The report screens as a user goes through them after Shake.show() on a host screen. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ReportScreensTest.FragmentBack.class)
public class ReportScreensTest extends HostAppTest {

    /** Back as Activity.onBackPressed does it on a device: pop the fragment back stack, else finish. */
    @Implements(Activity.class)
    public static class FragmentBack extends ShadowActivity {
        @Implementation
        protected void onBackPressed() {
            // popBackStackImmediate returns false when there is no entry to pop, and only then
            // does the activity finish.
            if (!realActivity.getFragmentManager().popBackStackImmediate()) realActivity.finish();
        }
    }

    /**
     * The host screen that the latest open built, or that a test built itself before calling
     * follow; follow reads the activities it started.
     */
    HostActivity host;
    /**
     * Controller of the ShakeActivity built by follow, kept so a test can drive its lifecycle, for
     * example destroy it before a second report.
     */
    ActivityController<ShakeActivity> shake;

    /** Shows a report from a freshly resumed host screen and follows it into ShakeActivity. */
    ShakeActivity open(ShakeReportData data) {
        // setup() takes the host through create, start and resume, so show() finds a resumed
        // screen.
        host = Robolectric.buildActivity(HostActivity.class).setup().get();
        // A null argument selects the no-argument show().
        if (data == null) Shake.show(); else Shake.show(data);
        return follow();
    }

    /**
     * Polls the host's started-activity queue until a ShakeActivity intent turns up, then builds
     * and resumes ShakeActivity with that exact intent so it gets whatever extras the SDK put on
     * it.
     */
    ShakeActivity follow() {
        // A one-element array, because the lambda can only capture effectively final locals but
        // must hand the intent out.
        Intent[] intent = new Intent[1];
        waitFor("ShakeActivity started", () -> {
            // getNextStartedActivity removes the intent it returns, so intents for other
            // activities are consumed and dropped while polling.
            Intent next = shadowOf(host).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && ShakeActivity.class.getName().equals(next.getComponent().getClassName())) {
                intent[0] = next;
            }
            return intent[0] != null;
        });
        // setup() runs the lifecycle up to resumed, which attaches the first fragment.
        shake = Robolectric.buildActivity(ShakeActivity.class, intent[0]).setup();
        return shake.get();
    }

    /** Whether an OrientationEventListener has its sensor listener registered. */
    boolean orientationListened() {
        // Matches by class-name prefix, so the platform's nested listener class inside
        // OrientationEventListener (named OrientationEventListener$...) counts as well.
        return shadowOf(app.getSystemService(SensorManager.class)).getListeners().stream()
                .anyMatch(l -> l.getClass().getName().startsWith(OrientationEventListener.class.getName()));
    }

    /** Like waitFor, but lets the main looper's clock run on, for the screens' delayed checks. */
    static void await(String what, Callable<Boolean> condition) {
        waitFor(what, () -> {
            // Each poll moves the main looper clock on by 100 ms and runs every task that falls
            // due, so delayed checks such as the 500 ms report load can complete.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.call();
        });
    }

    /**
     * Returns the fragment tagged with the type's simple name, or null when none is attached; the
     * cast of null passes.
     */
    static <T> T top(ShakeActivity activity, Class<T> type) {
        // Idling first commits pending fragment transactions, without which a just-clicked screen
        // would not be found yet.
        shadowOf(Looper.getMainLooper()).idle();
        return type.cast(activity.getFragmentManager().findFragmentByTag(type.getSimpleName()));
    }

    /** The marking screen once its screenshot, the report and the black box are in. */
    static BugMarkFragment ready(ShakeActivity activity) {
        BugMarkFragment mark = top(activity, BugMarkFragment.class);
        // The drawable only becomes a BitmapDrawable once the screenshot is set, and the report
        // and black box fields are filled asynchronously, so all three are polled together.
        await("screenshot, report and black box", () -> mark.screenshotImage.getDrawable() instanceof BitmapDrawable
                && activity.report != null && activity.blackBox != null);
        return mark;
    }

    /**
     * Sends down, one move at the midpoint, and up, 40 ms apart; for (20, 20) to (120, 80) the
     * move is at (70, 50).
     */
    static void drag(View view, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    /**
     * Anonymous report data that returns the given quick facts and files as they are, nulls
     * included.
     */
    static ShakeReportData data(String quickFacts, List<ShakeFile> files) {
        return new ShakeReportData() {
            public String quickFacts() { return quickFacts; }
            public List<ShakeFile> attachedFiles() { return files; }
        };
    }

    /** Next on the marking screen, once everything is in: the wrap-up screen, a second later. */
    static WrapUpFragment next(ShakeActivity activity) {
        // Waits for ready first, since a tap before the report is in only shows the wait toast.
        ready(activity).nextButton.performClick();
        // the submit button ignores taps within a second of the device's uptime (Robolectric's starts at 0)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return top(activity, WrapUpFragment.class);
    }

    /** The report with this title, once it reached the stand-in. */
    static JsonObject sentReport(String title) {
        // A one-element array so the polling lambda can hand the match out.
        JsonObject[] found = new JsonObject[1];
        await("report " + title, () -> {
            // Scans every report received for the host package on each poll; if several share the
            // title, the last one in the list wins.
            for (String json : api.reports(HOST_PACKAGE)) {
                JsonObject report = new JsonParser().parse(json).getAsJsonObject();
                // The title must match exactly.
                if (title.equals(report.get("title").getAsString())) found[0] = report;
            }
            return found[0] != null;
        });
        return found[0];
    }

    static void awaitDismissedMarker() {
        // The recorder is queried on a separate single thread and the poll blocks on get() for the
        // list; it looks for a #SHAKE_INVOKED event whose property is DISMISSED.
        await("DISMISSED marker", () -> Executors.newSingleThreadExecutor()
                .submit(() -> ServiceLocator.getEventRecorder().getTouchEvents()).get().stream()
                .anyMatch(e -> "#SHAKE_INVOKED".equals(e.getClassName()) && "DISMISSED".equals(e.getProperty())));
    }

    static Bitmap decode(byte[] jpeg) {
        // BitmapFactory returns null when the bytes cannot be decoded.
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    @Test
    public void showHidesTheTriggersBuildsTheReportAndShowsTheScreenshot() {
        startAndRegister();
        ShakeActivity activity = open(data("cart: 3 items", null));

        DialogManager dialogs = ServiceLocator.getDialogService();
        // The floating button is already hidden before the marking screen has its screenshot.
        assertEquals(View.GONE, dialogs.floatingButton.reportButton.getVisibility());
        BugMarkFragment mark = ready(activity);
        Bitmap shown = ((BitmapDrawable) mark.screenshotImage.getDrawable()).getBitmap();
        // A screenshot as wide as the host's decor view means the whole window was captured.
        assertEquals(host.getWindow().getDecorView().getWidth(), shown.getWidth());
        assertEquals("cart: 3 items", activity.report.getQuickFacts());
        // The current view is reported as the host activity's simple class name.
        assertEquals("HostActivity", activity.report.getCurrentView());
        assertEquals("Android", activity.report.getOs());
        assertNotNull(activity.report.getLog());
    }

    @Test
    public void captureNeverReadyShowsTheToastAndCloses() {
        startAndRegister();
        // Built here instead of through open, because the host must finish between setup and show.
        host = Robolectric.buildActivity(HostActivity.class).setup().get();
        host.finish(); // the host screen goes away before its screenshot is taken
        Shake.show();
        ShakeActivity activity = follow();

        // ShakeActivity still starts but closes on its own once the capture fails.
        await("screen closed", activity::isFinishing);
        assertEquals(app.getString(R.string.shake_sdk_screenshot_capture_failed), ShadowToast.getTextOfLatestToast());
        // The dialog manager's pending flag is cleared after the failed capture.
        assertFalse(ServiceLocator.getDialogService().reportPending);
    }

    @Test
    public void markingDrawsInThePaletteColourBlursClearsAndKeepsTheColourForTheNextReport() {
        // OrientationEventListener registers with the accelerometer, so the sensor is added before
        // the marking screen starts listening.
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        startAndRegister();
        ShakeActivity activity = open(null);
        BugMarkFragment mark = ready(activity);
        assertTrue(orientationListened());
        int[] palette = app.getResources().getIntArray(R.array.palette);

        mark.paletteButton.performClick();
        await("palette shown", () -> mark.paletteView.getVisibility() == View.VISIBLE);
        // Swatch 3 is chosen so the test can check that a non-first colour is kept for the next
        // report.
        mark.paletteView.swatches.get(3).performClick();
        // One drag yields exactly one stroke in the chosen colour.
        drag(mark.screenshotContainer, 20, 20, 120, 80);
        assertEquals(1, mark.inkView.strokes.size());
        assertEquals(palette[3], mark.inkView.strokes.get(0).color);
        float density = app.getResources().getDisplayMetrics().density;
        // The third value of each point must lie between 1.5 and 6 dp in pixels; at density 2 that
        // is 3 to 12 px.
        for (float[] point : mark.inkView.strokes.get(0).points) {
            assertTrue(point[2] >= 1.5f * density && point[2] <= 6f * density);
        }

        // In blur mode a drag adds to the image's blur path, which is why the stroke count stays
        // at 1.
        mark.blurButton.performClick();
        drag(mark.screenshotContainer, 30, 150, 200, 150);
        assertEquals(1, mark.inkView.strokes.size());
        RectF blurred = new RectF();
        mark.screenshotImage.blurPath.computeBounds(blurred, true);
        // A horizontal drag from (30, 150) to (200, 150) gives bounds of zero height on y = 150.
        assertEquals(new RectF(30, 150, 200, 150), blurred);
        // Clear empties both the strokes and the blur path.
        mark.clearButton.performClick();
        assertTrue(mark.inkView.strokes.isEmpty());
        assertTrue(mark.screenshotImage.blurPath.isEmpty());

        mark.closeButton.performClick();
        assertTrue(activity.isFinishing());
        awaitDismissedMarker();
        // Destroying the activity unregisters the orientation listener, which the next assertion
        // checks.
        shake.destroy();
        assertFalse(orientationListened());
        // A second report: no banner overlay, since nothing was sent, while the palette index 3
        // and its colour carry over.
        BugMarkFragment nextMark = ready(open(null));
        assertNull(ServiceLocator.getDialogService().overlay);
        assertEquals(3, nextMark.paletteView.selectedIndex);
        assertEquals(palette[3], nextMark.inkView.getColor());
    }

    /** Asserts the pixel is close to the colour (the screenshot is a JPEG). */
    static void assertColour(int expected, int pixel) {
        // Sums the absolute red, green and blue differences and ignores alpha; ff0000 against
        // f01005 gives 15 + 16 + 5 = 36, which passes the limit of 60.
        int diff = Math.abs(Color.red(expected) - Color.red(pixel)) + Math.abs(Color.green(expected) - Color.green(pixel))
                + Math.abs(Color.blue(expected) - Color.blue(pixel));
        assertTrue(Integer.toHexString(pixel) + " is not near " + Integer.toHexString(expected), diff < 60);
    }

    @Test
    public void nextWaitsForTheReportThenSavesTheMarkedContainerAndOpensWrapUp() {
        startAndRegister();
        ShakeActivity activity = open(null);
        BugMarkFragment mark = top(activity, BugMarkFragment.class);
        // Clicked before the report has loaded, Next shows the wait toast and opens no wrap-up
        // screen.
        mark.nextButton.performClick(); // the screen takes the report 500 ms after it opens
        assertEquals(app.getString(R.string.bug_mark_wait_for_blackbox), ShadowToast.getTextOfLatestToast());
        assertNull(top(activity, WrapUpFragment.class));

        ready(activity);
        // No swatch was picked, so the stroke uses palette[0]; the point (100, 40) lies on it.
        drag(mark.screenshotContainer, 40, 40, 160, 40);
        WrapUpFragment wrap = next(activity);
        // The saved file has the container's width and carries the stroke, so it is the marked
        // container and not the raw screenshot.
        Bitmap saved = BitmapFactory.decodeFile(wrap.screenshotPath);
        assertEquals(mark.screenshotContainer.getWidth(), saved.getWidth());
        assertColour(app.getResources().getIntArray(R.array.palette)[0], saved.getPixel(100, 40));
    }

    @Test
    public void wrapUpRefusesAnInvalidEmailAndBackLeadsOutThroughTheMarkingScreen() throws Exception {
        startAndRegister();
        // Count of reports before the test, so the last assertion can show that nothing was sent.
        int sent = api.reports(HOST_PACKAGE).size();
        ShakeActivity activity = open(null);
        WrapUpFragment wrap = next(activity);
        wrap.emailInput.setText("tester@");
        wrap.submitButton.performClick();
        // An address with nothing after the at sign is rejected with the input's error text.
        assertEquals(app.getString(R.string.wrap_up_invalid_email), wrap.emailInput.getError().toString());

        // The wrap-up back arrow removes that screen and leaves one back-stack entry.
        wrap.backButton.performClick();
        assertNull(top(activity, WrapUpFragment.class));
        assertEquals(1, activity.getFragmentManager().getBackStackEntryCount());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        awaitDismissedMarker();
        // Leaving without submitting sends no report.
        assertEquals(sent, api.reports(HOST_PACKAGE).size());
    }

    @Test
    public void submitWithoutEmailAndWithTheScreenshotDeletedSendsNoScreenshot() {
        startAndRegister();
        ShakeActivity activity = open(null);
        WrapUpFragment wrap = next(activity);
        // Deleting the screenshot makes the preview invisible rather than gone.
        wrap.deleteScreenshotButton.performClick();
        assertEquals(View.INVISIBLE, wrap.screenshotView.getVisibility());
        wrap.descriptionInput.setText("Totals are wrong");
        wrap.submitButton.performClick();

        // The description also serves as the title that sentReport matches.
        JsonObject report = sentReport("Totals are wrong");
        // No email is sent as an empty string, and the deleted screenshot leaves no screenshot_url
        // key at all.
        assertEquals("", report.get("tester_email").getAsString());
        assertFalse(report.has("screenshot_url"));
    }

    @Test
    public void submitSendsTheReportClosesAndTheBannerShowsOnTheNextHostStart() {
        startAndRegister();
        ShakeActivity activity = open(null);
        drag(ready(activity).screenshotContainer, 40, 40, 160, 40);
        WrapUpFragment wrap = next(activity);
        wrap.descriptionInput.setText("Checkout button does nothing");
        wrap.emailInput.setText("tester@example.com");
        wrap.submitButton.performClick();

        await("screen closed", activity::isFinishing);
        JsonObject report = sentReport("Checkout button does nothing");
        assertEquals("Checkout button does nothing", report.get("description").getAsString());
        assertEquals("tester@example.com", report.get("tester_email").getAsString());
        // The uploaded screenshot is fetched through api.file and decoded; the stroke pixel shows
        // that the marked image is the one sent.
        Bitmap sent = decode(api.file(report.get("screenshot_url").getAsString()));
        assertColour(app.getResources().getIntArray(R.array.palette)[0], sent.getPixel(100, 40));
        // The sent report carries the log's tap list and a non-empty memory history in its black
        // box.
        assertTrue(report.getAsJsonObject("log").has("user_taps"));
        assertTrue(report.getAsJsonObject("blackbox").getAsJsonArray("memory_usage_history").size() > 0);

        // A fresh host start is what brings up the success banner on the overlay.
        Robolectric.buildActivity(HostActivity.class).setup();
        SubmittedBanner banner = ServiceLocator.getDialogService().overlay;
        assertTrue(banner.bannerView.isAttachedToWindow());
        assertEquals(app.getString(R.string.bug_reported_successfully_message), ((TextView) banner.bannerView).getText().toString());
    }

    static String text(TextView view) {
        return view.getText().toString();
    }

    @Test
    public void inspectShowsEachFactInItsOwnRowAndTheGrantedPermissions() {
        // A connected mobile GPRS network, so the network row reads "Cellular (GPRS)".
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_GPRS, true, NetworkInfo.State.CONNECTED));
        PackageInfo packageInfo = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(HOST_PACKAGE);
        // Marks only READ_EXTERNAL_STORAGE as granted and clears the flag of every other requested
        // permission, so the list shows one entry.
        for (int i = 0; i < packageInfo.requestedPermissions.length; i++) {
            boolean granted = packageInfo.requestedPermissions[i].equals(Manifest.permission.READ_EXTERNAL_STORAGE);
            packageInfo.requestedPermissionsFlags[i] = granted ? PackageInfo.REQUESTED_PERMISSION_GRANTED : 0;
        }
        startAndRegister();
        ShakeActivity activity = open(null);
        WrapUpFragment wrap = next(activity);
        wrap.descriptionInput.setText("Prices look off");
        assertEquals(View.VISIBLE, wrap.inspectBugDivider.getVisibility());
        wrap.inspectBugButton.performClick();

        InspectFragment inspect = top(activity, InspectFragment.class);
        // Memory and storage rows are compared with the presenter's own values, so the test does
        // not depend on the device's numbers.
        BugReportPresenter facts = inspect.presenter;
        assertEquals("HostActivity", text(inspect.currentViewText));
        // The locale row uses hyphens where the report uses underscores, for example en_US becomes
        // en-US.
        assertEquals(activity.report.getLocale().replace("_", "-"), text(inspect.localeText));
        assertEquals(facts.getMemoryUsage(), text(inspect.availableMemoryText));
        assertEquals(facts.getMemoryUsedByApp(), text(inspect.memoryUsedText));
        assertEquals(facts.getStorageText(), text(inspect.availableStorageText));
        assertEquals("Cellular (GPRS)", text(inspect.networkText));
        assertEquals(1, inspect.permissionList.getAdapter().getCount());
        assertEquals("Read external storage", inspect.permissionList.getAdapter().getItem(0));

        // the back arrow leads to wrap-up again, with what was typed
        inspect.backButton.performClick();
        assertNull(top(activity, InspectFragment.class));
        assertFalse(activity.isFinishing());
        assertEquals("Prices look off", text(wrap.descriptionInput));

        // with the inspect screen off, wrap-up shows neither its button nor its divider
        activity.onBackPressed();
        // Changed before next builds a new wrap-up screen, which reads the setting when it is
        // built.
        Shake.getReportConfiguration().setEnableInspectScreen(false);
        WrapUpFragment plain = next(activity);
        assertEquals(View.GONE, plain.inspectBugButton.getVisibility());
        assertEquals(View.GONE, plain.inspectBugDivider.getVisibility());
    }
}
