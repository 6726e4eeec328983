package com.syvinor.shake.internal.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that tells its listener when it reaches or leaves its top.
 */
public class ShakeScrollView extends ScrollView {

    public interface ScrollListener {
        void onAtTopChanged(boolean atTop);
    }

    public ScrollListener scrollListener;
    /**
     * A new view starts at the top, so the first call comes when it first leaves it.
     */
    public boolean atTop = true;

    public ShakeScrollView(Context context) {
        super(context);
    }

    public ShakeScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollListener(ScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        // Negative offsets, such as those from overscroll, also count as the top.
        boolean isAtTop = t <= 0;
        // Only changes are reported, not every scroll step.
        if (isAtTop != atTop) {
            atTop = isAtTop;
            // Without a listener, atTop is still tracked.
            if (scrollListener != null) {
                scrollListener.onAtTopChanged(isAtTop);
            }
        }
    }

}
