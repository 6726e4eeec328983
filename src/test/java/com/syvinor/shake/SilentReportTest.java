/*
 * Sends four silent reports with different configurations and checks which parts each received
 * report contains: screenshot_url, blackbox and log. The later cases show that a global setting
 * can override a report's own configuration, and that a black box built before any orientation
 * sample still carries an empty orientation history. Reports are fetched by their running count,
 * one to four, in the order they were sent.
 */
package com.syvinor.shake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.example.host.HostActivity;
import com.google.gson.JsonObject;
import com.syvinor.shake.internal.DialogManager;
import com.syvinor.shake.internal.ServiceLocator;
import com.syvinor.shake.internal.UsageTracker;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SilentReportTest extends HostAppTest {

    @Test
    public void silentReportSendsWhatItsConfigurationAsksFor() throws Exception {
        startAndRegister();
        Robolectric.buildActivity(HostActivity.class).setup();
        DialogManager dialogs = ServiceLocator.getDialogService();

        ShakeReportConfiguration everything = new ShakeReportConfiguration();
        // Turned on so a banner follows a successful send.
        everything.showReportSentMessage = true;
        Shake.silentReport("Checkout froze", null, everything);
        JsonObject full = sentReport(1);
        assertEquals("Checkout froze", full.get("title").getAsString());
        // A silent report uses its text as both title and description.
        assertEquals("Checkout froze", full.get("description").getAsString());
        // The screenshot URL resolves to a file that api holds.
        assertNotNull(api.file(full.get("screenshot_url").getAsString()));
        assertTrue(full.has("blackbox"));
        assertTrue(full.has("log"));
        // the report was sent, so the banner shows
        waitFor("banner", () -> dialogs.overlay != null && dialogs.overlay.bannerView.isAttachedToWindow());

        ShakeReportConfiguration nothing = new ShakeReportConfiguration();
        // With all three parts off, the matching keys are missing from the report, not sent empty.
        nothing.screenshot = false;
        nothing.blackBoxData = false;
        nothing.activityHistoryData = false;
        Shake.silentReport("Bare", null, nothing);
        JsonObject bare = sentReport(2);
        assertFalse(bare.has("screenshot_url"));
        assertFalse(bare.has("blackbox"));
        assertFalse(bare.has("log"));

        // the report's own setting does not bring the log back while the global history is off
        Shake.getReportConfiguration().setEnableActivityHistory(false);
        // A default configuration, so only the global setting can be what drops the log.
        Shake.silentReport("No history", null, new ShakeReportConfiguration());
        assertFalse(sentReport(3).has("log"));

        // a history with no sample yet, as before the first slow sample, is sent empty
        UsageTracker usage = ServiceLocator.getUsageTracker();
        // Sampling is stopped so that the cleared orientation history stays empty until the report
        // is built.
        usage.stopSampling();
        Thread.sleep(100); // a sample already running ends
        // Clearing the orientations leaves the history empty while the memory samples remain.
        usage.orientations.clear();
        Shake.silentReport("Early", null, new ShakeReportConfiguration());
        JsonObject blackBox = sentReport(4).getAsJsonObject("blackbox");
        assertEquals(0, blackBox.getAsJsonArray("device_orientation_history").size());
        assertTrue(blackBox.getAsJsonArray("memory_usage_history").size() > 0);
    }
}
