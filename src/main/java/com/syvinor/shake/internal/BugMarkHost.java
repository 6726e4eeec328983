package com.syvinor.shake.internal;

import com.syvinor.shake.internal.data.ShakeReport;

/**
 * Callbacks for the outcome of a report flow. The ready and failed outcomes carry the description
 * and the report.
 */
public interface BugMarkHost {
    void onReportReady(String description, ShakeReport report);
    void onReportCancelled();
    void onReportDismissed();
    void onReportFailed(String description, ShakeReport report);
}
