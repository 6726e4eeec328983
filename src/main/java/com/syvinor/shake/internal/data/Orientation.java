/*
 * One timed orientation sample as an int code, written under "value" next to the inherited
 * timeOccurred string.
 */
package com.syvinor.shake.internal.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Orientation extends TimeOccurred implements Serializable {

    @Expose
    @SerializedName("value")
    public int orientation;

    /**
     * The parameter deviceOrientation fills the field orientation; the int is stored as given,
     * with no range check.
     */
    public Orientation(int deviceOrientation, String timeOccurred) {
        super();
        this.orientation = deviceOrientation;
        this.timeOccurred = timeOccurred;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

}
