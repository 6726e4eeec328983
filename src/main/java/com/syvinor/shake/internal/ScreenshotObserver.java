/*
 * Watches media store changes and, when the newest image has a display name containing
 * "screenshot", hands its uri to the listener on the main thread. onChange filters by uri prefix
 * and storage permission. queryScreenshot then reads the newest row by DATE_ADDED and builds a
 * content uri from its id, and getDisplayName resolves the name from the provider or the uri path.
 */
package com.syvinor.shake.internal;

import android.Manifest;
import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;

public class ScreenshotObserver extends ContentObserver {

    public final String[] projection;
    public ContentResolver resolver;
    public final ScreenshotWatcher.ScreenshotListener listener;
    public static final String mediaUriPrefix = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString();

    public ScreenshotObserver(Handler handler, ContentResolver resolver, ScreenshotWatcher.ScreenshotListener listener) {
        super(handler);
        // Columns for the query in queryScreenshot; only _ID is read there, since the name comes
        // from a second query in getDisplayName.
        projection = new String[] {
                Media._ID,
                Media.DISPLAY_NAME,
                Media.DATA,
                Media.DATE_ADDED,
                Media._ID
        };
        this.resolver = resolver;
        this.listener = listener;
    }

    public final boolean isDisplayNameScreenshot(String displayName) {
        // A case-insensitive substring test, so Screenshot_1.png and my_screenshot.jpg both match.
        return displayName.toLowerCase().contains("screenshot");
    }

    public final String getDisplayName(Uri uri) {
        String displayName = null;
        // Only content uris are asked for DISPLAY_NAME; a cursor with no rows leaves the name
        // null, so the path fallback below is used.
        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            Cursor cursor = resolver.query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    displayName = cursor.getString(cursor.getColumnIndex(Media.DISPLAY_NAME));
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        }
        if (displayName == null) {
            // The fallback takes the last path segment; for example, a path ending in /media/42
            // yields 42.
            displayName = uri.getPath();
            int index = displayName.lastIndexOf('/');
            if (index != -1) {
                displayName = displayName.substring(index + 1);
            }
        }
        return displayName;
    }

    public final void queryScreenshot(Uri uri) {
        // cursor will get last saved photos from media gallery
        Cursor cursor = null;
        try {
            // Sorting by DATE_ADDED descending puts the newest image first, so only that row is
            // checked even when the changed uri covers the whole collection.
            cursor = resolver.query(uri, projection, null, null, Media.DATE_ADDED + " DESC");

            if (cursor == null) return;
            if (!cursor.moveToFirst()) return;

            long id = cursor.getLong(cursor.getColumnIndex(Media._ID));
            // Example: id 42 gives the external images content uri followed by /42.
            Uri fileUri = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString() + "/" + id);

            // check if file is valid screenshot
            String displayName = getDisplayName(fileUri);
            if (!isDisplayNameScreenshot(displayName)) return;

            // Posts the listener call to the main thread, since onChange runs on the handler
            // passed to the constructor.
            new Handler(Looper.getMainLooper()).post(new ScreenshotRunnable(fileUri));
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    public final boolean matchesUriPrefix(Uri uri) {
        // The prefix is used as a regular expression, so any uri starting with the external images
        // uri, such as one ending in /42, matches.
        return uri.toString().matches(mediaUriPrefix + ".*");
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        super.onChange(selfChange, uri);

        // ignore changes outside the external images collection
        if (!matchesUriPrefix(uri)) return;
        // reading the media store needs the storage permission
        if (!PermissionReader.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) return;

        queryScreenshot(uri);
    }

    private class ScreenshotRunnable implements Runnable {

        private final Uri screenshotUri;

        public ScreenshotRunnable(Uri screenshotUri) {
            this.screenshotUri = screenshotUri;
        }

        @Override
        public void run() {
            listener.onScreenshotTaken(screenshotUri);
        }
    }

}
