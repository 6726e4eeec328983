/*
 * Keeps a weak reference to an activity and hands it out only while the activity is neither
 * finishing nor, on API 17 and later, destroyed; a cleared or dead reference yields null.
 */
package com.syvinor.shake.internal;

import android.app.Activity;
import android.os.Build;

import java.lang.ref.WeakReference;

public class ActivityHolder {

    /**
     * Null until setActivity runs, so getActivity returns null before the first set.
     */
    public WeakReference<Activity> activityRef = null;

    public Activity getActivity() {
        if (activityRef == null) {
            return null;
        }

        Activity activity = activityRef.get();

        if (!isActivityAlive(activity)) {
            return null;
        }

        return activity;
    }

    public final boolean isActivityAlive(Activity activity) {
        if (activity == null) {
            return false;
        }

        // isDestroyed exists only from API 17 (JELLY_BEAN_MR1), so older devices can only check
        // finishing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return !activity.isFinishing() && !activity.isDestroyed();
        } else {
            return !activity.isFinishing();
        }
    }

    public void setActivity(Activity activity) {
        activityRef = new WeakReference<>(activity);
    }
}
