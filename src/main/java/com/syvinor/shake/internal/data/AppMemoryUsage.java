/*
 * One timed sample of application memory use, written by Gson as a "value" number next to the
 * timeOccurred string inherited from TimeOccurred.
 */
package com.syvinor.shake.internal.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AppMemoryUsage extends TimeOccurred implements Serializable {

    @Expose
    @SerializedName("value")
    public double memory;

    /**
     * Sets the inherited timeOccurred directly after super(); the double is stored as given, with
     * no unit conversion or range check.
     */
    public AppMemoryUsage(double memory, String timeOccurred) {
        super();
        this.memory = memory;
        this.timeOccurred = timeOccurred;
    }

    public double getMemory() {
        return memory;
    }

    public void setMemory(double memory) {
        this.memory = memory;
    }

}
