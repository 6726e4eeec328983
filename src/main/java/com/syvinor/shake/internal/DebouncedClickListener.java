/*
 * Passes a click on to onDebouncedClick only when more than debounceInterval milliseconds have
 * passed since the previous click, whether or not that click was handled.
 */
package com.syvinor.shake.internal;

import android.os.SystemClock;
import android.view.View;

public abstract class DebouncedClickListener implements View.OnClickListener {

    /**
     * Minimum time between handled clicks in milliseconds.
     */
    public long debounceInterval;
    /**
     * Starts at 0, so the first click is handled unless the device has been up for no more than
     * debounceInterval ms.
     */
    public long lastClickTime = 0;

    /**
     * @param debounceInterval Click rate interval in milliseconds
     */
    public DebouncedClickListener(long debounceInterval) {
        this.debounceInterval = debounceInterval;
    }

    public abstract void onDebouncedClick(View v);

    @Override
    public void onClick(View v) {
        long previousClickTime = lastClickTime;
        long currentClickTime = SystemClock.uptimeMillis();
        // Updated on suppressed clicks too. With a 500 ms interval and clicks at 1000, 1400 and
        // 1800 ms, only the first is handled, because each gap is measured from the click just
        // before it.
        lastClickTime = SystemClock.uptimeMillis();
        long elapsedTime = Math.abs(currentClickTime - previousClickTime);

        if (elapsedTime <= debounceInterval) {
            return;
        }

        onDebouncedClick(v);
    }
}
