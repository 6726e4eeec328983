/*
 * Plain holder pairing a view controller name with a method string and a timestamp. All three
 * fields are strings that Gson writes under the keys "view_controller", "method" and "timestamp".
 */
package com.syvinor.shake.internal.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ViewControllerHistoryEvent implements Serializable {

    @Expose
    @SerializedName("method")
    public String method;

    @Expose
    @SerializedName("timestamp")
    public String timestamp;

    @Expose
    @SerializedName("view_controller")
    public String viewController;

    public String getMethod() {
        return method;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getViewController() {
        return viewController;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setViewController(String viewController) {
        this.viewController = viewController;
    }

}
