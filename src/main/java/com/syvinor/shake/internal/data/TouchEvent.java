/*
 * Plain holder for one touch record: the class name, property, timestamp and touch type, each kept
 * as a string. Gson writes each field under its snake_case key, and the getters and setters only
 * read and write the fields.
 */
package com.syvinor.shake.internal.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class TouchEvent implements Serializable {

    @Expose
    @SerializedName("class_name")
    public String className;

    @Expose
    @SerializedName("property")
    public String property;

    /**
     * Nothing in this class fills the timestamp, unlike SystemEvent's factories, so it stays null
     * until a caller sets it.
     */
    @Expose
    @SerializedName("timestamp")
    public String timestamp;

    @Expose
    @SerializedName("touch_type")
    public String touchType;

    public String getClassName() {
        return className;
    }

    public String getProperty() {
        return property;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getTouchType() {
        return touchType;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setTouchType(String touchType) {
        this.touchType = touchType;
    }

}
