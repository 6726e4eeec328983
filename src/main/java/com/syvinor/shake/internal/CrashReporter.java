/*
 * Records uncaught exceptions whose stack traces touch com.syvinor.shake classes as text reports
 * under the app's files/crashes directory. Stored reports are later passed to a CrashFileHandler.
 * Construction installs a process-wide default handler. On a crash, that handler checks the cause
 * chain with hasShakeStackFrame and writes a report through writeCrashReport: the stack trace,
 * then a DEVICE INFO section filled from DeviceInfo. It then forwards to whatever handler was the
 * default before. processCrashFiles is a separate, later call that hands the stored files on;
 * nothing in the crash path calls it.
 */
package com.syvinor.shake.internal;

import android.app.Application;
import android.util.Log;

import com.syvinor.shake.internal.data.Permission;
import com.syvinor.shake.internal.data.deviceinfo.DeviceInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;

public class CrashReporter {

    public Application application;

    public DeviceInfo deviceInfo;

    /**
     * Receives each file found by processCrashFiles; it is never called while the crash itself is
     * being handled.
     */
    public CrashFileHandler fileHandler;

    public CrashReporter(Application application, DeviceInfo deviceInfo, CrashFileHandler fileHandler) {
        this.application = application;
        this.deviceInfo = deviceInfo;
        this.fileHandler = fileHandler;
        // Installing here means each new instance replaces the process default handler. A second
        // instance would wrap the first, because each one captures whatever default exists at that
        // moment.
        this.installUncaughtExceptionHandler();
    }

    public final File createCrashFile() throws IOException {
        // getCrashDirectory also makes sure the directory exists before the file is created in it.
        File crashFile = new File(getCrashDirectory(), buildCrashFileName());
        // Returns false without error if a file of that name already exists. The FileOutputStream
        // opened in writeCrashReport then truncates it, so two crashes that format to the same
        // time string keep only the later report.
        crashFile.createNewFile();
        return crashFile;
    }

    public final String stackTraceToString(Throwable e) {
        // Captures the same text printStackTrace would print, including the Caused by sections for
        // chained causes.
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        e.printStackTrace(printWriter);
        return stringWriter.toString();
    }

    public final String buildCrashFileName() {
        // The resulting name has the shape Android-Crash-<formatUtc output>-SDK-10.0.5.txt; the
        // SDK part is a fixed literal, not read from anywhere.
        return "Android-Crash-"
                + DateUtils.formatUtc(System.currentTimeMillis())
                + "-SDK-"
                + "10.0.5"
                + ".txt";
    }

    public final void writeCrashReport(Throwable e) {
        try {
            // Any IOException from creating or writing the file goes to the catch below, which
            // only logs it. A failed report therefore does not stop the default handler from being
            // called afterwards.
            FileOutputStream stream = new FileOutputStream(createCrashFile());
            OutputStreamWriter streamWriter = new OutputStreamWriter(stream);

            streamWriter.append(stackTraceToString(e));
            streamWriter.append("\n");

            streamWriter.append("-------- DEVICE INFO --------");
            streamWriter.append("\n");

            streamWriter.append("Device: ").append(deviceInfo.getDevice());
            streamWriter.append("\n");

            streamWriter.append("Locale: ").append(deviceInfo.getLocale());
            streamWriter.append("\n");

            streamWriter.append("Network type: ").append(deviceInfo.getNetworkType());
            streamWriter.append("\n");

            streamWriter.append("Os Version: ").append(deviceInfo.getOSVersion());
            streamWriter.append("\n");

            streamWriter.append("Screen Width: ").append(deviceInfo.getScreenWidth());
            streamWriter.append("\n");

            streamWriter.append("Screen Height: ").append(deviceInfo.getScreenHeight());
            streamWriter.append("\n");

            // Memory and disk values are written exactly as DeviceInfo returns them, converted
            // with String.valueOf and given an MB suffix.
            streamWriter.append("Available Memory: ").append(String.valueOf(deviceInfo.getAvailableMemory())).append("MB");
            streamWriter.append("\n");

            streamWriter.append("Used Memory: ").append(String.valueOf(deviceInfo.getUsedMemory())).append("MB");
            streamWriter.append("\n");

            streamWriter.append("Available Disk Space: ").append(String.valueOf(deviceInfo.getAvailableDiskSpace())).append("MB");
            streamWriter.append("\n");

            streamWriter.append("Used Disk Space: ").append(String.valueOf(deviceInfo.getUsedDiskSpace())).append("MB");
            streamWriter.append("\n");

            streamWriter.append("Used App Memory: ").append(String.valueOf(deviceInfo.getAppUsedMemory())).append("MB");
            streamWriter.append("\n");

            streamWriter.append("Permissions: ").append("\n");
            StringBuilder permissionsBuilder = new StringBuilder();
            // Writes one line per permission, with name and state separated by a space. An empty
            // permission list leaves only the Permissions header followed by a blank line.
            for (Permission permission : deviceInfo.getPermissions()) {
                permissionsBuilder
                        .append(permission.getName())
                        .append(" ")
                        .append(permission.getState())
                        .append("\n");
            }
            streamWriter.append(permissionsBuilder);
            streamWriter.append("\n");

            streamWriter.close();
            stream.flush();
            stream.close();
        } catch (IOException exception) {
            Log.e("Exception", "File write failed: " + exception.toString());
        }
    }

    public final File getCrashDirectory() {
        // Resolves to <files dir>/crashes. mkdirs runs on every call and its result is ignored, so
        // an already existing directory is fine.
        File crashDirectory = new File(application.getFilesDir(), "crashes");
        crashDirectory.mkdirs();
        return crashDirectory;
    }

    // Walks the throwable and its causes looking for a frame from the SDK's own packages
    public final boolean hasShakeStackFrame(Throwable t) {
        if (t == null) {
            return false;
        }

        // Checks only this throwable's own frames, then recurses into getCause. Example: if no
        // frame of the top throwable starts with the prefix but one frame of its cause does, the
        // second call returns true. A null cause ends the walk with false.
        for (StackTraceElement element : t.getStackTrace()) {
            if (element.getClassName().startsWith("com.syvinor.shake")) {
                return true;
            }
        }

        return hasShakeStackFrame(t.getCause());
    }

    public final void installUncaughtExceptionHandler() {
        // Captured before the replacement so it can still be called after the report is written;
        // the app's previous crash behaviour then runs for every throwable.
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                // Only throwables with a frame from com.syvinor.shake anywhere in their cause
                // chain get a report file.
                if (isShakeCrash(CrashReporter.this, e)) {
                    reportShakeCrash(CrashReporter.this, e);
                }
                defaultHandler.uncaughtException(t, e);
            }
        });
    }

    public void processCrashFiles() {
        // Files are passed in whatever order listFiles returns them and are left on disk; nothing
        // here deletes them after handling.
        for (File file : getCrashDirectory().listFiles()) {
            fileHandler.handleCrashFile(file);
        }
    }

    public static boolean isShakeCrash(CrashReporter crashReporter, Throwable t) {
        return crashReporter.hasShakeStackFrame(t);
    }

    public static void reportShakeCrash(CrashReporter crashReporter, Throwable t) {
        crashReporter.writeCrashReport(t);
    }
}
