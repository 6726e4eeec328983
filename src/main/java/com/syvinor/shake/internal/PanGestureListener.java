/*
 * Turns scroll callbacks into calls to the abstract onPan.
 */
package com.syvinor.shake.internal;

import android.view.GestureDetector;
import android.view.MotionEvent;

public abstract class PanGestureListener extends GestureDetector.SimpleOnGestureListener {

    public abstract void onPan();

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Runs on every scroll step, so one drag may call onPan many times.
        onPan();
        return true;
    }

}
