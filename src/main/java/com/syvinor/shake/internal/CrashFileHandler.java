/*
 * Callback that receives one stored crash report file at a time.
 */
package com.syvinor.shake.internal;

import java.io.File;

public interface CrashFileHandler {
    void handleCrashFile(File file);
}
