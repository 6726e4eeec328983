/*
 * One timed sample of memory use as a double, written under "value" with the inherited
 * timeOccurred string; it has the same shape as AppMemoryUsage, and BlackBox keeps the two in
 * separate lists.
 */
package com.syvinor.shake.internal.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class MemoryUsage extends TimeOccurred implements Serializable {

    @Expose
    @SerializedName("value")
    public double memory;

    public MemoryUsage(double memory, String timeOccurred) {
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
