/*
 * Builds styled text for a TextView in which one substring is bold and clickable with no
 * underline, passing taps to a ClickCallback, and separately checks a string against an
 * email-shaped pattern.
 */
package com.syvinor.shake.internal;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility methods for working with clickable links.
 */
public class LinkHelper {
    /**
     * Makes the given part of the text clickable and bold.
     *
     * @param textView text view
     * @param text full text
     * @param clickableText part of the text that becomes clickable
     * @param callback onClick callback
     */
    public final static void setClickableLink(TextView textView, String text, String clickableText, final ClickCallback callback) {
        SpannableString ss = new SpannableString(text);

        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                callback.onClick();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Removes the underline that default link drawing adds, so bold is the only visual
                // cue.
                ds.setUnderlineText(false);
            }
        };

        // Only the first occurrence of clickableText is styled, and it must occur in text, since a
        // miss gives -1 and an invalid span range.
        int startPosition = text.indexOf(clickableText);
        int endPosition = startPosition + clickableText.length();

        ss.setSpan(clickableSpan, startPosition, endPosition, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
        ss.setSpan(boldSpan, startPosition, endPosition, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        textView.setText(ss);
        // LinkMovementMethod routes touches on the text to the ClickableSpan, and without it
        // onClick never fires; the transparent highlight hides the tap background.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setHighlightColor(Color.TRANSPARENT);
    }

    public interface ClickCallback {
        void onClick();
    }

    public final static boolean isValidEmail(CharSequence target) {
        Pattern patternEmail = Pattern.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]+$", Pattern.CASE_INSENSITIVE);
        Matcher matcher = patternEmail.matcher(target);
        return matcher.matches();
    }

}
