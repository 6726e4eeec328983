/*
 * Per-report options given to Shake.silentReport; every field is on by default except
 * showReportSentMessage.
 */
package com.syvinor.shake;

public class ShakeReportConfiguration {
    public boolean blackBoxData = true;
    public boolean activityHistoryData = true;
    public boolean screenshot = true;
    public boolean showReportSentMessage = false;
}
