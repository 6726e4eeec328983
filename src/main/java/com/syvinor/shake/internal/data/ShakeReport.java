/*
 * One bug report as Gson-mapped fields: title and description, app, SDK and OS versions, device
 * state at report time (memory, disk, battery, orientation, network, screen, locale), permissions,
 * and the nested Log and BlackBox histories. localScreenshot and localFiles have no @Expose, so a
 * Gson instance that drops unannotated fields keeps them out of the JSON. The no-argument
 * constructor starts both file lists empty; every other field keeps its Java default until a
 * setter or Gson assigns it.
 */
package com.syvinor.shake.internal.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.syvinor.shake.report.ShakeFile;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ShakeReport implements Serializable {

    /**
     * Free-text strings stored as given; nothing here trims them or limits their length.
     */
    @Expose
    @SerializedName("title")
    public String title;
    @Expose
    @SerializedName("description")
    public String description;
    @Expose
    @SerializedName("quick_facts")
    public String quickFacts;
    /**
     * Stored and sent as plain text under tester_email; this class does no format check.
     */
    @Expose
    @SerializedName("tester_email")
    public String testerEmail;
    /**
     * An int with the Java default 0 until setAuthentication runs; this class gives the values no
     * meaning.
     */
    @Expose
    @SerializedName("authentication")
    public int authentication;
    @Expose
    @SerializedName("app_version")
    public String appVersion;
    @Expose
    @SerializedName("build_version")
    public String buildVersion;
    /**
     * The JSON key sdk_version maps to shakeAppVersion, and the next field uses the mixed-case key
     * SHK_BuildVersion; Gson matches names case-sensitively, so both keys must match the receiving
     * side exactly.
     */
    @Expose
    @SerializedName("sdk_version")
    public String shakeAppVersion;
    @Expose
    @SerializedName("SHK_BuildVersion")
    public String shakeBuildVersion;
    @Expose
    @SerializedName("current_view")
    public String currentView;
    /**
     * A single orientation int for report time, while BlackBox keeps the history of Orientation
     * samples; both use int codes.
     */
    @Expose
    @SerializedName("device_orientation")
    public int orientation;
    /**
     * Memory figures mix types: the used values are doubles and available memory is a long, so
     * available memory holds whole numbers only.
     */
    @Expose
    @SerializedName("used_memory")
    public double usedMemory;
    @Expose
    @SerializedName("used_application_memory")
    public double usedAppMemory;
    @Expose
    @SerializedName("available_memory")
    public long availableMemory;
    /**
     * Both disk figures are longs; nothing here checks that used plus available matches any total.
     */
    @Expose
    @SerializedName("used_disk_space")
    public long usedDiskSpace;
    @Expose
    @SerializedName("available_disk_space")
    public long availableDiskSpace;
    @Expose
    @SerializedName("battery_status")
    public int batteryStatus;
    /**
     * Same keys and types as BatteryUsage, giving the battery reading at report time.
     */
    @Expose
    @SerializedName("battery_level")
    public float batteryLevel;
    @Expose
    @SerializedName("os")
    public String os;
    @Expose
    @SerializedName("os_version")
    public String osVersion;
    @Expose
    @SerializedName("locale")
    public String locale;
    @Expose
    @SerializedName("timezone")
    public String timezone;
    /**
     * Width and height are strings while density is an int, so the dimensions are written as JSON
     * strings, not numbers.
     */
    @Expose
    @SerializedName("screen_width")
    public String screenWidth;
    @Expose
    @SerializedName("screen_height")
    public String screenHeight;
    @Expose
    @SerializedName("screen_density")
    public int density;
    @Expose
    @SerializedName("device")
    public String device;
    /**
     * Not created by the constructor, so it stays null until setPermissions; default Gson settings
     * then leave "permissions" out of the JSON.
     */
    @Expose
    @SerializedName("permissions")
    public List<Permission> permissions;
    /**
     * Kept as a raw string; any date format is chosen by whoever sets it.
     */
    @Expose
    @SerializedName("issue_reported_time")
    public String issueReportedTime;
    @Expose
    @SerializedName("report_type")
    public String reportType;
    @Expose
    @SerializedName("network_type")
    public String networkType;
    @Expose
    @SerializedName("network_name")
    public String networkName;
    /**
     * The Java name remoteScreenshot maps to screenshot_url; the separate localScreenshot field is
     * not exposed to Gson.
     */
    @Expose
    @SerializedName("screenshot_url")
    public String remoteScreenshot;
    @Expose
    @SerializedName("log")
    public Log log;
    @Expose
    @SerializedName("blackbox")
    public BlackBox blackBox;
    /**
     * Starts as an empty ArrayList, so a report with no files writes "files" as [] rather than
     * leaving it out.
     */
    @Expose
    @SerializedName("files")
    public List<RemoteShakeFile> remoteFiles;
    @Expose
    @SerializedName("platform")
    public String platform;

    public String localScreenshot;
    public List<ShakeFile> localFiles;

    /**
     * Only the two file lists are created here, so callers can add files at once without null
     * checks; every other reference field, permissions included, starts null.
     */
    public ShakeReport() {
        this.remoteFiles = new ArrayList<>();
        this.localFiles = new ArrayList<>();
    }

    public String getAppVersion() {
        return appVersion;
    }

    public int getAuthentication() {
        return authentication;
    }

    public long getAvailableDiskSpace() {
        return availableDiskSpace;
    }

    public long getAvailableMemory() {
        return availableMemory;
    }

    public float getBatteryLevel() {
        return batteryLevel;
    }

    public int getBatteryStatus() {
        return batteryStatus;
    }

    public BlackBox getBlackBox() {
        return blackBox;
    }

    public String getBuildVersion() {
        return buildVersion;
    }

    public String getCurrentView() {
        return currentView;
    }

    public int getDensity() {
        return density;
    }

    public String getDescription() {
        return description;
    }

    public String getDevice() {
        return device;
    }

    public String getIssueReportedTime() {
        return issueReportedTime;
    }

    /**
     * Returns the live list, not a copy, so adding to it changes the report.
     */
    public List<ShakeFile> getLocalFiles() {
        return localFiles;
    }

    public String getLocalScreenshot() {
        return localScreenshot;
    }

    public String getLocale() {
        return locale;
    }

    public Log getLog() {
        return log;
    }

    public String getNetworkName() {
        return networkName;
    }

    public String getNetworkType() {
        return networkType;
    }

    public int getOrientation() {
        return orientation;
    }

    public String getOs() {
        return os;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public List<Permission> getPermissions() {
        return permissions;
    }

    public String getPlatform() {
        return platform;
    }

    public String getQuickFacts() {
        return quickFacts;
    }

    /**
     * Same live-list behaviour as getLocalFiles.
     */
    public List<RemoteShakeFile> getRemoteFiles() {
        return remoteFiles;
    }

    public String getRemoteScreenshot() {
        return remoteScreenshot;
    }

    public String getReportType() {
        return reportType;
    }

    public String getScreenHeight() {
        return screenHeight;
    }

    public String getScreenWidth() {
        return screenWidth;
    }

    public String getShakeAppVersion() {
        return shakeAppVersion;
    }

    /**
     * Returns the value written under the SHK_BuildVersion key.
     */
    public String getShakeBuildVersion() {return shakeBuildVersion;}

    public String getTesterEmail() {
        return testerEmail;
    }

    public String getTimezone() {
        return timezone;
    }

    public String getTitle() {
        return title;
    }

    public double getUsedAppMemory() {
        return usedAppMemory;
    }

    public long getUsedDiskSpace() {
        return usedDiskSpace;
    }

    public double getUsedMemory() {
        return usedMemory;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setAuthentication(int authentication) {
        this.authentication = authentication;
    }

    public void setAvailableDiskSpace(long availableDiskSpace) {
        this.availableDiskSpace = availableDiskSpace;
    }

    public void setAvailableMemory(long availableMemory) {
        this.availableMemory = availableMemory;
    }

    public void setBatteryLevel(float batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public void setBatteryStatus(int batteryStatus) {
        this.batteryStatus = batteryStatus;
    }

    public void setBlackBox(BlackBox blackBox) {
        this.blackBox = blackBox;
    }

    public void setBuildVersion(String buildVersion) {
        this.buildVersion = buildVersion;
    }

    public void setCurrentView(String currentView) {
        this.currentView = currentView;
    }

    public void setDensity(int density) {
        this.density = density;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public void setIssueReportedTime(String issueReportedTime) {
        this.issueReportedTime = issueReportedTime;
    }

    /**
     * Replaces the list reference; passing null undoes the empty list set by the constructor, and
     * getLocalFiles then returns null.
     */
    public void setLocalFiles(List<ShakeFile> localFiles) {
        this.localFiles = localFiles;
    }

    public void setLocalScreenshot(String localScreenshot) {
        this.localScreenshot = localScreenshot;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public void setLog(Log log) {
        this.log = log;
    }

    public void setNetworkName(String networkName) {
        this.networkName = networkName;
    }

    public void setNetworkType(String networkType) {
        this.networkType = networkType;
    }

    /**
     * Sets only the report-time value; the BlackBox orientation history is unchanged.
     */
    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setPermissions(List<Permission> permissions) {
        this.permissions = permissions;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setQuickFacts(String quickFacts) {
        this.quickFacts = quickFacts;
    }

    /**
     * Same as setLocalFiles but for the exposed list; after null, default Gson settings leave
     * "files" out.
     */
    public void setRemoteFiles(List<RemoteShakeFile> remoteFiles) {
        this.remoteFiles = remoteFiles;
    }

    public void setRemoteScreenshot(String remoteScreenshot) {
        this.remoteScreenshot = remoteScreenshot;
    }

    public void setReportType(String reportType) {
        this.reportType = reportType;
    }

    public void setScreenHeight(String screenHeight) {
        this.screenHeight = screenHeight;
    }

    public void setScreenWidth(String screenWidth) {
        this.screenWidth = screenWidth;
    }

    public void setShakeAppVersion(String shakeAppVersion) {
        this.shakeAppVersion = shakeAppVersion;
    }

    public void setShakeBuildVersion(String shakeBuildVersion) {this.shakeBuildVersion = shakeBuildVersion;}

    public void setTesterEmail(String testerEmail) {
        this.testerEmail = testerEmail;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUsedAppMemory(double usedAppMemory) {
        this.usedAppMemory = usedAppMemory;
    }

    public void setUsedDiskSpace(long usedDiskSpace) {
        this.usedDiskSpace = usedDiskSpace;
    }

    public void setUsedMemory(double usedMemory) {
        this.usedMemory = usedMemory;
    }

}
