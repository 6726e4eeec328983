/*
 * Shows a draggable floating button as an application window on top of an Activity and reports
 * taps and final drop positions to a listener. show measures the screen, builds the window layout
 * params, adds the view, restores a saved position and records the button's size once it has been
 * laid out. The touch listener separates a quick press, which triggers onTap, from a held press,
 * which moves the window through updatePosition and enlarges it. layoutParams and windowManager
 * are shared by touch handling, updatePosition and setEnlarged, so show must run before any of
 * them.
 */
package com.syvinor.shake.internal;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.syvinor.shake.R;

public class ReportBubbleView {

    public interface ReportBubbleListener {
        void onTap();

        void onPositionChanged(int x, int y);
    }

    public View reportButton;

    public WindowManager.LayoutParams layoutParams;
    public WindowManager windowManager;

    /**
     * Both values stay 0 until the runnable posted in show runs after layout.
     */
    public int bubbleWidth;
    public int bubbleHeight;
    /**
     * Offsets between the window origin and the finger, captured at press so the bubble keeps the
     * same grab point while dragging.
     */
    public float touchOffsetX;
    public float touchOffsetY;

    public int screenWidth;
    public int screenHeight;

    public ReportBubbleListener listener;
    /**
     * Tracks the current size state so setEnlarged can skip redundant layout updates.
     */
    public boolean enlarged;

    public ReportBubbleView(Context context) {

        reportButton = LayoutInflater.from(context).inflate(R.layout.view_report_button, null);

        reportButton.setOnTouchListener(new View.OnTouchListener() {
            // -1 means no press is in progress; it is reset on every release.
            public long downTime = -1;

            public final boolean isTap() {
                // Presses under 200 ms count as taps and those over 200 ms as holds. A press of
                // exactly 200 ms is neither, so on release it takes the position-changed branch.
                return downTime != -1 && System.currentTimeMillis() - downTime < 200;
            }

            public final boolean isHold() {
                return downTime != -1 && System.currentTimeMillis() - downTime > 200;
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        v.setPressed(true);
                        downTime = System.currentTimeMillis();
                        // With the window at x=500 and the finger at raw 520, the offset is -20. A
                        // later move to raw 600 then places the window at 580.
                        touchOffsetX = layoutParams.x - event.getRawX();
                        touchOffsetY = layoutParams.y - event.getRawY();

                        return true;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        // Moves during the first 200 ms are ignored, so a quick tap does not shift
                        // the bubble.
                        if (isHold()) {
                            int x = (int) (event.getRawX() + touchOffsetX);
                            int y = (int) (event.getRawY() + touchOffsetY);

                            updatePosition(x, y);
                            setEnlarged(true);
                        }

                        return true;
                    }
                    case MotionEvent.ACTION_UP: {
                        // A quick release fires onTap. Anything longer reports the current window
                        // position, which the caller can persist.
                        if (isTap()) {
                            if (listener != null) {
                                listener.onTap();
                            }
                        } else {
                            if (listener != null) {
                                listener.onPositionChanged(layoutParams.x, layoutParams.y);
                            }
                        }
                        setEnlarged(false);
                        v.setPressed(false);
                        downTime = -1;
                        return true;
                    }
                }
                // Other actions are not consumed.
                return false;
            }
        });
    }

    public final WindowManager.LayoutParams createLayoutParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        params.gravity = Gravity.START | Gravity.TOP;

        int posX;
        int posY = 0;

        // On the first show the bubble starts at the right screen edge and top (x=screenWidth,
        // y=0). Later shows reuse the previous window position.
        if (layoutParams == null) {
            posX = screenWidth;
        } else {
            posX = layoutParams.x;
            posY = layoutParams.y;
        }

        params.x = posX;
        params.y = posY;

        return params;
    }

    public final int getScreenWidth(Context context) {
        return getDisplayMetrics(context).widthPixels;
    }

    public final int getScreenHeight(Context context) {
        return getDisplayMetrics(context).heightPixels;
    }

    public final DisplayMetrics getDisplayMetrics(Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        // Without a window service the metrics stay at their defaults, so the width and height
        // read as 0.
        if (windowManager != null) {
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        }

        return displayMetrics;
    }

    public final void updatePosition(int x, int y) {
        // A requested position past the right or bottom edge puts the bubble against that edge.
        if (x > screenWidth) {
            layoutParams.x = screenWidth - bubbleWidth;
        } else {
            layoutParams.x = x;
        }

        if (y > screenHeight) {
            layoutParams.y = screenHeight - bubbleHeight;
        } else {
            layoutParams.y = y;
        }

        windowManager.updateViewLayout(reportButton, layoutParams);
    }

    public void show(Activity activity) {
        screenWidth = getScreenWidth(activity);
        screenHeight = getScreenHeight(activity);

        // The layout params must exist before addView, and they are also read by
        // createLayoutParams on later shows.
        layoutParams = createLayoutParams();

        windowManager = activity.getWindowManager();

        reportButton.setVisibility(View.VISIBLE);
        windowManager.addView(reportButton, layoutParams);

        int x = ShakePreferences.loadInt(activity, "bubble_x");
        int y = ShakePreferences.loadInt(activity, "bubble_y");

        // A stored -1 in either coordinate skips the restore and leaves the default position.
        if (x != -1 && y != -1) {
            updatePosition(x, y);
        }

        // The size is read in a posted runnable because it is only known after the view's first
        // layout pass.
        reportButton.post(new Runnable() {
            @Override
            public void run() {
                bubbleHeight = reportButton.getHeight();
                bubbleWidth = reportButton.getWidth();
            }
        });
    }

    public void setListener(ReportBubbleListener listener) {
        this.listener = listener;
    }

    public void hide() {
        // GONE only hides the view; the window stays attached until detach removes it.
        reportButton.setVisibility(View.GONE);
    }

    public void detach(Activity activity) {
        windowManager = activity.getWindowManager();

        try {
            windowManager.removeView(reportButton);
        } catch (IllegalArgumentException e) {
            ShakeLog.error("Cannot detach report bubble", e);
        }
    }

    public final void setEnlarged(boolean enlarge) {
        if (this.enlarged == enlarge) {
            return;
        }

        // Growth is 3 percent, truncated: a 100-pixel bubble becomes 103. Turning it off restores
        // the measured size exactly.
        layoutParams.width = enlarge ? (int) (bubbleWidth * 1.03) : bubbleWidth;
        layoutParams.height = enlarge ? (int) (bubbleHeight * 1.03) : bubbleHeight;

        // setElevation exists only from API 21, so older devices change size but not shadow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int elevation = enlarge ? 7 : 4;
            reportButton.setElevation(DensityUtils.dpToPx(
                    reportButton.getContext(), elevation));
        }

        windowManager.updateViewLayout(reportButton, layoutParams);
        this.enlarged = enlarge;
    }
}
