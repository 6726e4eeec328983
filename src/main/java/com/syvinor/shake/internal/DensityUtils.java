package com.syvinor.shake.internal;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;

public class DensityUtils {

    public static float dpToPx(Context context, float dp) {
        // For example, at density 2.0, 24 dp gives 48 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static int getColor(Context context, int colorRes) {
        return context.getResources().getColor(colorRes);
    }

    /**
     * Returns the entry name of the view's id, or null when the view has no id or the id is not a
     * resource.
     */
    public static String getViewIdName(View view) {
        // -1 (NO_ID) is checked first so it is never looked up.
        if (view.getId() == View.NO_ID) {
            return null;
        }

        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

}
