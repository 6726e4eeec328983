package com.syvinor.shake.internal;

import android.graphics.Bitmap;
import android.text.SpannableString;

import java.util.List;

/**
 * View for displaying a report's details, screenshot and options.
 */
public interface ReportView extends PresenterView {

    void setTitle(String title);

    void setStatus(String status);

    void setSubject(String subject);

    void setDescription(SpannableString description);

    void setNote(String note);

    void setAuthor(String email);

    void setPriority(String priority);

    void setCategory(String category);

    void setDate(String date);

    void setVersion(String version);

    void setUrl(String url);

    void setLabel(String label);

    /**
     * Index into the color palette, the same index the screenshot screen stores.
     */
    void setColorIndex(int index);

    void setScreenshot(Bitmap screenshotBitmap);

    void setOptions(List<String> options);

}
