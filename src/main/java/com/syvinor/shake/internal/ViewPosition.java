/*
 * Pairs a view with its window layout params and records the view's on-screen position once, at
 * construction; later moves are not reflected in x and y.
 */
package com.syvinor.shake.internal;

import android.view.View;
import android.view.WindowManager;

public class ViewPosition {

    public final View view;
    public final WindowManager.LayoutParams layoutParams;
    public int x;
    public int y;

    /**
     * @param view          View to observe position
     * @param layoutParams Layout params of the view
     */
    public ViewPosition(View view, WindowManager.LayoutParams layoutParams) {
        this.view = view;
        this.layoutParams = layoutParams;

        int[] xy = new int[2];
        // getLocationOnScreen fills xy with the view's top-left corner in screen pixels.
        view.getLocationOnScreen(xy);
        x = xy[0];
        y = xy[1];
    }

    public WindowManager.LayoutParams getLayoutParams() {
        return layoutParams;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public View getView() {
        return view;
    }
}
