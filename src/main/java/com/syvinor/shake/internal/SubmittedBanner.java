/*
 * Shows a full-width "submitted" bar as an application window over an Activity, then fades it out
 * and removes it. The constructor inflates the bar and records the screen height. show adds the
 * window and starts the timed hide. After 2000 ms the bar drops its elevation and fades out over
 * 300 ms; when the fade ends, removeBanner waits another 100 ms and detaches the view. The whole
 * sequence takes about 2.4 s. The Activity is held only weakly, so a destroyed Activity is not
 * kept alive by the pending removal.
 */
package com.syvinor.shake.internal;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.syvinor.shake.R;

import java.lang.ref.WeakReference;

public class SubmittedBanner {

    public View bannerView;

    public int screenHeight;
    public WindowManager windowManager;
    public WindowManager.LayoutParams layoutParams;

    public WeakReference<Activity> activityRef;

    public SubmittedBanner(Context context) {
        this.screenHeight = getScreenHeight(context);

        bannerView = LayoutInflater.from(context).inflate(R.layout.bug_submitted_successfully_bar, null);
    }

    public final int getScreenHeight(Context context) {
        return getDisplayMetrics(context).heightPixels;
    }

    public final DisplayMetrics getDisplayMetrics(Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        if (windowManager != null) {
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        }

        return displayMetrics;
    }

    public final WindowManager.LayoutParams createLayoutParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                (int) DensityUtils.dpToPx(bannerView.getContext(), 51),
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        params.gravity = Gravity.START | Gravity.TOP;

        params.x = 0;
        // The window starts at y equal to the screen height plus the bar's 51 dp height.
        params.y = (int) (screenHeight + DensityUtils.dpToPx(bannerView.getContext(), 51));

        return params;
    }

    public final void scheduleHide() {
        bannerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Elevation is cleared before fading so the shadow does not remain as the bar
                // becomes transparent; setElevation needs API 21.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    bannerView.setElevation(0);
                }

                bannerView.animate()
                        .alpha(0f)
                        .setDuration(300)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                removeBanner();
                            }
                        }).start();
            }
        }, 2000);
    }

    public final void removeBanner() {
        bannerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                Activity activity = activityRef.get();

                // If the Activity has already been collected, the removal is skipped.
                if (activity != null) {
                    windowManager = activity.getWindowManager();
                    windowManager.removeView(bannerView);
                }
            }
        }, 100);
    }

    public void show(Activity activity) {
        // The weak reference is set before scheduleHide, because removeBanner reads it later.
        activityRef = new WeakReference<>(activity);

        layoutParams = createLayoutParams();

        windowManager = activity.getWindowManager();

        windowManager.addView(bannerView, layoutParams);

        scheduleHide();
    }

    public void hide() {
        // Only makes the bar invisible; the window stays attached until removeBanner runs.
        bannerView.setVisibility(View.INVISIBLE);
    }

}
