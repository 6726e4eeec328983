package com.syvinor.shake.internal;

/**
 * Reports the platform and SDK version, preferring values from a wrapper's build config.
 */
public class AppInfo {

    /**
     * Used for automatically defining platform which can be Android, React or Flutter.
     */
    public static String getPlatformName() {
        // Flutter is checked before React, so if both define the field, the Flutter value wins.
        String releaseFlutter = readPlatformName("com.syvinor.flutter");
        String releaseReact = readPlatformName("com.syvinor.react");

        if (releaseFlutter != null) return releaseFlutter;
        if (releaseReact != null) return releaseReact;

        return "Android";
    }

    public static String readPlatformName(String platformBuildConfigPackage) {
        Object platform = AppUtils.getBuildConfigField(platformBuildConfigPackage, "SHAKE_SDK_PLATFORM");
        // Throws ClassCastException if the field exists but is not a String.
        return (String) platform;
    }

    /**
     * Used for automatically defining version code which can be report SDK version or React/Flutter
     * version.
     */
    public static String getVersionCode() {
        String releaseFlutter = readVersionCode("com.syvinor.flutter");
        String releaseReact = readVersionCode("com.syvinor.react");

        if (releaseFlutter != null) return releaseFlutter;
        if (releaseReact != null) return releaseReact;

        // The native default, used when no wrapper build config defines a value.
        return String.valueOf(1000050503);
    }

    public static String readVersionCode(String platformBuildConfigPackage) {
        Object code = AppUtils.getBuildConfigField(platformBuildConfigPackage, "SHAKE_SDK_VERSION_CODE");
        return (String) code;
    }

    /*
     * Used for automatically defining version name which can be report SDK version or React/Flutter
     * version.
     */
    public static String getVersionName() {
        String releaseFlutter = readVersionName("com.syvinor.flutter");
        String releaseReact = readVersionName("com.syvinor.react");

        if (releaseFlutter != null) return releaseFlutter;
        if (releaseReact != null) return releaseReact;

        return "10.0.5";
    }

    public static String readVersionName(String platformBuildConfigPackage) {
        Object name = AppUtils.getBuildConfigField(platformBuildConfigPackage, "SHAKE_SDK_VERSION_NAME");
        return (String) name;
    }

}
