/*
 * Static helpers for files: writing, locating and decoding JPEG screenshots in the app's private
 * "local_screenshot" directory, copying and recursively deleting files, and mapping file names to
 * extensions and MIME types. The path getters and saveScreenshot build the same name, "screenshot"
 * + shakeId + ".jpeg", so a path found with getScreenshotPath points at the file saveScreenshot
 * writes for that id. None of the methods share state.
 */
package com.syvinor.shake.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Used to handle files.
 */
public class FileUtils {

    /**
     * Returns wall-clock time as milliseconds since the Unix epoch.
     */
    public static long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }

    public static String getScreenshotPath(Context context) {
        return getScreenshotPath(context, "");
    }

    /**
     * Only builds the path and does not check that the file exists; shakeId "42" gives
     * ".../screenshot42.jpeg", and the empty id used by the one-argument form gives
     * ".../screenshot.jpeg".
     */
    public static String getScreenshotPath(Context context, String shakeId) {
        File directory = context.getDir("local_screenshot", Context.MODE_PRIVATE);
        String filename = "screenshot" + shakeId + ".jpeg";
        return directory.getAbsolutePath() + "/" + filename;
    }

    public static String saveScreenshot(Bitmap bitmap, Context context) throws FileNotFoundException {
        return saveScreenshot(bitmap, context, "");
    }

    /**
     * Compresses at JPEG quality 80, overwriting any earlier file of the same name. The bitmap is
     * recycled in the finally block, so the caller must not draw it afterwards, even when opening
     * the file throws FileNotFoundException, which still reaches the caller.
     */
    public static String saveScreenshot(Bitmap bitmap, Context context, String shakeId) throws FileNotFoundException {
        File directory = context.getDir("local_screenshot", Context.MODE_PRIVATE);
        String filename = "screenshot" + shakeId + ".jpeg";
        File path = new File(directory, filename);

        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(path);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
                bitmap.recycle();
            } catch (IOException e) {
                ShakeLog.error("Failed closing the output stream", e);
            }
        }

        return directory.getAbsolutePath() + "/" + filename;
    }

    /**
     * When there is no dot, lastIndexOf gives -1 and the whole name comes back: "README" gives
     * "README". "a.tar.gz" gives "gz".
     */
    public static String getFileExtension(String filename) {
        return filename.substring(filename.lastIndexOf(".") + 1);
    }

    /**
     * Children are deleted depth-first because File.delete fails on a directory that still has
     * entries. The first failure stops the walk and returns false, leaving the remaining entries
     * in place.
     */
    public static boolean deleteRecursively(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (String child : fileOrDirectory.list()) {
                boolean isSuccess = deleteRecursively(new File(fileOrDirectory, child));
                if (!isSuccess) {
                    return false;
                }
            }
        }
        return fileOrDirectory.delete();
    }

    /**
     * Copying a file onto itself returns true at once, so the data is never truncated by opening
     * the same file for writing. With delete set the copy acts as a move, but the result of
     * deleting the source is not checked.
     */
    public static boolean copyFile(File src, File dst, boolean delete) {
        try {
            if (src.equals(dst)) {
                return true;
            }
            if (!dst.exists()) {
                dst.createNewFile();
            }
            InputStream in = new FileInputStream(src);
            OutputStream out = new FileOutputStream(dst);

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of stream, which ends the loop; each chunk is at most 1024
            // bytes.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();

            if (delete) {
                src.delete();
            }

            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns null when Android's MIME table has no entry for the extension, for example for a
     * name with an unknown suffix.
     */
    public static String getMimeType(String filename) {
        String fileExtension = getFileExtension(filename);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
    }

    /**
     * Returns null when the file is missing or cannot be decoded as an image. The finally block
     * closes the stream even after a successful decode has returned.
     */
    public static Bitmap decodeBitmap(String path) {
        InputStream in = null;
        try {
            in = new FileInputStream(path);

            return BitmapFactory.decodeStream(in);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
