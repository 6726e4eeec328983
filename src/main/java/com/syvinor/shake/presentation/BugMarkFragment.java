/*
 * Screenshot markup screen of the report flow. It polls the dialog service until a captured
 * screenshot exists, then has `ScreenshotPresenter` load it. The user can draw on it with
 * `InkView`, blur it through `BlurImageView`, and pick ink colours from a palette. "Next" renders
 * the marked-up container to a bitmap, saves it through the presenter and passes the file path
 * with the report to the host's wrap-up step. The host activity supplies navigation
 * (`BugMarkHost`) and the black box, report and screenshot-deleted flag (`ReportSession`). The
 * tool bar and palette take turns on screen through fade animations.
 */
package com.syvinor.shake.presentation;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.syvinor.shake.R;
import com.syvinor.shake.internal.AppConfig;
import com.syvinor.shake.internal.BugMarkHost;
import com.syvinor.shake.internal.DensityUtils;
import com.syvinor.shake.internal.KeyboardUtils;
import com.syvinor.shake.internal.ReportLifecycleListener;
import com.syvinor.shake.internal.ReportSession;
import com.syvinor.shake.internal.ReportingDisabledDialog;
import com.syvinor.shake.internal.ScreenshotPresenter;
import com.syvinor.shake.internal.ScreenshotView;
import com.syvinor.shake.internal.ServiceLocator;
import com.syvinor.shake.internal.data.BlackBox;
import com.syvinor.shake.internal.data.ShakeReport;
import com.syvinor.shake.internal.view.BlurImageView;
import com.syvinor.shake.internal.view.InkView;
import com.syvinor.shake.internal.view.PaletteView;
import com.syvinor.shake.internal.view.ShakeTextView;

import java.util.Arrays;
import java.util.List;

public class BugMarkFragment extends Fragment implements ScreenshotView, ReportLifecycleListener {

    public View screenshotContainer;
    public PaletteView paletteView;
    public BlurImageView screenshotImage;
    public ShakeTextView drawButton;
    public ShakeTextView blurButton;
    public ShakeTextView clearButton;
    public ShakeTextView paletteButton;
    public View buttonsBar;
    public ImageView closeButton;
    public ShakeTextView nextButton;
    public InkView inkView;
    public List<ShakeTextView> toolButtons;
    public Animator showAnimator;
    public Animator hideAnimator;
    public ProgressDialog progressDialog;
    public ScreenshotPresenter presenter;
    public BugMarkHost hostListener;
    public ReportSession reportHost;
    /**
     * Last display rotation seen (a `Surface` rotation constant, not degrees), compared in the
     * orientation listener so the refresh fires only when it changes.
     */
    public int lastRotation;
    public OrientationEventListener orientationListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both host interfaces are optional casts, so these fields stay null when the activity
        // does not implement them.
        if (getActivity() instanceof BugMarkHost) {
            hostListener = (BugMarkHost) getActivity();
        }

        if (getActivity() instanceof ReportSession) {
            reportHost = (ReportSession) getActivity();
        }

