/*
 * Holds one app state string with the UTC time it was recorded, for JSON output through Gson's
 * field annotations. The three fixed-state factories all call buildSystemEvent, which fills both
 * fields at once, taking the current time from generateTimestamp.
 */
package com.syvinor.shake.internal.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.syvinor.shake.internal.DateUtils;

import java.io.Serializable;

public class SystemEvent implements Serializable {

    /**
     * These values are the exact strings written to the "state" key, so renaming them changes the
     * JSON output.
     */
    public static final String STATE_APP_LAUNCHED = "onCreate";
    public static final String STATE_BACKGROUND = "onPause";
    public static final String STATE_FOREGROUND = "onResume";

    @Expose
    @SerializedName("state")
    public String state;

    @Expose
    @SerializedName("timestamp")
    public String timestamp;

    public static SystemEvent buildAppLaunchedSystemEvent() {
        return buildSystemEvent(STATE_APP_LAUNCHED);
    }

    public static SystemEvent buildBackgroundSystemEvent() {
        return buildSystemEvent(STATE_BACKGROUND);
    }

    public static SystemEvent buildForegroundSystemEvent() {
        return buildSystemEvent(STATE_FOREGROUND);
    }

    /**
     * Any state string is accepted as given, null included; only the timestamp is computed here,
     * at build time.
     */
    public static SystemEvent buildSystemEvent(String state) {
        SystemEvent systemEvent = new SystemEvent();
        systemEvent.setState(state);
        systemEvent.setTimestamp(generateTimestamp());
        return systemEvent;
    }

    /**
     * Formats the wall-clock epoch milliseconds through DateUtils.formatUtc, so the string follows
     * whatever format that method uses.
     */
    public static String generateTimestamp() {
        return DateUtils.formatUtc(System.currentTimeMillis());
    }

    public String getState() {
        return state;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

}
