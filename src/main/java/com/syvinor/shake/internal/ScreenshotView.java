package com.syvinor.shake.internal;

import android.graphics.Bitmap;

/**
 * View for editing a screenshot.
 */
public interface ScreenshotView extends PresenterView {

    /**
     * Shows the screenshot to edit; a null bitmap is passed through as is.
     */
    void setScreenshot(Bitmap bitmap);

    void setSelectedColor(int index);

}
