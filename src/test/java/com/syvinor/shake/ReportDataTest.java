/*
 * Checks two limits applied to reports that reach the API stub: which attached files are sent, and
 * trimming of an oversized log. The first test opens the report with show and waits for the dialog
 * service to build it. It then submits it with a ReportController, the way the wrap-up screen
 * does. The second inserts six large requests one by one and sends a silent report, then checks
 * the sent size and which requests remain.
 */
package com.syvinor.shake;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.example.host.HostActivity;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.syvinor.shake.internal.DateUtils;
import com.syvinor.shake.internal.DialogManager;
import com.syvinor.shake.internal.Dismissable;
import com.syvinor.shake.internal.ReportController;
import com.syvinor.shake.internal.ServiceLocator;
import com.syvinor.shake.internal.data.NetworkRequest;
import com.syvinor.shake.report.ShakeFile;
import com.syvinor.shake.report.ShakeReportData;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ReportDataTest extends HostAppTest {

    @Test
    public void preparedDataIsSentWithTheFilesThatFit() throws Exception {
        startAndRegister();
        Robolectric.buildActivity(HostActivity.class).setup();

        // a missing file, one just over 5 MiB, then twelve small ones, the first without an extension
        // and the second a .log file, whose types Android doesn't know: the first ten of these are kept
        List<ShakeFile> files = new ArrayList<>();
        // This file is never created, so it must be left out of the report.
        files.add(new ShakeFile(new File(app.getFilesDir(), "missing.txt")));
        File big = new File(app.getFilesDir(), "big.log");
        try (RandomAccessFile raf = new RandomAccessFile(big, "rw")) {
            // setLength gives a 5,242,881-byte file without writing data, one byte over 5 MiB, so
            // it must be left out too.
            raf.setLength(5 * 1024 * 1024 + 1);
        }
        files.add(new ShakeFile(big));
        for (int i = 0; i < 12; i++) {
            // The names come out as log0, log1.log, then log2.txt to log11.txt.
            File small = new File(app.getFilesDir(), "log" + i + (i == 0 ? "" : i == 1 ? ".log" : ".txt"));
            Files.write(small.toPath(), ("entry " + i).getBytes(StandardCharsets.UTF_8));
            files.add(new ShakeFile("log" + i, small));
        }
        Shake.show(new ShakeReportData() {
            public String quickFacts() {
                return "user=42";
            }

            public List<ShakeFile> attachedFiles() {
                return files;
            }
        });
        DialogManager dialogs = ServiceLocator.getDialogService();
        // The report is built after show returns, so the test waits until the dialog service holds
        // it.
        waitFor("built report", () -> dialogs.getCurrentReport() != null);

        // submitted as the wrap-up screen does it
        ReportController controller = new ReportController(app, dialogs.getCurrentReport(),
                ServiceLocator.getReportManager(), ServiceLocator.getEventService(), ServiceLocator.getTouchService());
        // The view's dismiss and refresh do nothing here, as no screen is shown.
        controller.setView(new Dismissable() {
            public void dismiss() {
            }

            public void refresh() {
            }
        });
        int before = api.reports(HOST_PACKAGE).size();
        controller.submitReport("With data", "", null);

        JsonObject report = sentReport(before + 1);
        assertEquals("user=42", report.get("quick_facts").getAsString());
        JsonArray sent = report.getAsJsonArray("files");
        // Of fourteen files, the missing and the big one drop out; ten of the twelve small ones
        // remain, log0 to log9, so entry i sits at index i.
        assertEquals(10, sent.size());
        for (int i = 0; i < 10; i++) {
            String url = sent.get(i).getAsJsonObject().get("url").getAsString();
            // api.file returns the bytes stored under the sent URL, which must match what was
            // written.
            assertArrayEquals(("entry " + i).getBytes(StandardCharsets.UTF_8), api.file(url));
        }
        // the report took copies: the host's own files stay
        assertTrue(new File(app.getFilesDir(), "log0").exists());
    }

    @Test
    public void anOversizedReportDropsItsOldestEventsBeforeItIsSent() throws Exception {
        startAndRegister();
        Robolectric.buildActivity(HostActivity.class).setup();
        ExecutorService background = Executors.newSingleThreadExecutor();

        // six logged requests of 1 MiB each, stored one after the other
        for (int i = 0; i < 6; i++) {
            NetworkRequest request = new NetworkRequest();
            request.setUrl("https://example.com/" + i);
            // Each body is 1,048,576 characters, so six make about 6 MiB, above the 5 MiB the
            // report must stay under.
            request.setResponseBody("x".repeat(1024 * 1024));
            request.setTimestamp(DateUtils.formatNow());
            Shake.insertNetworkRequest(request);
            // A final copy of the count is needed for use inside the lambda.
            int stored = i + 1;
            // Waiting for each store keeps them in insertion order, so the oldest is known.
            waitFor("request " + i, () -> background.submit(
                    () -> ServiceLocator.getEventRecorder().getNetworkRequests().size()).get() == stored);
        }
        ShakeReportConfiguration configuration = new ShakeReportConfiguration();
        configuration.screenshot = false;
        int before = api.reports(HOST_PACKAGE).size();
        Shake.silentReport("Big", null, configuration);

        JsonObject report = sentReport(before + 1);
        assertTrue(new Gson().toJson(report).getBytes(StandardCharsets.UTF_8).length < 5 * 1024 * 1024);
        JsonArray requests = report.getAsJsonObject("log").getAsJsonArray("network_requests");
        // Four remain, /2 to /5: the two oldest, /0 and /1, were dropped to bring the report under
        // 5 MiB.
        assertEquals(4, requests.size());
        assertEquals("https://example.com/2", requests.get(0).getAsJsonObject().get("url").getAsString());
        background.shutdown();
    }
}
