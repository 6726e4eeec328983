/*
 * One timed battery sample: an int status code and a float level, written by Gson as
 * battery_status and battery_level next to the inherited timeOccurred string. ShakeReport uses the
 * same two keys for the battery reading at report time.
 */
package com.syvinor.shake.internal.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class BatteryUsage extends TimeOccurred implements Serializable {

    @Expose
    @SerializedName("battery_status")
    public int batteryStatus;
    @Expose
    @SerializedName("battery_level")
    public float batteryLevel;

    /**
     * Order is status, level, time; passing the float level first will not compile, because a
     * float does not narrow to int.
     */
    public BatteryUsage(int batteryStatus, float batteryLevel, String timeOccurred) {
        super();
        this.batteryStatus = batteryStatus;
        this.batteryLevel = batteryLevel;
        this.timeOccurred = timeOccurred;
    }

    public float getBatteryLevel() {
        return batteryLevel;
    }

    public int getBatteryStatus() {
        return batteryStatus;
    }

    public void setBatteryLevel(float batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public void setBatteryStatus(int batteryStatus) {
        this.batteryStatus = batteryStatus;
    }

}
