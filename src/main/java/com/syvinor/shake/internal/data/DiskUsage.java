/*
 * One timed disk-use sample as a long, written by Gson under "value" next to the inherited
 * timeOccurred string.
 */
package com.syvinor.shake.internal.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class DiskUsage extends TimeOccurred implements Serializable {

    /**
     * Uses the same "value" key as the memory and orientation samples, so the list a sample sits
     * in tells them apart in JSON.
     */
    @Expose
    @SerializedName("value")
    public long diskUsage;

    public DiskUsage(long diskUsage, String timeOccurred) {
        super();
        this.diskUsage = diskUsage;
        this.timeOccurred = timeOccurred;
    }

    public long getDiskUsage() {
        return diskUsage;
    }

    public void setDiskUsage(long diskUsage) {
        this.diskUsage = diskUsage;
    }

}
