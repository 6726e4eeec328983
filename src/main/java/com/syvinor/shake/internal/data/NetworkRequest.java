/*
 * Records one HTTP exchange as Gson-mapped fields: method, URL, the header maps and bodies of both
 * directions, status code, duration and timestamp. Status code and timestamp are strings, while
 * duration is a float whose unit is not fixed here. Log keeps these records in its
 * network_requests list.
 */
package com.syvinor.shake.internal.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Map;

public class NetworkRequest implements Serializable {

    /**
     * A float holds about seven significant digits, so long durations lose their smallest
     * fractions when stored.
     */
    @Expose
    @SerializedName("duration")
    public float duration;
    @Expose
    @SerializedName("method")
    public String method;
    /**
     * Request and response bodies are held whole as strings, with no size limit in this class, and
     * go into the JSON unchanged.
     */
    @Expose
    @SerializedName("request_body")
    public String requestBody;
    /**
     * Header maps are stored by reference and written as JSON objects; a Map keeps one value per
     * name, so a header repeated in one message cannot be held twice here.
     */
    @Expose
    @SerializedName("request_headers")
    public Map<String, String> requestHeaders;
    @Expose
    @SerializedName("response_body")
    public String responseBody;
    @Expose
    @SerializedName("response_headers")
    public Map<String, String> responseHeaders;
    /**
     * A String rather than an int, so codes are kept exactly as given and compared as text.
     */
    @Expose
    @SerializedName("status_code")
    public String statusCode;
    @Expose
    @SerializedName("timestamp")
    public String timestamp;
    @Expose
    @SerializedName("url")
    public String url;

    public float getDuration() {
        return duration;
    }

    public String getMethod() {
        return method;
    }

    public String getRequestBody() {
        return requestBody;
    }

    public Map<String, String> getRequestHeaders() {
        return requestHeaders;
    }

    public String getResponseBody() {
        return responseBody;
    }

    public Map<String, String> getResponseHeaders() {
        return responseHeaders;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getUrl() {
        return url;
    }

    public void setDuration(float duration) {
        this.duration = duration;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setRequestBody(String requestBody) {
        this.requestBody = requestBody;
    }

    public void setRequestHeaders(Map<String, String> requestHeaders) {
        this.requestHeaders = requestHeaders;
    }

    public void setResponseBody(String responseBody) {
        this.responseBody = responseBody;
    }

    public void setResponseHeaders(Map<String, String> responseHeaders) {
        this.responseHeaders = responseHeaders;
    }

    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setUrl(String url) {
        this.url = url;
    }

}
