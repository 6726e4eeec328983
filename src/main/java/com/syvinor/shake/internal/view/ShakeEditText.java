/*
 * Reads the shake_font code from the view's attributes and turns it into a FontWeight. It then
 * loads that weight's font file from the app's assets and sets it as the typeface. Each
 * construction loads the file from assets again.
 */
package com.syvinor.shake.internal.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import com.syvinor.shake.R;
import com.syvinor.shake.internal.FontWeight;

/**
 * EditText whose shake_font attribute picks the SDK typeface; regular when the attribute is absent.
 */
public class ShakeEditText extends EditText {

    public ShakeEditText(Context context) {
        this(context, null);
    }

    public ShakeEditText(Context context, AttributeSet attrs) {
        // Passing the platform editTextStyle keeps the default EditText look, such as its
        // background and focusability, when no style is given.
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public ShakeEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ShakeEditText);
        FontWeight fontWeight = FontWeight.fromCode(typedArray.getInt(R.styleable.ShakeEditText_shake_font, 0));
        typedArray.recycle();

        setTypeface(Typeface.createFromAsset(context.getAssets(), fontWeight.getFontPath()));
    }

}
