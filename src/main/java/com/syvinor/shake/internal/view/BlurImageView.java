package com.syvinor.shake.internal.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.syvinor.shake.internal.BitmapBlurer;
import com.syvinor.shake.internal.DensityUtils;
import com.syvinor.shake.internal.RenderScriptBlurer;

/**
 * Screenshot image that blurs the parts of the image the finger moves over. It gets touches only
 * where the ink view above it lets them through, i.e. while drawing is off.
 */
public class BlurImageView extends ImageView {

    /**
     * Width of the blurred trail the finger leaves, in dp.
     */
    public static final float BLUR_WIDTH_DP = 24;

    /**
     * Each view creates its own RenderScriptBlurer.
     */
    public final BitmapBlurer blurer;
    public final Path blurPath = new Path();
    public final Paint blurPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Blurred copy of the current image, made on the first blur touch and dropped when the image
     * changes.
     */
    public Bitmap blurredBitmap;

    public BlurImageView(Context context) {
        this(context, null);
    }

    public BlurImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        blurer = new RenderScriptBlurer(context);

        blurPaint.setStyle(Paint.Style.STROKE);
        blurPaint.setStrokeCap(Paint.Cap.ROUND);
        blurPaint.setStrokeJoin(Paint.Join.ROUND);
        // The width is converted to px once, so at density 3.0 it is 72 px.
        blurPaint.setStrokeWidth(DensityUtils.dpToPx(context, BLUR_WIDTH_DP));
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The blurred copy must match the new image, so it is rebuilt on the next draw.
        blurredBitmap = null;
    }

    public void clearBlur() {
        blurPath.reset();
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a BitmapDrawable there is nothing to blur, so touches pass through.
        if (!(getDrawable() instanceof BitmapDrawable)) {
            return false;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The path keeps earlier trails, and moveTo starts a new subpath without joining
                // the last one.
                blurPath.moveTo(event.getX(), event.getY());
                // A lone tap still blurs a dot.
                blurPath.lineTo(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // These are the points batched since the last event. Adding them keeps fast swipes
                // curved instead of cutting them into straight chords.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    blurPath.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                blurPath.lineTo(event.getX(), event.getY());
                break;
            default:
                // Cancel and other actions are not consumed and add nothing.
                return false;
        }

        invalidate();
        // Consuming ACTION_DOWN is what makes the MOVE and UP events of the gesture arrive here.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (blurPath.isEmpty() || !(getDrawable() instanceof BitmapDrawable)) {
            return;
        }

        Bitmap bitmap = ((BitmapDrawable) getDrawable()).getBitmap();
        if (bitmap == null) {
            return;
        }

        if (blurredBitmap == null) {
            // The image is blurred once, and every redraw reuses the copy until the image changes.
            blurredBitmap = blurer.blur(bitmap);
        }

        // Maps bitmap pixels to where the image is drawn in this view.
        Matrix matrix = new Matrix(getImageMatrix());
        // This scales bitmap pixels to the drawable bounds, so a 1080 px wide bitmap with 540 px
        // wide bounds gets 0.5.
        matrix.preScale((float) getDrawable().getBounds().width() / bitmap.getWidth(),
                (float) getDrawable().getBounds().height() / bitmap.getHeight());
        // The image matrix excludes padding, but ImageView draws the image shifted by it.
        matrix.postTranslate(getPaddingLeft(), getPaddingTop());

        // CLAMP repeats edge pixels outside the bitmap, and the clip below keeps them off screen.
        BitmapShader shader = new BitmapShader(blurredBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(matrix);
        blurPaint.setShader(shader);

        // The blur stays within the image, off the empty space around it.
        RectF imageBounds = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // The bitmap rect is now in view coordinates, matching where the image is drawn.
        matrix.mapRect(imageBounds);

        // save and restore keep the clip from affecting later drawing.
        canvas.save();
        canvas.clipRect(imageBounds);
        canvas.drawPath(blurPath, blurPaint);
        canvas.restore();
    }

}
