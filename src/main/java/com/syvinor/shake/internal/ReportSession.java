package com.syvinor.shake.internal;

import com.syvinor.shake.internal.data.BlackBox;
import com.syvinor.shake.internal.data.ShakeReport;

/**
 * Mutable state of one report in progress: activity flag and current stage.
 */
public interface ReportSession {
    ShakeReport getReport();

    BlackBox getBlackBox();

    boolean isActive();

    void setActive(boolean active);

    ReportState getState();

    void setState(ReportState state);

}
