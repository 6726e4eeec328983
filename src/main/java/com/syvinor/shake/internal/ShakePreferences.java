/*
 * Static helpers that store and read single values in the private "ShakeSharedPreferences" file,
 * opening it on each call. Saves use apply, so the in-memory value changes at once and the disk
 * write happens in the background.
 */
package com.syvinor.shake.internal;

import android.content.Context;
import android.content.SharedPreferences;

public class ShakePreferences {

    public static void saveInt(Context context, String key, int value) {
        SharedPreferences preferences = context.getSharedPreferences(
                "ShakeSharedPreferences", Context.MODE_PRIVATE);
        preferences.edit().putInt(key, value).apply();
    }

    public static void saveLong(Context context, String key, long value) {
        SharedPreferences preferences = context.getSharedPreferences(
                "ShakeSharedPreferences", Context.MODE_PRIVATE);
        preferences.edit().putLong(key, value).apply();
    }

    public static void saveString(Context context, String key, String value) {
        SharedPreferences preferences = context.getSharedPreferences(
                "ShakeSharedPreferences", Context.MODE_PRIVATE);
        preferences.edit().putString(key, value).apply();
    }

    public static void saveBoolean(Context context, String key, boolean value) {
        SharedPreferences preferences = context.getSharedPreferences(
                "ShakeSharedPreferences", Context.MODE_PRIVATE);
        preferences.edit().putBoolean(key, value).apply();
    }

    public static boolean loadBoolean(Context context, String key) {
        SharedPreferences preferences = context.getSharedPreferences(
                "ShakeSharedPreferences", Context.MODE_PRIVATE);
        // A missing key reads as false, so a stored false and an absent key look the same.
        return preferences.getBoolean(key, false);
    }

    public static int loadInt(Context context, String key) {
        SharedPreferences preferences = context.getSharedPreferences(
                "ShakeSharedPreferences", Context.MODE_PRIVATE);
        // A missing key gives -1, so a stored -1 can't be told apart from no value.
        return preferences.getInt(key, -1);
    }

    public static long loadLong(Context context, String key) {
        SharedPreferences preferences = context.getSharedPreferences(
                "ShakeSharedPreferences", Context.MODE_PRIVATE);
        // A missing key gives -1L, the same as loadInt.
        return preferences.getLong(key, -1L);
    }

    public static String loadString(Context context, String key) {
        SharedPreferences preferences = context.getSharedPreferences(
                "ShakeSharedPreferences", Context.MODE_PRIVATE);
        // A missing key gives an empty string.
        return preferences.getString(key, "");
    }

}
