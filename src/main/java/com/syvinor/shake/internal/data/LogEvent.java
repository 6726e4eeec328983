/*
 * A holder of three strings that Gson maps to the message, level and timestamp keys. Java
 * serialization can also write it, since it implements Serializable.
 */
package com.syvinor.shake.internal.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Log record serialized with snake_case keys.
 */
public class LogEvent implements Serializable {

    @Expose
    @SerializedName("message")
    public String message;

    @Expose
    @SerializedName("level")
    public String level;

    @Expose
    @SerializedName("timestamp")
    public String timestamp;

    public String getMessage() {
        return message;
    }

    public String getLevel() {
        return level;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

}