        Bundle args = getArguments();
        // Only shows a dialog; the rest of the setup still runs.
        if (args != null && args.getBoolean("KEY_REPORTING_DISABLED")) {
            showReportingDisabled();
        }

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.shake_sdk_progress_loading));

        orientationListener = new OrientationEventListener(getActivity()) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (getActivity() == null) {
                    return;
                }
                WindowManager windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
                if (windowManager == null) {
                    return;
                }
                // The sensor angle passed in is ignored; only the display rotation is compared, so
                // the refresh fires once per turn (e.g. 0 to 1), not on every sensor tick.
                int rotation = windowManager.getDefaultDisplay().getRotation();
                if (lastRotation != rotation) {
                    lastRotation = rotation;
                    // The ink view refresh is posted 100 ms later rather than run straight away.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            inkView.refresh();
                        }
                    }, 100);
                }
            }
        };

        // Sensors may be unavailable; then rotation changes are not tracked at all. The listener is
        // disabled again at destroy.
        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        }

        // The presenter exists before the views do, so its callbacks into this view rely on
        // `onViewCreated` having already bound the widgets.
        presenter = new ScreenshotPresenter(getActivity());
        presenter.setView(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bug_mark_fragment, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both are released here so neither the sensor listener nor the presenter calls back into
        // a destroyed fragment.
        orientationListener.disable();
        presenter.detach();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        closeButton = view.findViewById(R.id.close_button);
        screenshotContainer = view.findViewById(R.id.screenshot_container);
        nextButton = view.findViewById(R.id.next_button);
        screenshotImage = view.findViewById(R.id.screenshotImage);
        inkView = view.findViewById(R.id.ink_view);
        clearButton = view.findViewById(R.id.clear);
        drawButton = view.findViewById(R.id.draw);
        blurButton = view.findViewById(R.id.blur);
        paletteButton = view.findViewById(R.id.palette);

        buttonsBar = view.findViewById(R.id.buttons_bar);

        // The index reported by the palette is a position in this array; the presenter saves it
        // and later restores it through `setSelectedColor`.
        int[] paletteColors = getActivity().getResources().getIntArray(R.array.palette);

        paletteView = view.findViewById(R.id.paletteView);
        paletteView.setPaletteListener(new PaletteView.PaletteListener() {
            @Override
            public void onColorSelected(int index, int color) {
                // The colour must be set before `performClick`, because the draw button's
                // highlight is read from `inkView.getColor()`; the click also switches back to
                // drawing mode.
                inkView.setColor(color);
                drawButton.performClick();
                presenter.saveColorIndex(index);
            }

            @Override
            public void onVisibilityChanged(boolean visible) {
                // Hiding the palette is what brings the tool bar back.
                if (!visible) {
                    displayButtonsBar();
                }
            }
        });

        paletteView.setPaletteColors(paletteColors);

        float inkViewMinStrokeWidthDp = 1.5f;
        float inkViewMaxStrokeWidthDp = 6.0f;
        inkView.setMinStrokeWidth(inkViewMinStrokeWidthDp);
        inkView.setMaxStrokeWidth(inkViewMaxStrokeWidthDp);
        inkView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touching the ink view brings a deleted screenshot back; returning false lets the
                // ink view still handle the touch for drawing.
                reportHost.setScreenshotDeleted(false);
                if (paletteView.getVisibility() == View.VISIBLE) {
                    paletteView.playHideAnimation();
                }
                return false;
            }
        });

        // Only draw and blur are mutually exclusive tools; clear is not in this list, so it is
        // never highlighted.
        toolButtons = Arrays.asList(drawButton, blurButton);

        // The clear button is given its dimmed colours once here and keeps them.
        dimTool(clearButton, R.color.coolGrey, R.color.inactiveGrey);
        highlightSelectedTool(drawButton);
        setupClickListeners();
        // Capture polling starts before the colour is restored, so the screenshot may arrive after
        // the palette state has been applied.
        startCapture();
        presenter.restoreColor();

        // The animators target `buttonsBar`, so they must be built after it has been looked up.
        showAnimator = createFadeInAnimator();
        hideAnimator = createFadeOutAnimator();
    }

    @Override
    public void setScreenshot(final Bitmap bitmap) {
        screenshotImage.setImageBitmap(bitmap);
        screenshotImage.post(new Runnable() {
            @Override
            public void run() {
                // Deferred with `post` so that strokes and blur left from an earlier image are
                // cleared after the new bitmap is in place.
                resetEdits();
            }
        });
    }

    @Override
    public void setSelectedColor(int index) {
        paletteView.setSelectedIndex(index);
    }

    @Override
    public void refresh() {
        inkView.refresh();
    }

    // Retries until the capture is ready, giving up on the third attempt
    public final void checkScreenshotCapture(long delay, final int attempt) {
        // Trace: `startCapture` runs attempt 0. Each not-ready check schedules the next attempt
        // 300 ms later. Attempt 3 always fails, even when the screenshot is ready by then, so only
        // attempts 0 to 2 can lead to a load.
        screenshotContainer.postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean capturingReady = ServiceLocator.getDialogService().hasScreenshot();
                // The delay doubles as the readiness flag: 0 means a screenshot is available.
                long capturingDelay = capturingReady ? 0 : 300;

                if (attempt == 3) {
                    Toast.makeText(getActivity(), R.string.shake_sdk_screenshot_capture_failed, Toast.LENGTH_LONG).show();
                    // On failure the user is told and the host navigates back.
                    hostListener.goBack();
                } else if (capturingDelay != 0) {
                    checkScreenshotCapture(capturingDelay, attempt + 1);
                } else {
                    presenter.loadScreenshot(getArguments());
                }
            }
        }, delay);
    }

    public final void setupClickListeners() {
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (hostListener != null) {
                    hostListener.goBack();
                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ReportSession reportHost = (ReportSession) getActivity();
                BlackBox blackBox = reportHost.getBlackBox();
                ShakeReport report = reportHost.getReport();

                boolean enableBlackBox = AppConfig.getGlobalReportConfiguration().isEnableBlackBox();
                // The black box is required only when the global configuration enables it; the
                // report is always required.
                boolean waitingForBlackBox = enableBlackBox && blackBox == null;
                boolean waitingForReport = report == null;

                if (waitingForBlackBox || waitingForReport) {
                    Toast.makeText(getActivity(), R.string.bug_mark_wait_for_blackbox, Toast.LENGTH_SHORT).show();
                    return;
                }

                // The whole container (screenshot, blur and ink layered together) is rendered at
                // its own size. For example, 1080×1920 at 4 bytes per pixel is about 8.3 MB.
                Bitmap bitmap = Bitmap.createBitmap(screenshotContainer.getWidth(), screenshotContainer.getHeight(),
                        Bitmap.Config.ARGB_8888);
                Canvas bitmapCanvas = new Canvas(bitmap);
                screenshotContainer.draw(bitmapCanvas);
                String filePath = presenter.saveBitmap(bitmap);
                // A null path from `saveBitmap` means the save failed; the click then does nothing
                // further.
                if (hostListener != null && filePath != null) {
                    // The black box is attached to the report only at this point, just before
                    // hand-off.
                    report.setBlackBox(blackBox);
                    hostListener.showWrapUp(filePath, report);
                }
            }
        });

        drawButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Drawing and blurring are switched through the ink view's drawing flag, so only
                // one of them is active at a time.
                inkView.setDrawingEnabled(true);
                highlightSelectedTool(drawButton);
            }
        });

        blurButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inkView.setDrawingEnabled(false);
                highlightSelectedTool(blurButton);
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Besides wiping strokes and blur, clearing also marks the screenshot as not
                // deleted.
                resetEdits();
                reportHost.setScreenshotDeleted(false);
            }
        });

        paletteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disable button until the toolbar fade-out has finished
                paletteButton.setEnabled(false);
                runFadeOut();
            }
        });
    }

    public final void highlightSelectedTool(ShakeTextView selectedTool) {
        for (ShakeTextView tool : toolButtons) {
            if (tool == selectedTool) {
                // The active tool takes the current ink colour for both its text and icon tint;
                // `==` compares by identity.
                int color = inkView.getColor();
                setToolColors(tool, color, color);
            } else {
                // Inactive tools use the two grey colour resources.
                dimTool(tool, R.color.coolGrey, R.color.inactiveGrey);
            }
        }
    }

    public final void dimTool(ShakeTextView tool, int textColorRes, int tintColorRes) {
        setToolColors(tool, DensityUtils.getColor(getActivity(), textColorRes),
                DensityUtils.getColor(getActivity(), tintColorRes));
    }

    public final void setToolColors(ShakeTextView tool, int textColor, int tintColor) {
        tool.setTextColor(textColor);
        // All four compound drawables (start, top, end, bottom) are tinted, and null slots are
        // skipped. `SRC_IN` keeps each icon's alpha shape and replaces its colour.
        for (Drawable drawable : tool.getCompoundDrawables()) {
            if (drawable != null) {
                drawable.setColorFilter(new PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_IN));
            }
        }
    }

    public final void resetEdits() {
        inkView.clearStrokes();
        screenshotImage.clearBlur();
    }

    public final Animator createFadeInAnimator() {
        Animator animator = AnimatorInflater.loadAnimator(getActivity(), R.animator.fade_in);
        animator.setDuration(100);
        animator.setTarget(buttonsBar);
        return animator;
    }

    public final Animator createFadeOutAnimator() {
        Animator animator = AnimatorInflater.loadAnimator(getActivity(), R.animator.fade_out);
        animator.setDuration(100);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                // At the end of the fade-out the bar leaves the layout, the palette slides in and
                // the palette button is re-enabled, pairing with its disabling on click.
                buttonsBar.setVisibility(View.GONE);
                paletteView.playShowAnimation();
                paletteButton.setEnabled(true);
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // Made visible at the start so the fade-out itself can be seen.
                buttonsBar.setVisibility(View.VISIBLE);
            }
        });
        animator.setTarget(buttonsBar);
        return animator;
    }

    public final void startCapture() {
        boolean capturingReady = ServiceLocator.getDialogService().hasScreenshot();
        // The first check runs at once if a screenshot is already available, otherwise after 300
        // ms.
        long delay = capturingReady ? 0 : 300;

        checkScreenshotCapture(delay, 0);
    }

    public final void runFadeIn() {
        // The `isRunning` guard keeps repeated triggers from restarting an animation midway.
        if (!showAnimator.isRunning()) {
            showAnimator.start();
        }
    }

    public final void runFadeOut() {
        if (!hideAnimator.isRunning()) {
            hideAnimator.start();
        }
    }

    public final void showReportingDisabled() {
        new ReportingDisabledDialog(getActivity()).show();
    }

    public final void displayButtonsBar() {
        // The bar was set to `GONE` by the fade-out, so it must be visible again before fading in.
        buttonsBar.setVisibility(View.VISIBLE);
        runFadeIn();
    }

    @Override
    public void onOpen() {
        KeyboardUtils.hideKeyboard(getActivity());
        // The keyboard is hidden first; the ink view refresh follows 100 ms later.
        screenshotContainer.postDelayed(new Runnable() {
            @Override
            public void run() {
                inkView.refresh();
            }
        }, 100);
    }

    @Override
    public void onClose() {
        KeyboardUtils.hideKeyboard(getActivity());
    }
}
