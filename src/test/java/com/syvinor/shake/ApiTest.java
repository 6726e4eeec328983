/*
 * Drives the SDK end to end against api, which records each request as a method-and-path string.
 * It also tracks issued tokens, registered apps, received reports and crash files. Tests read a
 * count or list before acting and compare it afterwards, so traffic left over from earlier tests
 * does not matter. Background results are polled with waitFor, and the main looper is advanced by
 * hand. After each test the host package is unarchived, so archiving does not carry into the next
 * test.
 */
package com.syvinor.shake;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.example.host.HostActivity;
import com.syvinor.shake.internal.AppConfig;
import com.syvinor.shake.internal.AppStartupHelper;
import com.syvinor.shake.internal.AuthManager;
import com.syvinor.shake.internal.ReportManager;
import com.syvinor.shake.internal.ReportingDisabledDialog;
import com.syvinor.shake.internal.ServiceLocator;
import com.syvinor.shake.internal.ShakePreferences;
import com.syvinor.shake.internal.data.ShakeReport;
import com.syvinor.shake.presentation.ShakeActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Authentication, registration, archiving and crash upload against the reporting-API stand-in. */
public class ApiTest extends HostAppTest {

    /**
     * Request keys in the method-and-path form that api records, matched exactly by count().
     */
    private static final String TOKEN = "POST /auth/oauth2/token";
    private static final String REGISTER = "POST /api/1.0/issue_tracking/apps";

    /**
     * JUnit runs this even after a failed test.
     */
    @After
    public void unarchive() {
        api.unarchive(HOST_PACKAGE);
    }

    /**
     * Writes a report holding only a description into a new report directory, as if it had been
     * kept while offline.
     */
    private File stageStoredReport(String description) {
        ShakeReport report = new ShakeReport();
        report.setDescription(description);
        return ReportManager.stageReport(report, ReportManager.createReportDir(app));
    }

    /**
     * Overwrites the same crash.txt in the cache directory on each call.
     */
    private File crashFile(String text) throws Exception {
        File file = new File(app.getCacheDir(), "crash.txt");
        Files.writeString(file.toPath(), text);
        return file;
    }

    /**
     * Counts exact matches, so tests compare counts before and after an action rather than
     * absolute totals.
     */
    private int count(String request) {
        return (int) api.requests().stream().filter(request::equals).count();
    }

    // Start, registration and archiving

    @Test
    public void startAuthenticatesRegistersAndResendsStoredReports() {
        // Staged before start, so the start sequence finds it waiting.
        File stored = stageStoredReport("stored while offline");
        // Baseline count; the token issued during start is the one at this index.
        int tokens = api.issuedTokens().size();

        startAndRegister();

        assertEquals(tokens + 1, api.issuedTokens().size());
        assertEquals(AppConfig.getAccessToken(), api.issuedTokens().get(tokens));
        assertTrue(api.registeredApps().contains(HOST_PACKAGE));
        assertTrue(ShakePreferences.loadBoolean(app, "app_is_registered"));
        // Sending and then deleting the stored report happen in the background after start, so
        // both are polled.
        waitFor("the stored report", () -> api.reports(HOST_PACKAGE).stream()
                .anyMatch(report -> report.contains("stored while offline")));
        waitFor("the stored report's removal", () -> !stored.getParentFile().exists());
    }

