/*
 * Static helpers that read a public static field from an app's BuildConfig class by reflection,
 * open a URL with an ACTION_VIEW intent, and tell whether an activity is ShakeActivity.
 */
package com.syvinor.shake.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.syvinor.shake.presentation.ShakeActivity;

import java.lang.reflect.Field;

public class AppUtils {

    /**
     * Returns null when the class or field is missing or not accessible. getField only finds
     * public fields, and get(null) reads a static value. Example: ("com.example.app",
     * "VERSION_NAME") loads com.example.app.BuildConfig.
     */
    public static Object getBuildConfigField(String packageName, String fieldName) {
        try {
            Class<?> cls = Class.forName(packageName + ".BuildConfig");
            Field field = cls.getField(fieldName);
            return field.get(null);
        } catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException e) {
            return null;
        }
    }

    public static void openUrl(Context context, String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        context.startActivity(intent);
    }

    public static boolean isNotShakeActivity(Activity activity) {
        // Compares the activity's local class name with the fully qualified name of ShakeActivity.
        return !activity.getLocalClassName().equals(ShakeActivity.class.getName());
    }

}
