/*
 * Drives the SDK from a registered host app and checks what it records: network requests from
 * three routes, touch gestures, screen and lifecycle events, and black-box samples. Each test
 * feeds input through the public Shake calls and waits until the event store holds the expected
 * count. It then sends a silent report and reads it back from the API stub through sentReport.
 * Store reads and blocking HTTP calls run on the single background executor through off, while
 * waitFor keeps draining the main looper on the test thread.
 */
package com.syvinor.shake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.example.host.HostActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;
import com.syvinor.shake.internal.DateUtils;
import com.syvinor.shake.internal.EventRecorder;
import com.syvinor.shake.internal.ServiceLocator;
import com.syvinor.shake.internal.SharedPrefsLists;
import com.syvinor.shake.internal.data.MemoryUsage;
import com.syvinor.shake.internal.data.NetworkRequest;
import com.syvinor.shake.internal.data.SystemEvent;
import com.syvinor.shake.network.ShakeNetworkInterceptor;
import com.syvinor.shake.presentation.ShakeActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/** What the SDK records while a host app runs, checked in its store and in the report sent. */
public class RecordingTest extends HostAppTest {

    /**
     * JUnit builds a new instance for each test method, so each test gets its own thread, and
     * stopBackground ends it.
     */
    private final ExecutorService background = Executors.newSingleThreadExecutor();

    @After
    public void stopBackground() {
        // shutdownNow interrupts a task still queued or blocked, so an unfinished off call cannot
        // keep the thread alive after a failed test.
        background.shutdownNow();
        // The null check covers a test that failed before start; otherwise the tracker's sampling
        // is stopped before the next test resets the static state.
        if (ServiceLocator.getUsageTracker() != null) ServiceLocator.getUsageTracker().stopSampling();
    }

