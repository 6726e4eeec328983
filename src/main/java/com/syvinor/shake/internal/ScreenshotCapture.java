/*
 * Renders the current activity and its other window layers into one ARGB_8888 bitmap the size of
 * the activity's decor view. For each window it optionally dims the bitmap, draws the window's
 * view tree at its screen offset with the given views made invisible, then walks the tree to paint
 * TextureView, GLSurfaceView and SurfaceView content on top, since View.draw does not capture
 * those surfaces. GL pixels are read on the render thread and SurfaceView pixels through
 * PixelCopy, and each read blocks the caller on a latch. The hidden views are restored to their
 * earlier visibility afterwards.
 */
package com.syvinor.shake.internal;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

/** Takes a screenshot of the running activity. */
public class ScreenshotCapture {

    /**
     * Wrapping the activity in an ActivityHolder rejects one that is null, finishing or destroyed;
     * that case and a zero-size decor view both throw ShakeException.
     */
    public static Bitmap captureViews(Activity activity, View... viewsToHide) {
        ActivityHolder activityHolder = new ActivityHolder();
        activityHolder.setActivity(activity);

        Activity currentActivity = activityHolder.getActivity();
        if (currentActivity == null) {
            throw new ShakeException("Activity not running");
        }

        // captureActivity returns null when the view has no size; that is turned into an exception.
        Bitmap bitmap = captureActivity(currentActivity, viewsToHide);
        if (bitmap == null) {
            throw new ShakeException("Either height or width is <= 0");
        }

        return bitmap;
    }

    public static Bitmap captureActivity(Activity activity, View[] viewsToHide) {
        List<ViewPosition> windows = WindowLayers.getWindowLayers(activity);

        View activityDecorView = activity.getWindow().getDecorView();
        Bitmap bitmap;
        try {
            // createBitmap throws IllegalArgumentException when width or height is <= 0, for
            // example before the first layout pass; that case returns null.
            bitmap = Bitmap.createBitmap(activityDecorView.getWidth(),
                    activityDecorView.getHeight(), Bitmap.Config.ARGB_8888);
        } catch (IllegalArgumentException e) {
            return null;
        }

        // All windows draw into the same bitmap in list order, so later layers cover earlier ones.
        drawWindows(windows, bitmap, viewsToHide);

        return bitmap;
    }

    /**
     * Recurses through the view tree and, as a side effect, paints surface-backed children onto
     * the canvas; drawWindow calls it for that painting and does not read the returned list.
     */
    public static List<View> collectViews(View view, Canvas canvas) {
        if (!(view instanceof ViewGroup)) {
            List<View> viewArrayList = new ArrayList<>();
            viewArrayList.add(view);
            return viewArrayList;
        }

        List<View> result = new ArrayList<>();
        ViewGroup viewGroup = (ViewGroup) view;
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            List<View> viewArrayList = new ArrayList<>();
            viewArrayList.add(view);
            viewArrayList.addAll(collectViews(child, canvas));

            // TextureView.getBitmap needs API 14.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && child instanceof TextureView) {
                drawTextureView((TextureView) child, canvas);
            }

