/*
 * Checks how reports kept on disk are handled: queued while offline, resent when the network
 * returns, retried with growing delays when posting fails, and deleted once the server marks the
 * app archived. Each phase sends a silentReport and then watches ReportManager's reports directory
 * together with the reports api has received. Retry timing is read from the main looper as the
 * delay of its next scheduled task, and the looper clock is advanced to let that task run.
 */
package com.syvinor.shake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;

import com.example.host.HostActivity;
import com.syvinor.shake.internal.AppConfig;
import com.syvinor.shake.internal.DialogManager;
import com.syvinor.shake.internal.ReportManager;
import com.syvinor.shake.internal.ServiceLocator;
import com.syvinor.shake.internal.ShakePreferences;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.time.Duration;

public class ReportStorageTest extends HostAppTest {

    @Test
    public void reportsAreStoredRetriedResentAndDroppedOnceArchived() {
        startAndRegister();
        Robolectric.buildActivity(HostActivity.class).setup();
        // One second of looper time lets start-up tasks posted after the host resumes run first.
        idleFor(1);
        DialogManager dialogs = ServiceLocator.getDialogService();
        File stored = ReportManager.getReportsDir(app);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the test can bring the network back later.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        ShakeReportConfiguration configuration = new ShakeReportConfiguration();
        // With the sent message on, the banner shows that an offline report is treated as sent.
        configuration.showReportSentMessage = true;

        // offline the post does not go through: the report stays on disk and counts as sent
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // The broadcast makes the SDK notice the network change.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Makes the next report post fail.
        api.failReports(1);
        Shake.silentReport("Offline", null, configuration);
        waitFor("banner", () -> dialogs.overlay != null);
        // The unsent report stays as a single file.
        assertEquals(1, stored.list().length);

        // back online, the app registers again and resends it
        shadowOf(connectivity).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor("resent report", () -> api.reports(HOST_PACKAGE).size() == 1 && stored.list().length == 0);
        // Five more seconds let leftover tasks from the resend run before retry timing is
        // measured.
        idleFor(5);

        // online the API fails twice: retried after 10 s, then after 20 s
        dialogs.overlay = null;
        api.failReports(2);
        Shake.silentReport("Retried", null, configuration);
        // Exact equality, so this holds only while the retry is the next task and is due exactly
        // 10000 ms from now.
        waitFor("first retry", () -> nextTaskDelay() == 10000);
        assertNull(dialogs.overlay);
        assertEquals(1, stored.list().length);
        idleFor(10);
        // The second delay is twice the first.
        waitFor("second retry", () -> nextTaskDelay() == 20000);
        idleFor(20);
        waitFor("retried report", () -> api.reports(HOST_PACKAGE).size() == 2 && stored.list().length == 0);

        // a 403 marks the app archived and deletes the report
        api.archive(HOST_PACKAGE);
        Shake.silentReport("Archived", null, configuration);
        // Archiving is detected through the stored is_archived preference, and the report file is
        // removed rather than kept.
        waitFor("archived", () -> ShakePreferences.loadBoolean(app, "is_archived") && stored.list().length == 0);
        assertTrue(AppConfig.isArchived());
        // The archived report is not among the received ones, so the count stays at 2.
        assertEquals(2, api.reports(HOST_PACKAGE).size());
    }

    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static long nextTaskDelay() {
        // Scheduled time of the next task minus the current uptime; a task due at 15000 ms while
        // uptime is 5000 ms gives 10000.
        return shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
    }
}
