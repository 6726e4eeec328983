package com.syvinor.shake.internal.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.syvinor.shake.R;
import com.syvinor.shake.internal.DensityUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Finger drawing over the screenshot. With the responsiveWidth flag a stroke is thick where the
 * finger moves slowly and thin where it moves fast, between the minimum and maximum width. While
 * drawing is disabled the view takes no touches, so they reach the view below.
 */
public class InkView extends View {

    /**
     * The inkFlags value that makes the stroke width follow the finger's speed.
     */
    public static final int FLAG_RESPONSIVE_WIDTH = 1;

    /**
     * Finger speed, in dp per millisecond, at which a stroke reaches its minimum width.
     */
    public static final float FAST_SPEED_DP_PER_MS = 2.0f;

    /**
     * Share of the speed-given width taken at each new point, so the width changes smoothly.
     */
    public static final float WIDTH_SMOOTHING = 0.3f;

    /**
     * One finger stroke: its color and its points as x, y and width in px.
     */
    public static class Stroke {
        /**
         * The color is fixed when a stroke starts, so a later setColor leaves it unchanged.
         */
        public final int color;
        /**
         * Each entry is {x, y, width}.
         */
        public final List<float[]> points = new ArrayList<>();

        public Stroke(int color) {
            this.color = color;
        }
    }

    public final List<Stroke> strokes = new ArrayList<>();
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Stroke currentStroke;
    public int flags;
    public int color = Color.RED;
    public boolean drawingEnabled = true;
    /**
     * Both widths stay 0 px until their setters run, and a 0 width draws a one-pixel hairline.
     */
    public float minStrokeWidth;
    public float maxStrokeWidth;
    public float lastX;
    public float lastY;
    public long lastTime;
    public float lastWidth;

    public InkView(Context context) {
        this(context, null);
    }

    public InkView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.InkView);
        // Responsive width applies when the attribute is absent.
        flags = typedArray.getInt(R.styleable.InkView_inkFlags, FLAG_RESPONSIVE_WIDTH);
        typedArray.recycle();

        paint.setStyle(Paint.Style.STROKE);
        // Round caps hide the seams between separately drawn segments of different widths, and
        // make a single point a dot.
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public int getColor() {
        return color;
    }

    /**
     * Applies to the strokes drawn from now on; strokes already drawn keep their color.
     */
    public void setColor(int color) {
        this.color = color;
    }

    public void setMinStrokeWidth(float widthDp) {
        minStrokeWidth = DensityUtils.dpToPx(getContext(), widthDp);
    }

    public void setMaxStrokeWidth(float widthDp) {
        maxStrokeWidth = DensityUtils.dpToPx(getContext(), widthDp);
    }

    public void setDrawingEnabled(boolean drawingEnabled) {
        this.drawingEnabled = drawingEnabled;
    }

    public void clearStrokes() {
        strokes.clear();
        currentStroke = null;
        invalidate();
    }

    /**
     * Lays the view out again and redraws its strokes.
     */
    public void refresh() {
        requestLayout();
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!drawingEnabled) {
            // Returning false lets the touch reach the BlurImageView below.
            return false;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                currentStroke = new Stroke(color);
                strokes.add(currentStroke);
                // Every stroke starts at the maximum width.
                lastWidth = maxStrokeWidth;
                addPoint(event.getX(), event.getY(), event.getEventTime(), lastWidth);
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (currentStroke == null) {
                    // A MOVE or UP without a preceding DOWN, for example after a cancel, is not
                    // consumed.
                    return false;
                }
                for (int i = 0; i < event.getHistorySize(); i++) {
                    moveTo(event.getHistoricalX(i), event.getHistoricalY(i), event.getHistoricalEventTime(i));
                }
                moveTo(event.getX(), event.getY(), event.getEventTime());
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    // The stroke ends, but its final point has already been added.
                    currentStroke = null;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled stroke keeps the points drawn so far.
                currentStroke = null;
                break;
            default:
                return false;
        }

        invalidate();
        return true;
    }

    public final void moveTo(float x, float y, long time) {
        // Without the flag every point gets the maximum width.
        float width = maxStrokeWidth;
        if ((flags & FLAG_RESPONSIVE_WIDTH) != 0) {
            long elapsed = time - lastTime;
            width = lastWidth;
            // Points of the same instant give no speed, so they keep the last width.
            if (elapsed > 0) {
                // Speed is in dp per ms. For example, 30 px in 10 ms at density 1.5 gives 2 dp/ms.
                float speed = (float) Math.hypot(x - lastX, y - lastY) / elapsed / DensityUtils.dpToPx(getContext(), 1);
                // With max 12 and min 4, a speed of 1 gives 12 - 8 * 0.5 = 8, and a speed of 2 or
                // more gives 4.
                float speedWidth = maxStrokeWidth - (maxStrokeWidth - minStrokeWidth) * Math.min(speed / FAST_SPEED_DP_PER_MS, 1);
                // With a last width of 12 and a speed width of 4, the result is 12 + (4 - 12) *
                // 0.3 = 9.6.
                width = lastWidth + (speedWidth - lastWidth) * WIDTH_SMOOTHING;
            }
        }
        addPoint(x, y, time, width);
    }

    public final void addPoint(float x, float y, long time, float width) {
        // currentStroke must be non-null here. onTouchEvent creates it on DOWN and returns early
        // while it is null.
        currentStroke.points.add(new float[]{x, y, width});
        lastX = x;
        lastY = y;
        lastTime = time;
        lastWidth = width;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        for (Stroke stroke : strokes) {
            paint.setColor(stroke.color);
            // A stroke always has at least one point, because DOWN adds one in the same event that
            // stores the stroke.
            float[] previous = stroke.points.get(0);
            // A stroke with a single point is drawn as a dot of that point's width.
            if (stroke.points.size() == 1) {
                paint.setStrokeWidth(previous[2]);
                canvas.drawPoint(previous[0], previous[1], paint);
            }
            for (int i = 1; i < stroke.points.size(); i++) {
                float[] point = stroke.points.get(i);
                // Each segment takes the width of its end point.
                paint.setStrokeWidth(point[2]);
                canvas.drawLine(previous[0], previous[1], point[0], point[1], paint);
                previous = point;
            }
        }
    }

}
