/*
 * Blurs a bitmap with the RenderScript blur intrinsic, writing into a new ARGB_8888 bitmap of the
 * same size and leaving the input untouched. Each call creates and destroys its own RenderScript
 * context. Any exception returns the input bitmap unchanged.
 */
package com.syvinor.shake.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

public class RenderScriptBlurer implements BitmapBlurer {

    public Context context;

    public RenderScriptBlurer(Context context) {
        this.context = context;
    }

    @Override
    public Bitmap blur(Bitmap bitmap) {
        try {
            RenderScript renderScript = RenderScript.create(context);
            Allocation inAllocation = Allocation.createFromBitmap(renderScript, bitmap);
            // U8_4 is four 8-bit channels per pixel, the layout of an ARGB_8888 bitmap.
            ScriptIntrinsicBlur scriptIntrinsicBlur = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
            // 21 is under the blur intrinsic's largest radius of 25; a value over 25 would throw
            // and fall back to the unblurred bitmap.
            scriptIntrinsicBlur.setRadius(21.0f);
            scriptIntrinsicBlur.setInput(inAllocation);

            Bitmap outBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Allocation outAllocation = Allocation.createFromBitmap(renderScript, outBitmap);
            // Runs the blur over every pixel of the output allocation; copyTo then moves the
            // result back into outBitmap.
            scriptIntrinsicBlur.forEach(outAllocation);

            outAllocation.copyTo(outBitmap);
            // Releases the native resources made for this call.
            renderScript.destroy();
            inAllocation.destroy();
            outAllocation.destroy();
            scriptIntrinsicBlur.destroy();

            return outBitmap;
        } catch (Exception e) {
            return bitmap;
        }
    }

}
