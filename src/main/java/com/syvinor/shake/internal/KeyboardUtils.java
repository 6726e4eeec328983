/*
 * Hides or shows the soft keyboard for whichever view currently has focus in the given activity.
 * Both methods do nothing when the input method service is unavailable or no view has focus.
 */
package com.syvinor.shake.internal;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Used to hide and show a keyboard.
 */
public class KeyboardUtils {

    /**
     * The window token of the focused view names the window whose keyboard is hidden. Clearing
     * focus afterwards means a later showKeyboard on this activity finds no focused view and does
     * nothing.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (null != imm) {
            View currentFocusedView = activity.getCurrentFocus();
            if (currentFocusedView != null) {
                imm.hideSoftInputFromWindow(currentFocusedView.getWindowToken(), 0);
                currentFocusedView.clearFocus();
            }
        }
    }

    /**
     * Passes flags 0, so the keyboard is shown only as an ordinary request.
     */
    public static void showKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (null != imm) {
            View currentFocusedView = activity.getCurrentFocus();
            if (currentFocusedView != null) {
                imm.showSoftInput(currentFocusedView, 0);
            }
        }
    }
}