    @Test
    public void networkRequestsAreStoredWhileActivityHistoryIsOnAndSent() throws Exception {
        // Port 0 lets the system pick a free port, which is read back at 237 to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/items", exchange -> {
            // A Scanner with the \A delimiter returns the whole body as one token, so "from
            // okhttp" is answered with "got from okhttp", as asserted at 253; an empty body would
            // throw here.
            byte[] answer = ("got " + new Scanner(exchange.getRequestBody()).useDelimiter("\\A").next())
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("X-Answer", "yes");
            // The answer's exact length is sent, together with the header that the recorded
            // response headers are checked for.
            exchange.sendResponseHeaders(201, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.createContext("/download", exchange -> {
            byte[] mebibyte = new byte[1024 * 1024];
            Arrays.fill(mebibyte, (byte) 'x');
            // A length of 0 means the size is not announced up front; three writes then send 3 ×
            // 1,048,576 = 3,145,728 bytes.
            exchange.sendResponseHeaders(200, 0);
            for (int i = 0; i < 3; i++) exchange.getResponseBody().write(mebibyte);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/items";
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new ShakeNetworkInterceptor()).build();
        Request okRequest = new Request.Builder().url(url).header("X-Client", "okhttp")
                .post(RequestBody.create(MediaType.get("text/plain"), "from okhttp")).build();
        try {
            startAndRegister();
            Robolectric.buildActivity(HostActivity.class).setup();

            // With history off, one request goes through each of the three routes: a finished
            // HttpURLConnection, a prebuilt record, and an intercepted OkHttp call. The count of
            // three at 254 shows none of them was stored.
            Shake.getReportConfiguration().setEnableActivityHistory(false);
            Shake.handleNetworkRequest(connect(url, "while off"), "while off", "got while off");
            Shake.insertNetworkRequest(request("GET", url + "/off"));
            off(() -> client.newCall(okRequest).execute().body().string());
            Shake.getReportConfiguration().setEnableActivityHistory(true);

            Shake.handleNetworkRequest(connect(url, "from connection"), "from connection", "got from connection");
            Shake.insertNetworkRequest(request("DELETE", url + "/7"));
            assertEquals("got from okhttp", off(() -> client.newCall(okRequest).execute().body().string()));
            // Exactly three are expected: the three made after history was turned back on.
            waitFor("three stored requests", () -> off(() -> store().getNetworkRequests().size() == 3));

            JsonArray sent = silentReport(false).getAsJsonObject("log").getAsJsonArray("network_requests");
            assertEquals(3, sent.size());
            // Records are looked up by two fields because the test does not rely on their order in
            // the array.
            JsonObject connection = find(sent, "method", "POST", "request_body", "from connection");
            assertEquals(url, connection.get("url").getAsString());
            assertEquals("201", connection.get("status_code").getAsString());
            assertEquals("got from connection", connection.get("response_body").getAsString());
            // The connection's header key is expected as "X-answer", while the OkHttp ones at 267
            // and 268 are expected in lower case.
            assertEquals("yes", connection.getAsJsonObject("response_headers").get("X-answer").getAsString());
            // The inserted record keeps the "404" that request gave it, since no server answered
            // it.
            assertEquals("404", find(sent, "method", "DELETE", "url", url + "/7").get("status_code").getAsString());
            JsonObject okhttp = find(sent, "method", "POST", "request_body", "from okhttp");
            assertEquals("201", okhttp.get("status_code").getAsString());
            assertEquals("got from okhttp", okhttp.get("response_body").getAsString());
            assertEquals("okhttp", okhttp.getAsJsonObject("request_headers").get("x-client").getAsString());
            assertEquals("yes", okhttp.getAsJsonObject("response_headers").get("x-answer").getAsString());

            // a large download reaches the caller whole, and only its first MiB is recorded
            Request download = new Request.Builder().url(url.replace("items", "download")).build();
            // The caller must get all 3,145,728 bytes, while the stored copy at 274 is cut to
            // 1,048,576.
            assertEquals(3 * 1024 * 1024, off(() -> client.newCall(download).execute().body().bytes()).length);
            waitFor("the download stored", () -> off(() -> store().getNetworkRequests().size() == 4));
            assertEquals(1024 * 1024, (int) off(() -> store().getNetworkRequests().get(3).getResponseBody().length()));
        } finally {
            // stop(0) closes the server at once, and the finally block does it even when an
            // assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void tapsLongPressesAndPansAreRecordedOnlyWhileReportingIsOn() throws Exception {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        // This tap comes before start and must not be recorded.
        tap(activity); // before start

        startAndRegister();
        // A new activity is built after start; the earlier one was set up before the SDK ran.
        activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        Shake.setEnabled(false);
        // A tap while reporting is disabled must also be left out.
        tap(activity);
        Shake.setEnabled(true);

        tap(activity);
        int[] at = center(activity);
        long down = SystemClock.uptimeMillis();
        Shake.handleTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at[0], at[1], 0), activity);
        // The down event is held for a second of looper time, so the gesture counts as a long
        // press, not a tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Shake.handleTouchEvent(MotionEvent.obtain(down, down + 1000, MotionEvent.ACTION_UP, at[0], at[1], 0), activity);
        down = SystemClock.uptimeMillis();
        // The pan moves 200 pixels down from (20, 400) to (20, 600) within 100 ms.
        Shake.handleTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 20, 400, 0), activity);
        Shake.handleTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, 20, 600, 0), activity);
        Shake.handleTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, 20, 600, 0), activity);
        // Three touches: the tap at 291, the long press and the pan; the taps at 283 and 288 must
        // be missing.
        waitFor("three touches", () -> off(() -> store().getTouchEvents().size() == 3));

        JsonArray taps = silentReport(false).getAsJsonObject("log").getAsJsonArray("user_taps");
        List<String> recorded = new ArrayList<>();
        for (JsonElement tap : taps) {
            JsonObject t = tap.getAsJsonObject();
            recorded.add(t.get("touch_type").getAsString() + " " + t.get("class_name").getAsString()
                    + " " + t.get("property").getAsString());
        }
        // Sorting makes the check independent of order; the pan is expected with empty class name
        // and property, which leaves two spaces.
        Collections.sort(recorded);
        assertEquals(List.of("LongPress Button button1", "Pan  ", "Tap Button button1"), recorded);
    }

    @Test
    public void hostScreensAndAppEventsAreRecordedAndSent() throws Exception {
        startAndRegister();
        ActivityController<HostActivity> host = Robolectric.buildActivity(HostActivity.class).setup();
        // The SDK's own screen is run through create, start and stop; the screen list at 332 must
        // show only the host activity.
        Intent sdkScreen = new Intent(app, ShakeActivity.class).putExtra("KEY_SCREENSHOT_FILE_PATH", "");
        Robolectric.buildActivity(ShakeActivity.class, sdkScreen).create().start().stop();
        // Pausing and stopping the only host activity sends the app to the background, which 321
        // waits for.
        host.pause().stop();
        waitFor("background", () -> off(() -> states().contains(SystemEvent.STATE_BACKGROUND)));
        host.start().resume();
        waitFor("foreground again", () -> off(() -> states().size() == 4));
        // The states are compared sorted, so only the counts of each lifecycle name are checked,
        // not their order.
        assertEquals(List.of("onCreate", "onPause", "onResume", "onResume"),
                off(() -> states().stream().sorted().collect(Collectors.toList())));

        JsonObject log = silentReport(false).getAsJsonObject("log");
        List<String> screens = new ArrayList<>();
        for (JsonElement e : log.getAsJsonArray("view_controller_history")) {
            screens.add(e.getAsJsonObject().get("view_controller").getAsString());
        }
        assertEquals(List.of("HostActivity", "HostActivity"), screens);
        List<String> sentStates = new ArrayList<>();
        for (JsonElement e : log.getAsJsonArray("system_events")) {
            sentStates.add(e.getAsJsonObject().get("state").getAsString());
        }
        assertTrue(sentStates.containsAll(List.of("onResume", "onPause")));
    }

    @Test
    public void blackBoxSendsTheLastMinuteOfSamplesAndNoneWhileOff() throws Exception {
        // A memory sample dated 120 seconds back is written straight to the stored list before
        // start.
        String twoMinutesAgo = DateUtils.formatDate(System.currentTimeMillis() - 120_000);
        SharedPrefsLists.saveList(app, List.of(new MemoryUsage(1, twoMinutesAgo)), "KEY_MEMORY_USAGES");

        Shake.getReportConfiguration().setEnableBlackBox(false);
        startAndRegister();
        Robolectric.buildActivity(HostActivity.class).setup();
        // After 600 ms with the black box off, the tracker is expected to hold only the pre-saved
        // sample, and the report at 350 no black box, even though it asks for one.
        Thread.sleep(600);
        assertEquals(1, ServiceLocator.getUsageTracker().memoryUsages.size());
        assertFalse(silentReport(true).has("blackbox"));

        Shake.getReportConfiguration().setEnableBlackBox(true);
        // At least three memory samples means two or more new ones beside the old one.
        waitFor("samples", () -> ServiceLocator.getUsageTracker().memoryUsages.size() >= 3
                && ServiceLocator.getUsageTracker().orientations.size() >= 1);
        JsonObject blackBox = silentReport(true).getAsJsonObject("blackbox");
        JsonArray memory = blackBox.getAsJsonArray("memory_usage_history");
        assertTrue(memory.size() >= 2);
        for (JsonElement sample : memory) {
            // The sent history leaves out the two-minute-old sample, since only the last minute of
            // samples is sent.
            assertFalse(sample.toString().contains(twoMinutesAgo));
        }
        for (String key : new String[]{"application_memory_usage_history", "disk_space_usage_history",
                "battery_usage_history", "network_usage_history", "device_orientation_history"}) {
            assertTrue(key, blackBox.getAsJsonArray(key).size() >= 1);
        }
        // The sticky battery broadcast from the base class gives level 80 of scale 100, which is
        // 0.8.
        assertTrue(blackBox.getAsJsonArray("battery_usage_history").toString().contains("0.8"));
    }

    private <T> T off(Callable<T> work) throws Exception {
        // get blocks the test thread until the task ends; an exception comes back wrapped, and
        // waitFor turns it into an AssertionError.
        return background.submit(work).get();
    }

    private static EventRecorder store() {
        return ServiceLocator.getEventRecorder();
    }

    private static List<String> states() {
        return store().getSystemEvents().stream().map(SystemEvent::getState).collect(Collectors.toList());
    }

    /** Sends a silent report from the resumed host activity and returns it as the API got it. */
    private static JsonObject silentReport(boolean withBlackBox) {
        // The count taken first lets sentReport wait for exactly one more report than before.
        int before = api.reports(HOST_PACKAGE).size();
        ShakeReportConfiguration configuration = new ShakeReportConfiguration();
        configuration.screenshot = false;
        configuration.blackBoxData = withBlackBox;
        Shake.silentReport("recorded", null, configuration);
        return sentReport(before + 1);
    }

    private static JsonObject find(JsonArray array, String key1, String value1, String key2, String value2) {
        for (JsonElement e : array) {
            JsonObject o = e.getAsJsonObject();
            if (value1.equals(o.get(key1).getAsString()) && value2.equals(o.get(key2).getAsString())) return o;
        }
        // The message lists the whole array, so a failing lookup shows what was recorded.
        throw new AssertionError("no " + value1 + " " + value2 + " in " + array);
    }

    private static HttpURLConnection connect(String url, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("X-Client", "connection");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // The whole response is read, so the exchange is finished before the connection and both
        // bodies are passed to handleNetworkRequest.
        new Scanner(connection.getInputStream()).useDelimiter("\\A").next();
        return connection;
    }

    private static NetworkRequest request(String method, String url) {
        NetworkRequest request = new NetworkRequest();
        request.setMethod(method);
        request.setUrl(url);
        // A fixed status of "404" and the current time are set; no request is ever made for this
        // record.
        request.setStatusCode("404");
        request.setTimestamp(DateUtils.formatNow());
        return request;
    }

    private static int[] center(HostActivity activity) {
        int[] at = new int[2];
        activity.button.getLocationOnScreen(at);
        // The screen position plus half the button's width and height, with integer division,
        // gives its center; a button 100 wide at x = 40 gives 90.
        return new int[]{at[0] + activity.button.getWidth() / 2, at[1] + activity.button.getHeight() / 2};
    }

    private static void tap(HostActivity activity) {
        int[] at = center(activity);
        long down = SystemClock.uptimeMillis();
        Shake.handleTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at[0], at[1], 0), activity);
        Shake.handleTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, at[0], at[1], 0), activity);
        // A second of looper time passes after each tap, so delayed work from one gesture runs
        // before the next begins.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
