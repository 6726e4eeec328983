/*
 * Lists the cellular network kinds, each paired with the label used when it is turned into text.
 */
package com.syvinor.shake.internal.data.deviceinfo;

public enum CellularNetworkType {

    RTTx1("1xRTT"),
    CDMA1X("CDMA1x"),
    EDGE("Edge"),
    CDMAEVDOREV0("CDMAEVDORev0"),
    CDMAEVDOREVA("CDMAEVDORevA"),
    GPRS("GPRS"),
    HSDPA("HSDPA"),
    HSPA("HSPA"),
    HSUPA("HSUPA"),
    UMTS("UMTS"),
    HRPD("HRPD"),
    CDMAEVDOREVB("CDMAEVDORevB"),
    HSPAP("HSPAP"),
    IDEN("IDEN"),
    LTE("LTE");

    public final String value;

    CellularNetworkType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Returning the label instead of the constant name means RTTx1 prints as "1xRTT".
     */
    @Override
    public String toString() {
        return value;
    }

}