            // GLSurfaceView extends SurfaceView, so it is tested first; the else-if keeps a GL
            // view from being copied twice.
            if (child instanceof GLSurfaceView) {
                drawGlSurfaceView((GLSurfaceView) child, canvas);
            } else if (child instanceof SurfaceView) {
                drawSurfaceView((SurfaceView) child, canvas);
            }
            result.addAll(viewArrayList);
        }

        return result;
    }

    public static void drawGlSurfaceView(GLSurfaceView surfaceView, Canvas canvas) {
        // A view detached from its window has no token and is skipped.
        if (surfaceView.getWindowToken() == null) {
            return;
        }

        final int[] locationGlSurfaceView = new int[2];
        surfaceView.getLocationOnScreen(locationGlSurfaceView);

        final int width = surfaceView.getWidth();
        final int height = surfaceView.getHeight();

        // With x and y at 0, screenshotSize is width*height, and glReadPixels reads the whole
        // surface from its bottom-left origin; a 1080x600 view needs 648,000 ints.
        final int x = 0;
        final int y = 0;
        final int screenshotSize = width * (y + height);

        final int[] glDataCompact = new int[screenshotSize];
        final IntBuffer glData = IntBuffer.wrap(glDataCompact);
        glData.position(0);

        final CountDownLatch latch = new CountDownLatch(1);
        // queueEvent runs this block on the GLSurfaceView's render thread, where its EGL context
        // is current. latch.await has no timeout, so the caller waits as long as that thread takes
        // to run the event.
        surfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                EGL10 egl = (EGL10) EGLContext.getEGL();
                // eglWaitGL and glFinish let pending GL commands complete before the pixels are
                // read.
                egl.eglWaitGL();
                GL10 gl = (GL10) egl.eglGetCurrentContext().getGL();
                gl.glFinish();

                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    ShakeLog.error("Thread sleep failed!", e);
                }

                // The height argument is y + height, which equals height here.
                gl.glReadPixels(x, y, width, y + height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, glData);

                latch.countDown();
            }
        });

        try {
            latch.await();
        } catch (InterruptedException e) {
            ShakeLog.error("CountDownLatch await failed!", e);
        }

        int[] bitmapArray = new int[width * height];
        // GL rows run bottom-up, so GL row r goes to bitmap row height-1-r; offset1 and offset2
        // always hold the same value. With height 600, GL row 0 lands in row 599.
        for (int offset1 = 0, offset2 = 0; offset1 < height; ++offset1, ++offset2) {
            for (int j = 0; j < width; ++j) {
                int texturePixel = glDataCompact[offset1 * width + j];
                // Each int holds the RGBA bytes as 0xAABBGGRR; swapping the low and third bytes
                // gives ARGB. Example: opaque red 0xFF0000FF gives blue 0x00 and red 0x00FF0000,
                // so the pixel becomes 0xFFFF0000.
                int blue = (texturePixel >> 16) & 0xff;
                int red = (texturePixel << 16) & 0x00ff0000;
                int pixel = (texturePixel & 0xff00ff00) | red | blue;
                bitmapArray[(height - offset2 - 1) * width + j] = pixel;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(bitmapArray, width, height, Bitmap.Config.ARGB_8888);

        Paint paint = new Paint();
        // DST_ATOP keeps the already drawn view pixels where they are opaque and fills transparent
        // areas, such as the hole a surface view leaves, with the copied pixels; the resulting
        // alpha follows the copied bitmap.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP));
        try {
            canvas.drawBitmap(bitmap, locationGlSurfaceView[0], locationGlSurfaceView[1], paint);
        } catch (Exception e) {
            ShakeLog.error("ScreenshotCapture failed.", e);
        }
        // Recycling frees the temporary bitmap's pixel memory at once.
        bitmap.recycle();
    }

    public static void drawSurfaceView(SurfaceView surfaceView, Canvas canvas) {
        // PixelCopy needs API 24 (N); on earlier devices the surface area keeps whatever the view
        // pass drew.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return;
        }

        if (surfaceView.getWindowToken() == null) {
            return;
        }

        final int[] locationSurfaceView = new int[2];
        surfaceView.getLocationOnScreen(locationSurfaceView);

        Bitmap bitmap = Bitmap.createBitmap(surfaceView.getWidth(), surfaceView.getHeight(), Bitmap.Config.ARGB_8888);
        final Handler handler = new Handler(Looper.getMainLooper());
        final CountDownLatch latch = new CountDownLatch(1);

        // copyResult is ignored, so a failed copy still draws the fresh bitmap, which is fully
        // transparent. The listener is delivered on the main looper, so the latch opens only when
        // this method runs on another thread.
        PixelCopy.request(surfaceView, bitmap, new PixelCopy.OnPixelCopyFinishedListener() {
            @Override
            public void onPixelCopyFinished(int copyResult) {
                latch.countDown();
            }
        }, handler);

        try {
            latch.await();
        } catch (InterruptedException e) {
            ShakeLog.error("CountDownLatch await failed!", e);
        }

        Paint paint = new Paint();
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP));
        canvas.drawBitmap(bitmap, locationSurfaceView[0], locationSurfaceView[1], paint);
        bitmap.recycle();
    }

    public static void drawTextureView(TextureView textureView, Canvas canvas) {
        int[] locationTextureView = new int[2];
        textureView.getLocationOnScreen(locationTextureView);

        // getBitmap returns null while the texture is not yet available; such views are skipped.
        Bitmap bitmap = textureView.getBitmap();
        if (bitmap == null) {
            return;
        }

        Paint paint = new Paint();
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP));
        try {
            canvas.drawBitmap(bitmap, locationTextureView[0], locationTextureView[1], paint);
        } catch (Exception e) {
            ShakeLog.error("ScreenshotCapture failed.", e);
        }
        bitmap.recycle();
    }

    public static void drawWindow(ViewPosition window, Bitmap bitmap, View[] viewsToHide) {
        // A window flagged FLAG_DIM_BEHIND darkens everything drawn before it; dimAmount 0.6 gives
        // alpha (int) 153.0 = 153.
        if ((window.getLayoutParams().flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) == WindowManager.LayoutParams.FLAG_DIM_BEHIND) {
            Canvas dimmedCanvas = new Canvas(bitmap);
            int alpha = (int) (255 * window.getLayoutParams().dimAmount);
            try {
                dimmedCanvas.drawARGB(alpha, 0, 0, 0);
            } catch (Exception e) {
                ShakeLog.error("ScreenshotCapture failed.", e);
            }
        }

        Canvas canvas = new Canvas(bitmap);
        // Moves the canvas origin to the window's screen position so its view tree lands where it
        // appears on screen.
        canvas.translate(window.getX(), window.getY());

        // Nothing of the window is drawn when viewsToHide is null, only the dim. Otherwise those
        // views are hidden during the draw and then restored to their earlier visibility.
        if (viewsToHide != null) {
            int[] oldVisibility = new int[viewsToHide.length];
            for (int i = 0; i < viewsToHide.length; i++) {
                oldVisibility[i] = viewsToHide[i].getVisibility();
                viewsToHide[i].setVisibility(View.INVISIBLE);
            }

            try {
                // A draw exception is logged and the capture continues, so the visibility below is
                // still restored.
                window.getView().draw(canvas);
            } catch (Exception e) {
                ShakeLog.error("ScreenshotCapture failed.", e);
            }

            // Surface content is drawn after the regular view pass so DST_ATOP can fill the holes
            // that pass left.
            collectViews(window.getView(), canvas);
            for (int i = 0; i < viewsToHide.length; i++) {
                viewsToHide[i].setVisibility(oldVisibility[i]);
            }
        }
    }

    public static void drawWindows(List<ViewPosition> windowLayers, Bitmap bitmap, View[] viewsToHide) {
        for (ViewPosition window : windowLayers) drawWindow(window, bitmap, viewsToHide);
    }
}
