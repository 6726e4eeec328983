/*
 * Fills a ShakeReport. attachData copies caller-supplied files and quick facts, and build adds
 * device, app and SDK details and returns the report. Files are kept only if they exist and are at
 * most 5 MB, and no more than 10 of them are kept. Each builder owns one report object, so calling
 * build again overwrites and returns that same object.
 */
package com.syvinor.shake.internal;

import android.content.Context;

import com.syvinor.shake.internal.data.ShakeReport;
import com.syvinor.shake.internal.data.deviceinfo.DeviceInfo;
import com.syvinor.shake.report.ReportType;
import com.syvinor.shake.report.ShakeFile;
import com.syvinor.shake.report.ShakeReportData;

import java.util.ArrayList;
import java.util.List;

public class ReportBuilder {

    public ShakeReport report;

    public DeviceInfo deviceInfo;

    /**
     * DeviceInfo is created once here and queried field by field in build.
     */
    public ReportBuilder(Context context) {
        report = new ShakeReport();
        deviceInfo = new DeviceInfo(context);
    }

    public ShakeReport build() {
        // The report type is always MANUAL here.
        report.setReportType(ReportType.MANUAL.getValue());
        report.setDevice(deviceInfo.getDevice());
        report.setOs(deviceInfo.getOS());
        report.setOsVersion(deviceInfo.getOSVersion());
        report.setBuildVersion(deviceInfo.getBuildVersion());
        report.setLocale(deviceInfo.getLocale());
        report.setTimezone(deviceInfo.getTimeZone());
        report.setAppVersion(deviceInfo.getAppVersion());
        report.setBatteryLevel(deviceInfo.getBatteryLevel());
        report.setBatteryStatus(deviceInfo.getBatteryStatus());
        report.setAvailableMemory(deviceInfo.getAvailableMemory());
        report.setUsedMemory(deviceInfo.getUsedMemory());
        report.setUsedAppMemory(deviceInfo.getAppUsedMemory());
        report.setUsedDiskSpace(deviceInfo.getUsedDiskSpace());
        report.setAvailableDiskSpace(deviceInfo.getAvailableDiskSpace());
        report.setOrientation(deviceInfo.getOrientation());
        report.setDensity(deviceInfo.getDensity());
        report.setScreenWidth(deviceInfo.getScreenWidth());
        report.setScreenHeight(deviceInfo.getScreenHeight());
        report.setNetworkName(deviceInfo.getSSID());
        report.setNetworkType(deviceInfo.getNetworkType());
        report.setAuthentication(deviceInfo.getAuthentication());
        report.setPermissions(deviceInfo.getPermissions());
        // The report time is taken when build runs, not when the builder was created.
        report.setIssueReportedTime(DateUtils.formatDate(System.currentTimeMillis()));
        report.setShakeAppVersion(AppInfo.getVersionName());
        report.setShakeBuildVersion(AppInfo.getVersionCode());
        report.setPlatform(AppInfo.getPlatformName());
        return report;
    }

    /**
     * Null data leaves the report unchanged. A null file list or null quick facts leaves that
     * field unset. build does not touch either field.
     */
    public ReportBuilder attachData(ShakeReportData data) {
        if (data == null) {
            return this;
        }

        if (data.attachedFiles() != null) {
            List<ShakeFile> files = limitFiles(filterFiles(data.attachedFiles()));
            report.setLocalFiles(files);
        }

        if (data.quickFacts() != null) {
            report.setQuickFacts(data.quickFacts());
        }
        return this;
    }

    public final List<ShakeFile> filterFiles(List<ShakeFile> files) {
        List<ShakeFile> filteredFiles = new ArrayList<>();

        // 5 * 1024 * 1024 = 5,242,880 bytes; a file of exactly that size is kept.
        long maxSize = 5 * 1024 * 1024; // 5MB
        for (ShakeFile file : files) {
            if (file.exists() && file.getFile().length() <= maxSize) {
                filteredFiles.add(file);
            }
        }

        return filteredFiles;
    }

    public final List<ShakeFile> limitFiles(List<ShakeFile> files) {
        // Example: 12 surviving files are cut to the first 10 in list order, and exactly 10 also
        // goes through subList and keeps all 10. The result is a subList view of the filtered
        // list.
        if (files.size() >= 10) {
            return files.subList(0, 10);
        }
        return files;
    }

}
