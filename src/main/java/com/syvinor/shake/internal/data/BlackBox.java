/*
 * Groups six timed histories of a report into one object: system memory, app memory, disk,
 * battery, network and orientation samples. ShakeReport nests it under "blackbox", and each list
 * gets a key ending in _history.
 */
package com.syvinor.shake.internal.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class BlackBox implements Serializable {

    @Expose
    @SerializedName("memory_usage_history")
    public List<MemoryUsage> memoryUsages;

    @Expose
    @SerializedName("application_memory_usage_history")
    public List<AppMemoryUsage> appMemoryUsages;

    @Expose
    @SerializedName("disk_space_usage_history")
    public List<DiskUsage> diskUsages;

    @Expose
    @SerializedName("battery_usage_history")
    public List<BatteryUsage> batteryUsages;

    @Expose
    @SerializedName("network_usage_history")
    public List<NetworkUsage> networkUsages;

    @Expose
    @SerializedName("device_orientation_history")
    public List<Orientation> orientations;

    /**
     * Stores the six list references as passed, with no copying or null checks, so later changes
     * to the caller's lists appear in the serialized output. A null list stays null and is left
     * out under default Gson settings.
     */
    public BlackBox(List<MemoryUsage> memoryUsages, List<AppMemoryUsage> appMemoryUsages,
                    List<DiskUsage> diskUsages, List<BatteryUsage> batteryUsages,
                    List<NetworkUsage> networkUsages, List<Orientation> orientations) {
        super();
        this.memoryUsages = memoryUsages;
        this.appMemoryUsages = appMemoryUsages;
        this.diskUsages = diskUsages;
        this.batteryUsages = batteryUsages;
        this.networkUsages = networkUsages;
        this.orientations = orientations;
    }

}
