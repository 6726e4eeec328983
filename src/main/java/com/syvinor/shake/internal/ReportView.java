/*
 * Display side of the report screen. It has one setter per shown detail, each taking text already
 * formatted by the caller, plus setters for the screenshot and the list of granted permissions.
 */
package com.syvinor.shake.internal;

import android.graphics.Bitmap;
import android.text.SpannableString;

import java.util.List;

public interface ReportView extends PresenterView {

    void setDensity(String density);

    void setStorage(String storage);

    void setNetwork(String network);

    /**
     * Takes a SpannableString, so the caller can style parts of the resolution text.
     */
    void setResolution(SpannableString resolution);

    void setCurrentView(String currentView);

    void setAppVersion(String appVersion);

    void setMemoryUsedByApp(String memoryUsed);

    void setOs(String os);

    void setShakeVersion(String shakeVersion);

    void setQuickFacts(String quickFacts);

    void setMemoryUsage(String memoryUsage);

    void setLocale(String locale);

    /**
     * A string resource id for the text above the granted permissions.
     */
    void setPermissionsDescription(int resourceId);

    void setScreenshot(Bitmap screenshotBitmap);

    void setGrantedPermissions(List<String> permissions);

}
