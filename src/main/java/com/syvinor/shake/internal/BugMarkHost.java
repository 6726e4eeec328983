package com.syvinor.shake.internal;

import com.syvinor.shake.internal.data.ShakeReport;

/**
 * Navigation of a report flow, implemented by the host activity. The wrap-up and inspect screens
 * carry the screenshot path and the report.
 */
public interface BugMarkHost {
    void showWrapUp(String screenshotPath, ShakeReport report);
    void showInspect(String screenshotPath, ShakeReport report);
    void goBack();
    void close();
}
