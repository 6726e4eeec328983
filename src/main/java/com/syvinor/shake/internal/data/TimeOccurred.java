/*
 * Abstract serializable base that gives each subclass one time_occurred string, written to JSON
 * under that key.
 */
package com.syvinor.shake.internal.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public abstract class TimeOccurred implements Serializable {

    @Expose
    @SerializedName("time_occurred")
    public String timeOccurred;

    public String getTimeOccurred() {
        return timeOccurred;
    }

    public void setTimeOccurred(String timeOccurred) {
        this.timeOccurred = timeOccurred;
    }

}
