package com.syvinor.shake.internal.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.syvinor.shake.internal.ColorPaletteView;

import java.util.ArrayList;
import java.util.List;

/**
 * The colour choice: a row of swatches, one for each palette colour. The selected swatch shows its
 * inner circle. Tapping a swatch selects its colour and hides the palette.
 */
public class PaletteView extends LinearLayout {

    public interface PaletteListener {
        void onColorSelected(int index, int color);

        void onVisibilityChanged(boolean visible);
    }

    public final List<ColorPaletteView> swatches = new ArrayList<>();
    public PaletteListener paletteListener;
    /**
     * -1 means no colour is selected.
     */
    public int selectedIndex = -1;
    /**
     * True while the hide animation runs, so repeated hide requests do not start it again.
     */
    public boolean hiding;

    public PaletteView(Context context) {
        this(context, null);
    }

    public PaletteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
    }

    public void setPaletteListener(PaletteListener paletteListener) {
        this.paletteListener = paletteListener;
    }

    public void setPaletteColors(int[] colors) {
        // Rebuilding the palette drops the selection along with the old swatches.
        removeAllViews();
        swatches.clear();
        selectedIndex = -1;

        for (int i = 0; i < colors.length; i++) {
            // This is a final copy of i, so each click listener keeps its own index.
            final int index = i;
            ColorPaletteView swatch = new ColorPaletteView(getContext());
            swatch.setColor(colors[i]);
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The colour is reported before the palette starts hiding.
                    setSelectedIndex(index);
                    playHideAnimation();
                }
            });
            // Width 0 with weight 1 splits the row evenly among the swatches.
            addView(swatch, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            swatches.add(swatch);
        }
    }

    /**
     * Selects the swatch at the index and reports its colour to the listener; an index outside the
     * palette is ignored.
     */
    public void setSelectedIndex(int index) {
        if (index < 0 || index >= swatches.size()) {
            return;
        }

        // The previous inner circle is hidden first, so only one shows at a time.
        if (selectedIndex >= 0) {
            swatches.get(selectedIndex).hideInner();
        }
        selectedIndex = index;

        ColorPaletteView swatch = swatches.get(index);
        // While the palette is hidden, the inner circle appears in the next show animation
        // instead.
        if (getVisibility() == VISIBLE) {
            swatch.showInner();
        }

        if (paletteListener != null) {
            // The colour is reported even when the same index is selected again.
            paletteListener.onColorSelected(index, swatch.getColor());
        }
    }

    /**
     * Shows the palette: the swatches grow, then the selected one's inner circle.
     */
    public void playShowAnimation() {
        // This cancels a pending hide, because its end callback then sees hiding as false and
        // returns.
        hiding = false;
        setVisibility(VISIBLE);

        List<Animator> containerAnimators = new ArrayList<>();
        for (ColorPaletteView swatch : swatches) {
            containerAnimators.add(swatch.createShowContainerAnimator());
        }
        AnimatorSet showContainers = new AnimatorSet();
        showContainers.playTogether(containerAnimators);

        AnimatorSet animatorSet = new AnimatorSet();
        if (selectedIndex >= 0) {
            // The selected inner circle grows only after all the containers.
            animatorSet.playSequentially(showContainers, swatches.get(selectedIndex).createShowInnerAnimator());
        } else {
            animatorSet.play(showContainers);
        }
        animatorSet.start();

        if (paletteListener != null) {
            paletteListener.onVisibilityChanged(true);
        }
    }

    /**
     * Hides the palette: the selected swatch's inner circle shrinks, then the palette is gone.
     */
    public void playHideAnimation() {
        // The call is ignored when the palette is already gone or already hiding.
        if (hiding || getVisibility() != VISIBLE) {
            return;
        }
        hiding = true;

        Animator animator = selectedIndex >= 0
                ? swatches.get(selectedIndex).createHideInnerAnimator()
                : new AnimatorSet();
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // A show started meanwhile wins.
                if (!hiding) {
                    return;
                }
                hiding = false;

                for (ColorPaletteView swatch : swatches) {
                    swatch.hideContainer();
                }
                setVisibility(GONE);

                if (paletteListener != null) {
                    paletteListener.onVisibilityChanged(false);
                }
            }
        });
        animator.start();
    }

}
