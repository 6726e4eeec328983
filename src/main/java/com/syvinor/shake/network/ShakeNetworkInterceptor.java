/*
 * Lets each OkHttp call go through unchanged while recording a snapshot of it for the network log.
 * `intercept` notes the start time, proceeds with the chain and measures the elapsed time.
 * `generateNetworkRequest` then copies the method, status, URL, both bodies and flattened headers
 * into a `NetworkRequest`. That record goes to the `NetworkRequestLogger` from `ServiceLocator`,
 * if one is registered, and the response is returned to the caller.
 */
package com.syvinor.shake.network;

import com.syvinor.shake.internal.AppStartupHelper;
import com.syvinor.shake.internal.DateUtils;
import com.syvinor.shake.internal.ShakeLog;
import com.syvinor.shake.internal.NetworkRequestLogger;
import com.syvinor.shake.internal.ServiceLocator;
import com.syvinor.shake.internal.data.NetworkRequest;

import java.io.IOException;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okio.Buffer;

public class ShakeNetworkInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        // The start time is taken twice: once as a formatted timestamp to store, and once in
        // millis to compute the duration.
        String requestStartTime = DateUtils.formatNow();
        long requestStartTimeMillis = System.currentTimeMillis();

        Request request = chain.request();
        // If `proceed` throws, the `IOException` propagates and nothing is recorded for this call.
        Response response = chain.proceed(request);

        // The duration covers everything downstream of this interceptor, e.g. start 1000 ms and
        // return at 1250 ms gives 250.
        long duration = System.currentTimeMillis() - requestStartTimeMillis;
        NetworkRequest networkRequest = generateNetworkRequest(request, response, requestStartTime, duration);

        NetworkRequestLogger networkService = ServiceLocator.getNetworkService();

        // With no logger registered the record is still built, but it is dropped.
        if (networkService != null) {
            networkService.saveRequest(networkRequest);
        }

        return response;
    }

    private NetworkRequest generateNetworkRequest(Request request, Response response, String requestStartTime, long duration) {
        String method = request.method();
        // The status is stored as text, e.g. 404 becomes "404".
        String statusCode = String.valueOf(response.code());
        String url = request.url().toString();

        String requestBody = "";
        String responseBody = "";

        if (request.body() != null) {
            // The body is written into a buffer, so the bytes that were sent are stored as text.
            try {
                Buffer buffer = new Buffer();
                request.body().writeTo(buffer);
                // The bytes are decoded as UTF-8 whatever the content type, so binary bodies are
                // stored as garbled text.
                requestBody = buffer.readUtf8();
            } catch (IOException e) {
                // On failure the request body stays "" and the call is still logged.
                ShakeLog.error("Failed retrieving request body", e);
            }
        }

        if (response.body() != null) {
            try {
                // peekBody copies the body so the caller can still read the original response
                // stream. Only the first MiB is copied: a large download is not buffered whole,
                // and the stored row still fits the 2 MB cursor window that reads it back.
                responseBody = response.peekBody(1024 * 1024).string();
            } catch (IOException e) {
                ShakeLog.error("Failed retrieving response body", e);
            }
        }

        // `toMultimap` yields a list of values per header name; `flattenHeaders` reduces that to
        // one string per name for storage.
        Map<String, String> reqHeaders = AppStartupHelper.flattenHeaders(request.headers().toMultimap());
        Map<String, String> resHeaders = AppStartupHelper.flattenHeaders(response.headers().toMultimap());

        NetworkRequest networkRequest = new NetworkRequest();
        networkRequest.setMethod(method);
        networkRequest.setStatusCode(statusCode);
        networkRequest.setUrl(url);
        networkRequest.setRequestBody(requestBody);
        networkRequest.setRequestHeaders(reqHeaders);
        networkRequest.setResponseBody(responseBody);
        networkRequest.setResponseHeaders(resHeaders);
        networkRequest.setTimestamp(requestStartTime);
        networkRequest.setDuration(duration);

        return networkRequest;
    }
}
