/*
 * A Gson-mapped holder of four app-identification values: os, platform, bundle_id and the
 * check_archived flag. It has only plain field accessors, and unlike the report sample types it
 * does not implement Serializable, so it is carried only through its JSON mapping.
 */
package com.syvinor.shake.internal.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AppRegister {

    @Expose
    @SerializedName("os")
    public String os;
    @Expose
    @SerializedName("platform")
    public String platform;
    /**
     * A primitive boolean, so an unset flag is written as false rather than left out, and a
     * missing key reads back as false.
     */
    @Expose
    @SerializedName("check_archived")
    public boolean checkArchived;
    @Expose
    @SerializedName("bundle_id")
    public String bundleId;

    public String getBundleId() {
        return bundleId;
    }

    public boolean getCheckArchived() {
        return checkArchived;
    }

    public String getOs() {
        return os;
    }

    public String getPlatform() {
        return platform;
    }

    public void setBundleId(String bundleId) {
        this.bundleId = bundleId;
    }

    public void setCheckArchived(boolean checkArchived) {
        this.checkArchived = checkArchived;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }
}
