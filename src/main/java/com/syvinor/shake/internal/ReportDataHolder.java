/*
 * One static slot for ShakeReportData shared across the process; each set replaces the previous
 * value.
 */
package com.syvinor.shake.internal;

import com.syvinor.shake.report.ShakeReportData;

/**
 *  Keeps report data in a static holder.
 */
public class ReportDataHolder {
    public static ShakeReportData reportData;

    public static ShakeReportData getReportData() {
        return reportData;
    }

    public static void setReportData(ShakeReportData reportData) {
        ReportDataHolder.reportData = reportData;
    }

}