    @Test
    public void archivedAppDeletesStoredReportsAndShakeActivityShowsReportingDisabled() {
        File stored = stageStoredReport("never sent");
        // Archived before start, so the SDK meets the archived state on its first calls.
        api.archive(HOST_PACKAGE);

        Shake.start(app);
        waitFor("the archived flag", () -> ShakePreferences.loadBoolean(app, "is_archived"));
        waitFor("the stored reports' removal", () -> !stored.exists());
        // An archived app is also marked as not registered.
        assertFalse(ShakePreferences.loadBoolean(app, "app_is_registered"));

        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        // Robolectric records started intents without launching them, so the intent is taken from
        // the host and its activity is built by hand.
        Shake.show();
        // A one-element array lets the lambda keep the intent it found.
        Intent[] intent = new Intent[1];
        waitFor("ShakeActivity", () -> (intent[0] = shadowOf(host).getNextStartedActivity()) != null
                && intent[0].getComponent() != null
                && ShakeActivity.class.getName().equals(intent[0].getComponent().getClassName()));
        ShakeActivity shake = Robolectric.buildActivity(ShakeActivity.class, intent[0]).setup().get();
        // Runs pending main-thread tasks before the dialog is checked.
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ReportingDisabledDialog);
        assertTrue(dialog.isShowing());
        // Dismissing the dialog must also finish ShakeActivity.
        dialog.findViewById(R.id.dismiss).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(shake.isFinishing());
    }

    // Authentication

    @Test
    public void wrongSecretGetsNoTokenAndAsksAgainAfter5Then10Seconds() throws Exception {
        // Replaces the client secret in the host's manifest metadata, so token requests are
        // refused.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(HOST_PACKAGE)
                .applicationInfo.metaData.putString("com.syvinor.APIClientSecret", "wrong-secret");
        int tokens = api.issuedTokens().size();
        int asked = count(TOKEN);

        Shake.start(app);
        AuthManager auth = ServiceLocator.getAuthManager();
        // The first refusal sets the delay to 5 seconds, and each later refusal doubles it: 5,
        // then 10, then 20.
        waitFor("the refused token", () -> auth.retryDelaySeconds == 5);
        assertEquals(asked + 1, count(TOKEN));

        for (long delay : new long[] {5, 10}) {
            // a request only goes out when the delay has passed, and outside the 4-second window
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(delay - 1));
            assertEquals(asked + 1, count(TOKEN));
            // The 4-second window is measured in wall-clock time from lastAuthRequestTime, which
            // advancing the looper clock does not move. The test therefore sleeps out whatever
            // remains of it.
            Thread.sleep(Math.max(0, auth.lastAuthRequestTime + 4000 - System.currentTimeMillis()));
            // The last second completes the delay, so exactly one more request goes out.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            waitFor("the next refusal", () -> auth.retryDelaySeconds == delay * 2);
            asked++;
            assertEquals(asked + 1, count(TOKEN));
        }
        // No refusal issued a token, and none was stored.
        assertEquals(tokens, api.issuedTokens().size());
        assertNull(AppConfig.getAccessToken());
    }

    @Test
    public void expiredTokenIsRefreshedOnceAndTheCallRetried() throws Exception {
        startAndRegister();
        String oldToken = AppConfig.getAccessToken();
        // Invalidates every token issued so far, so the next authenticated call is refused.
        api.revokeTokens();
        int from = api.requests().size();

        // execute() blocks until the call ends, and the call succeeds only through one refresh and
        // one retry.
        assertTrue(ServiceLocator.getAuthManager().uploadCrashReport(crashFile("crash")).execute().isSuccessful());

        List<String> requests = api.requests().subList(from, api.requests().size());
        // Exactly three requests: the refused upload, one token request and the repeated upload.
        // Any extra refresh or retry would lengthen the list.
        assertEquals(List.of("POST /api/1.0/files/crash_report", TOKEN, "POST /api/1.0/files/crash_report"), requests);
        assertNotEquals(oldToken, AppConfig.getAccessToken());
        // The stored token is the newest one api issued.
        assertEquals(api.issuedTokens().get(api.issuedTokens().size() - 1), AppConfig.getAccessToken());
    }

    @Test
    public void connectionComingBackAuthenticatesAgain() {
        startAndRegister();
        int registered = count(REGISTER);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);

        // A Wi-Fi network reported as not connected means going offline. CONNECTIVITY_ACTION is
        // the same action string the connectivity receiver listens for.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, false));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Lets the offline change be handled before the network comes back.
        shadowOf(Looper.getMainLooper()).idle();

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Authenticating again shows up here as one more registration request.
        waitFor("registration once back online", () -> count(REGISTER) == registered + 1);
    }

    // Crash reports

    @Test
    public void sdkCrashIsWrittenAndUploadedOnTheNextStartOthersAreOnlyPassedOn() throws Exception {
        // Kept so the default handler can be restored before the second start.
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> passedOn = new ArrayList<>();
        // Collects whatever the SDK's handler passes on to the handler that was set before start.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn.add(e));
        startAndRegister();
        // Read after start, so this is the handler in place once the SDK has started.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        File crashes = new File(app.getFilesDir(), "crashes");

        RuntimeException hostCrash = new RuntimeException("host fault");
        hostCrash.setStackTrace(new StackTraceElement[] {
                new StackTraceElement("com.example.host.HostActivity", "onClick", "HostActivity.java", 20)});
        // A crash whose frames are only in host code writes nothing to the crashes folder.
        handler.uncaughtException(Thread.currentThread(), hostCrash);
        assertEquals(0, crashes.listFiles().length);

        // The cause comes from SDK code, so the crash counts as the SDK's even though the outer
        // trace belongs to the host.
        RuntimeException sdkCrash = new RuntimeException("wrapped", sdkFault());
        sdkCrash.setStackTrace(hostCrash.getStackTrace());
        handler.uncaughtException(Thread.currentThread(), sdkCrash);
        // Both crashes reach the previous handler, in order.
        assertEquals(List.of(hostCrash, sdkCrash), passedOn);
        File[] written = crashes.listFiles();
        assertEquals(1, written.length);
        byte[] content = Files.readAllBytes(written[0].toPath());
        String text = new String(content);
        assertTrue(text.contains("at com.syvinor.shake.internal.AppStartupHelper.toStringMap"));
        assertTrue(text.contains("-------- DEVICE INFO --------"));
        assertTrue(text.contains("Os Version: "));

        // the next start of the app (no token yet, already registered) uploads the file and deletes it
        Thread.setDefaultUncaughtExceptionHandler(original);
        // Restoring the handler and resetting the SDK make the next start act like a new launch.
        resetSdk();
        int uploaded = api.crashFiles().size();
        Shake.start(app);
        waitFor("the crash upload", () -> api.crashFiles().size() == uploaded + 1);
        // api receives the written file's bytes unchanged.
        assertArrayEquals(content, api.crashFiles().get(uploaded));
        waitFor("the crash file's removal", () -> !written[0].exists());
    }

    /**
     * Produces a real NullPointerException whose trace runs through AppStartupHelper.toStringMap,
     * which calls entrySet on the null map.
     */
    private static Throwable sdkFault() {
        try {
            AppStartupHelper.toStringMap(null);
        } catch (NullPointerException e) {
            return e;
        }
        // Reached only if toStringMap accepts null without throwing.
        throw new AssertionError("no fault");
    }
}
