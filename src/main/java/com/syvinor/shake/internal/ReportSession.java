package com.syvinor.shake.internal;

import com.syvinor.shake.internal.data.BlackBox;
import com.syvinor.shake.internal.data.ShakeReport;

/**
 * Mutable state of one report in progress: screenshot-deleted flag and the reporter's state.
 */
public interface ReportSession {
    ShakeReport getReport();

    BlackBox getBlackBox();

    boolean isScreenshotDeleted();

    void setScreenshotDeleted(boolean deleted);

    ReportState getState();

    void setState(ReportState state);

}
