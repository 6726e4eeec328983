/*
 * Shows a dialog pinned full-width to the bottom of the screen over a transparent window
 * background; back press and outside touches cannot dismiss it. An inline owl drawable is placed
 * over a marker sequence in its description text. The dismiss button closes the dialog and
 * finishes the activity that opened it.
 */
package com.syvinor.shake.internal;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.syvinor.shake.R;

import java.lang.ref.WeakReference;

public class ReportingDisabledDialog extends Dialog implements View.OnClickListener {

    /**
     * A weak reference, so the dialog does not keep the activity from being garbage-collected.
     */
    public WeakReference<Activity> activityRef;

    public ReportingDisabledDialog(Activity activity) {
        super(activity);
        activityRef = new WeakReference<Activity>(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must come before setContentView; Android throws once content has
        // been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.reporting_disabled_dialog);

        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.BOTTOM;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
        // The transparent window background drops the default dialog frame, so only the layout's
        // own background shows.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // With cancelable false the back button does nothing either; only the dismiss button
        // closes the dialog.
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        TextView dismissButton = findViewById(R.id.dismiss);
        TextView reportDisabledDescription = findViewById(R.id.report_disabled_description);

        dismissButton.setOnClickListener(this);
        addOwlIcon(reportDisabledDescription);
    }

    public final void addOwlIcon(TextView description) {
        String descriptionText = description.getText().toString();
        // The escaped sequence is a UTF-16 surrogate pair, so the span covers two chars. The
        // layout's text must contain it; otherwise startIndex is -1 and setSpan rejects the range.
        int startIndex = descriptionText.indexOf("\ud83e\udd89");
        int endIndex = startIndex + 2;

        Spannable spannable = new SpannableStringBuilder(description.getText());

        spannable.setSpan(new ImageSpan(activityRef.get(), R.drawable.shake_sdk_ic_owl),
            startIndex,
            endIndex,
            Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        description.setText(spannable,TextView.BufferType.SPANNABLE);
    }

    @Override
    public void onClick(View view) {
        // The dialog closes first; the activity is finished only if it has not been collected.
        dismiss();
        Activity activity = activityRef.get();

        if (activity != null) {
            activity.finish();
        }
    }

}
