/*
 * Uploads crash files passed to handleCrashFile on an AsyncTask background thread through the
 * crash-report call of ServiceLocator's auth manager. The file is deleted only when the server
 * answers with a successful status; otherwise it stays on disk.
 */
package com.syvinor.shake.internal;

import android.content.Intent;
import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;

public class ReportFileUploader implements CrashFileHandler {

    @Override
    public void handleCrashFile(File file) {
        new UploadTask(file).execute();
    }

    public static class UploadTask extends AsyncTask<Void, Void, Intent> {

        public File file;

        public UploadTask(File file) {
            this.file = file;
        }

        @Override
        public Intent doInBackground(Void... params) {
            try {
                // execute runs the request synchronously, which is why it sits in doInBackground.
                // A network IOException is only printed and the file is kept.
                if (ServiceLocator.getAuthManager().uploadCrashReport(file).execute().isSuccessful()) {
                    file.delete();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // No caller uses the task's result, so it returns null.
            return null;
        }
    }
}
