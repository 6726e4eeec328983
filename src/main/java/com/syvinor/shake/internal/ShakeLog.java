/*
 * Thin wrappers over android.util.Log that tag every message with the simple name of the Shake
 * class, so all SDK output filters under one tag. Each method returns the int result of the Log
 * call unchanged.
 */
package com.syvinor.shake.internal;

import android.util.Log;

import com.syvinor.shake.Shake;

public class ShakeLog {
    public static int debug(String message) {
        return Log.d(Shake.class.getSimpleName(), message);
    }

    public static int debug(String message, Throwable throwable) {
        return Log.d(Shake.class.getSimpleName(), message, throwable);
    }

    public static int error(String message) {
        return Log.e(Shake.class.getSimpleName(), message);
    }

    public static int error(String message, Throwable throwable) {
        return Log.e(Shake.class.getSimpleName(), message, throwable);
    }

    public static int info(String message) {
        return Log.i(Shake.class.getSimpleName(), message);
    }

    public static int warn(String message) {
        return Log.w(Shake.class.getSimpleName(), message);
    }
}
