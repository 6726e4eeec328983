package com.syvinor.shake.internal;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;

/** Takes a screenshot of the running activity. */
public class ScreenshotCapture {

    /**
     * Wrapping the activity in ActivityHolder reuses its alive check, so a finishing or destroyed
     * activity is rejected before rendering.
     */
    public static Bitmap captureViews(Activity activity, View... viewsToHide) {
        ActivityHolder activityHolder = new ActivityHolder();
        activityHolder.setActivity(activity);

        Activity currentActivity = activityHolder.getActivity();
        if (currentActivity == null) {
            // Thrown rather than returning null, so callers must catch ShakeException.
            throw new ShakeException("Activity not running");
        }

        // The renderer returns null when the view has no size; that is turned into an exception.
        Bitmap bitmap = ScreenshotCapture2.captureActivity(currentActivity, viewsToHide);
        if (bitmap == null) {
            throw new ShakeException("Either height or width is <= 0");
        }

        return bitmap;
    }

}
