/*
 * Reads the shake_font code from the view's attributes, turns it into a FontWeight and loads that
 * weight's asset font as the typeface. The font file is read from assets again on each
 * construction.
 */
package com.syvinor.shake.internal.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.syvinor.shake.R;
import com.syvinor.shake.internal.FontWeight;

/**
 * TextView whose shake_font attribute picks the SDK typeface; regular when the attribute is absent.
 */
public class ShakeTextView extends TextView {

    public ShakeTextView(Context context) {
        this(context, null);
    }

    public ShakeTextView(Context context, AttributeSet attrs) {
        // textViewStyle is the theme attribute a plain TextView uses by default, so the theme's
        // text appearance still applies here.
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public ShakeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ShakeTextView);
        FontWeight fontWeight = FontWeight.fromCode(typedArray.getInt(R.styleable.ShakeTextView_shake_font, 0));
        typedArray.recycle();

        setTypeface(Typeface.createFromAsset(context.getAssets(), fontWeight.getFontPath()));
    }

}
