package com.syvinor.flutter;

/** A Flutter wrapper's build config, as AppInfo reads it; null (plain Android) unless a test sets it. */
public class BuildConfig {
    public static String SHAKE_SDK_PLATFORM = null;
}
