/*
 * Saves the edited screenshot to a file and restores it from saved instance state. It also keeps
 * the chosen color index in preferences under the key selected_color_index.
 */
package com.syvinor.shake.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import java.io.FileNotFoundException;

/**
 * Presenter for the screenshot screen. Loads and saves screenshot data and passes it to the view.
 */
public class ScreenshotPresenter extends BasePresenter<ScreenshotView> implements PresenterContract {

    public Context context;

    public ScreenshotPresenter(Context context) {
        this.context = context;
    }

    public String saveBitmap(Bitmap bitmap) {
        try {
            // Writes through the application from AppConfig, not the stored context. Returns what
            // FileUtils.saveScreenshot returns, or null on FileNotFoundException.
            return FileUtils.saveScreenshot(bitmap, AppConfig.getApplication());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void saveColorIndex(int index) {
        ShakePreferences.saveInt(context, "selected_color_index", index);
    }

    public void loadScreenshot(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Runs only on recreation. The path comes from the saved state with null as the
            // default, and the decoded bitmap is dropped if no view is attached.
            Bitmap screenshot = FileUtils.decodeBitmap(savedInstanceState.getString("KEY_SCREENSHOT_FILE_PATH", null));

            if (view != null) {
                view.setScreenshot(screenshot);
            }
        }
    }

    public void restoreColor() {
        int index = ShakePreferences.loadInt(context, "selected_color_index");
        // Any negative stored value falls back to index 0. A view must be attached, since view is
        // used here without a null check.
        if (index > -1) {
            view.setSelectedColor(index);
        } else {
            view.setSelectedColor(0);
        }
    }

}
