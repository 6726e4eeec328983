package com.syvinor.shake.internal.data.deviceinfo;

/**
 * Network types that are not cellular; cellular ones are reported by their subtype number.
 */
public enum NetworkType {

    /**
     * value is the text that is reported, so WIFI gives "WiFi".
     */
    WIFI("WiFi"),
    OFFLINE("Offline");

    public final String value;

    NetworkType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

}
