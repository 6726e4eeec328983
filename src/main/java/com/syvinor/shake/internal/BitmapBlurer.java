/*
 * Blurs a bitmap and returns the result; RenderScriptBlurer implements it.
 */
package com.syvinor.shake.internal;

import android.graphics.Bitmap;

public interface BitmapBlurer {

    Bitmap blur(Bitmap bitmap);

}
