/*
 * Each constant carries a lowercase string form, read from value or getValue().
 */
package com.syvinor.shake.report;

/**
 * How a report was made.
 */
public enum ReportType {

    MANUAL("manual");

    public final String value;

    ReportType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

}
