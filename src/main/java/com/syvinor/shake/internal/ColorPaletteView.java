/*
 * Draws one color swatch: an outer circle tinted with the chosen color, and a smaller inner circle
 * stacked on top, both inside a square container. The container and the inner circle start
 * collapsed to zero size. The show and hide methods resize them by rewriting their layout params,
 * either at once or through 100 ms animators that the caller must start. The color set through
 * setColor is applied to the outer circle only.
 */
package com.syvinor.shake.internal;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PorterDuff;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.syvinor.shake.R;

/**
 * Color palette view component.
 */
public class ColorPaletteView extends RelativeLayout {

    public ImageView innerCircle;

    public ImageView outerCircle;

    /**
     * Kept as fields so the animators and the show and hide methods can change them in place and
     * reapply them.
     */
    public RelativeLayout.LayoutParams innerParams;

    public RelativeLayout.LayoutParams outerParams;

    public RelativeLayout.LayoutParams containerParams;

    public RelativeLayout container;

    /**
     * Field initializers run after super(context), so getContext() is already set here. The size
     * is 24 dp converted to pixels by DensityUtils.
     */
    public final int circleSize = (int) DensityUtils.dpToPx(getContext(), 24);

    /**
     * Inset of the inner circle from the container on every side.
     */
    public final int circleMargin = (int) DensityUtils.dpToPx(getContext(), 3);

    /**
     * Stays 0 until setColor is called. No filter is applied before then, so the outer circle
     * shows its drawable unchanged.
     */
    public int color;

    public ColorPaletteView(Context context) {
        super(context);
        initViews();
    }

    public Animator createHideInnerAnimator() {
        // Shrinks the inner circle from full size to 0. The returned animator is not started here.
        ValueAnimator animator = ValueAnimator.ofInt(circleSize, 0);
        animator.setDuration(100);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int) animation.getAnimatedValue();
                innerParams.height = innerParams.width = value;
                innerCircle.setLayoutParams(innerParams);
            }
        });

        return animator;
    }

    public Animator createShowInnerAnimator() {
        ValueAnimator animator = ValueAnimator.ofInt(0, circleSize);
        animator.setDuration(100);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int) animation.getAnimatedValue();
                innerParams.height = innerParams.width = value;
                innerCircle.setLayoutParams(innerParams);
            }
        });

        return animator;
    }

    public Animator createShowContainerAnimator() {
        // Grows the container from 0 to circleSize. Width and height both take each animated
        // value, so the container stays square.
        ValueAnimator animator = ValueAnimator.ofInt(0, circleSize);
        animator.setDuration(100);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int) animation.getAnimatedValue();
                containerParams.height = containerParams.width = value;
                container.setLayoutParams(containerParams);
            }
        });

        return animator;
    }

    public void hideInner() {
        innerParams.height = innerParams.width = 0;
        innerCircle.setLayoutParams(innerParams);
    }

    public void hideContainer() {
        containerParams.height = containerParams.width = 0;
        container.setLayoutParams(containerParams);
    }

    public final void initViews() {
        // Starts as MATCH_PARENT, but hideInner and showInner later replace its width and height
        // with fixed pixel values.
        innerParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        innerParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        innerParams.setMargins(circleMargin, circleMargin, circleMargin, circleMargin);

        outerParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        outerParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        innerCircle = new ImageView(getContext());
        innerCircle.setImageResource(R.drawable.shake_sdk_palette_color_inner_circle);
        innerCircle.setLayoutParams(innerParams);

        outerCircle = new ImageView(getContext());
        outerCircle.setLayoutParams(outerParams);
        outerCircle.setImageResource(R.drawable.shake_sdk_palette_color_outter_circle);

        containerParams = new RelativeLayout.LayoutParams(circleSize, circleSize);
        containerParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        container = new RelativeLayout(getContext());
        container.setLayoutParams(containerParams);

        // The outer circle is added before the inner one, so the inner circle draws on top of it.
        container.addView(outerCircle);
        container.addView(innerCircle);

        addView(container);

        // Leaves the swatch invisible until a show method or animator runs.
        hideInner();
        hideContainer();
    }

    public void showInner() {
        innerParams.height = innerParams.width = circleSize;
        innerCircle.setLayoutParams(innerParams);
    }

    public int getColor() {
        return color;
    }

    public final void applyColorFilter() {
        // SRC_IN keeps the drawable's alpha and replaces its color, so the circle keeps its shape
        // and only its fill changes.
        outerCircle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    public void setColor(int color) {
        this.color = color;
        applyColorFilter();
    }

}
