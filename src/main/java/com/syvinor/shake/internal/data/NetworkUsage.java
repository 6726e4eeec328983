/*
 * One timed network sample holding the connection type and network name as strings, plus the
 * inherited timeOccurred. ShakeReport carries the same network_type and network_name keys for the
 * state at report time.
 */
package com.syvinor.shake.internal.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class NetworkUsage extends TimeOccurred implements Serializable {

    @Expose
    @SerializedName("network_type")
    public String networkType;
    @Expose
    @SerializedName("network_name")
    public String networkName;

    /**
     * Both leading parameters are Strings, so swapped arguments still compile; the order is type,
     * then name, then time.
     */
    public NetworkUsage(String networkType, String networkName, String timeOccurred) {
        super();
        this.networkType = networkType;
        this.networkName = networkName;
        this.timeOccurred = timeOccurred;
    }

    public String getNetworkName() {
        return networkName;
    }

    public String getNetworkType() {
        return networkType;
    }

    public void setNetworkName(String networkName) {
        this.networkName = networkName;
    }

    public void setNetworkType(String networkType) {
        this.networkType = networkType;
    }

}
