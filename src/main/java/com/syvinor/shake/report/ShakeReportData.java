package com.syvinor.shake.report;

import java.util.List;

/**
 * This interface can be used to attach additional data to the bug report
 * that is going to be sent to the shake dashboard.
 */
public interface ShakeReportData {
    /**
     * Defines quick facts
     *
     * @return Quick facts you wish to send
     */
    String quickFacts();

    /**
     * Defines attached files
     *
     * @return Files you want attached to the bug report
     */
    List<ShakeFile> attachedFiles();
}
