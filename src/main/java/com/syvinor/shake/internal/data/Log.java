/*
 * Bundles five event lists captured for a report: user taps, network requests, log events, system
 * events and screen history. ShakeReport nests it under "log". The public fields are also
 * reachable through plain getters and setters that hand back the same list objects, so edits made
 * through a getter change what gets serialized.
 */
package com.syvinor.shake.internal.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class Log implements Serializable {

    /**
     * The Java name touchEvents maps to the JSON key user_taps, so renaming the field leaves the
     * wire format unchanged.
     */
    @Expose
    @SerializedName("user_taps")
    public List<TouchEvent> touchEvents;

    @Expose
    @SerializedName("network_requests")
    public List<NetworkRequest> networkRequests;

    @Expose
    @SerializedName("log_events")
    public List<LogEvent> logEvents;

    @Expose
    @SerializedName("system_events")
    public List<SystemEvent> systemEvents;

    /**
     * No list is created in this class; until a setter or Gson fills a field it is null, and
     * default Gson settings then leave it out.
     */
    @Expose
    @SerializedName("view_controller_history")
    public List<ViewControllerHistoryEvent> viewControllerHistory;

    public List<LogEvent> getLogEvents() {
        return logEvents;
    }

    public List<NetworkRequest> getNetworkRequests() {
        return networkRequests;
    }

    public List<SystemEvent> getSystemEvents() {
        return systemEvents;
    }

    public List<TouchEvent> getTouchEvents() {
        return touchEvents;
    }

    public List<ViewControllerHistoryEvent> getViewControllerHistory() {
        return viewControllerHistory;
    }

    public void setLogEvents(List<LogEvent> logEvents) {
        this.logEvents = logEvents;
    }

    public void setNetworkRequests(List<NetworkRequest> networkRequests) {
        this.networkRequests = networkRequests;
    }

    public void setSystemEvents(List<SystemEvent> systemEvents) {
        this.systemEvents = systemEvents;
    }

    public void setTouchEvents(List<TouchEvent> touchEvents) {
        this.touchEvents = touchEvents;
    }

    public void setViewControllerHistory(List<ViewControllerHistoryEvent> viewControllerHistory) {
        this.viewControllerHistory = viewControllerHistory;
    }

}
