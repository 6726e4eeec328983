package com.syvinor.shake.internal;

import com.syvinor.shake.internal.data.NetworkRequest;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Collects network requests from http communication and stores them in the event store.
 */
public class NetworkRequestLogger {

    /**
     * Store for getting and storing event objects.
     */
    public final EventRecorder store;

    /**
     * Features to be toggled on and off.
     */
    public final FeatureToggles config;

    /**
     * Executor to run the requests in a different thread.
     */
    public final ExecutorService executor;

    public NetworkRequestLogger(EventRecorder store, FeatureToggles config) {
        this.store = store;
        this.config = config;
        // A cached pool creates threads on demand, so bursts of requests are stored without
        // blocking the caller.
        this.executor = Executors.newCachedThreadPool();
    }

    /**
     * Records the given timestamp and returns the stored network requests.
     *
     * @param timestamp requests older than this are deleted first
     * @return Shake network requests
     */
    public List<NetworkRequest> getNetworkRequests(String timestamp) {
        store.deleteNetworkRequestsBefore(timestamp);

        return store.getNetworkRequests();
    }

    /**
     * Saves network request
     *
     * @param networkRequest Shake network request
     */
    public void saveRequest(final NetworkRequest networkRequest) {
        // do not log if activity history feature is not enabled
        if (!config.isActivityHistoryEnabled()) {
            return;
        }

        // Storing runs off the calling thread so network code is not slowed by the store.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                store.addNetworkRequest(networkRequest);
            }
        });
    }

    /**
     * Logs http connection.
     *
     * @param connection  http connection
     * @param requestBody request body
     * @param responseBody response body
     */
    public void logConnection(HttpURLConnection connection, String requestBody,
                              String responseBody) {
        // do not log if activity history feature is not enabled
        if (!config.isActivityHistoryEnabled()) {
            // Skipping here avoids reading headers and building the request when nothing will be
            // stored.
            return;
        }

        String url = connection.getURL().toString();
        String statusCode = "";
        try {
            // Reading the response code can itself fail; the request is still logged, with an
            // empty status code.
            statusCode = String.valueOf(connection.getResponseCode());
        } catch (IOException e) {
            ShakeLog.error("Failed retrieving response code", e);
        }
        String method = connection.getRequestMethod();

        Map<String, String> responseHeaders = AppStartupHelper.toStringMap(connection.getHeaderFields());
        Map<String, String> requestHeaders = new HashMap<>();
        try {
            // A connection that has connected refuses to give its request headers; they stay
            // empty then.
            requestHeaders = AppStartupHelper.toStringMap(connection.getRequestProperties());
        } catch (IllegalStateException e) {
            ShakeLog.debug("Request headers not available after connecting");
        }

        NetworkRequest networkRequest = new NetworkRequest();
        networkRequest.setUrl(url);
        networkRequest.setStatusCode(statusCode);
        networkRequest.setMethod(method);
        networkRequest.setRequestBody(requestBody);
        networkRequest.setRequestHeaders(requestHeaders);
        networkRequest.setResponseBody(responseBody);
        networkRequest.setResponseHeaders(responseHeaders);
        // Time of logging, not of sending the request.
        networkRequest.setTimestamp(DateUtils.formatNow());

        saveRequest(networkRequest);
    }

}
