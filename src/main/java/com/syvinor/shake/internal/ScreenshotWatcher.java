/*
 * Owns one ScreenshotObserver whose callbacks run on a dedicated HandlerThread started in the
 * constructor. It registers that observer for the external images collection and its descendants.
 * Callers pair registerObserver with unregisterObserver, and the listener receives matching
 * screenshot uris.
 */
package com.syvinor.shake.internal;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;

public class ScreenshotWatcher {

    public final ContentResolver resolver;
    public final ContentObserver observer;

    public ScreenshotWatcher(ContentResolver resolver, ScreenshotListener listener) {
        HandlerThread handlerThread = new HandlerThread("ShootWatch");
        handlerThread.start();

        Handler handler = new Handler(handlerThread.getLooper());

        this.resolver = resolver;
        this.observer = new ScreenshotObserver(handler, resolver, listener);
    }

    public void registerObserver() {
        // Unregistered first, so a repeated call (each configuration change does one) leaves one
        // registration and a screenshot is delivered once.
        resolver.unregisterContentObserver(observer);
        // Passing true for notifyForDescendants lets changes to single image uris, such as one
        // ending in /media/42, reach the observer.
        resolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer);
    }

    public void unregisterObserver() {
        resolver.unregisterContentObserver(observer);
    }

    public interface ScreenshotListener {
        void onScreenshotTaken(Uri uri);
    }
}
