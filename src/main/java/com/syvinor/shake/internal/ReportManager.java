/*
 * Saves each report as a serialized object in its own folder under a private "reports" directory,
 * uploads its screenshot, attached files and then the report, and deletes the folder once the
 * server accepts it. sendReport runs SendReportTask, which stages the report, prunes stored events
 * and tries one upload, while retryStoredReports walks the stored folders. A failed upload while
 * online goes to scheduleRetry, which gives a RetryScheduler to a fresh RetryThread. That thread
 * posts a delayed RetryRunnable to the shared handler, which starts a RetryUploadTask.
 * retryDelays, keyed by report path, carries the growing delay between rounds.
 */
package com.syvinor.shake.internal;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.google.gson.Gson;
import com.syvinor.shake.internal.data.Log;
import com.syvinor.shake.internal.data.NetworkRequest;
import com.syvinor.shake.internal.data.RemoteShakeFile;
import com.syvinor.shake.internal.data.ShakeReport;
import com.syvinor.shake.internal.data.TouchEvent;
import com.syvinor.shake.report.ShakeFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import okhttp3.ResponseBody;

import retrofit2.Response;

public class ReportManager {

    /**
     * Holds only the most recently started retry thread, and each new retry replaces it.
     */
    public static RetryThread retryThread;
    /**
     * Synchronized because RetryUploadTask writes it when it finishes while startRetryThread reads
     * it when scheduling; a path's entry is removed once that path uploads.
     */
    public static Map<String, Long> retryDelays = Collections.synchronizedMap(new HashMap<String, Long>());
    /**
     * Created with no Looper argument, so it uses the Looper of the thread that first loads this
     * class; RetryScheduler posts delayed retries to it.
     */
    public static final Handler handler = new Handler();

    public void cleanUpReports(Context context) {
        FileUtils.deleteRecursively(ensureReportsDir(context));
    }

    public void sendReport(Context context, ShakeReport shakeReport, ResultCallback callback) {
        new SendReportTask(context, shakeReport, callback).execute();
    }

    public void retryStoredReports(Context context) {
        new RetryStoredReportsTask(context).execute();
    }

    public static File ensureReportsDir(Context context) {
        // getDir already creates the directory when needed, and mkdirs is a further guarantee.
        File reportsDir = context.getDir("reports", Context.MODE_PRIVATE);
        reportsDir.mkdirs();
        return reportsDir;
    }

    public static File createReportDir(Context context) {
        File reportsDir = ensureReportsDir(context);
        // The current time in milliseconds in the folder name gives each staged report its own
        // folder.
        File reportDir = new File(reportsDir, "report" + FileUtils.getCurrentTimeMillis());
        reportDir.mkdirs();
        return reportDir;
    }

    public static File getReportsDir(Context context) {
        return ensureReportsDir(context);
    }

    public static void startRetryThread(File reportFile) {
        String path = reportFile.getAbsolutePath();
        // With no entry yet the delay is 5, doubled to 10 seconds; if that retry fails,
        // RetryUploadTask stores 10, so the next round waits 20, then 40, and so on.
        Long delaySeconds = retryDelays.get(path);

        if (delaySeconds == null) {
            delaySeconds = 5L;
        }

        delaySeconds += delaySeconds;

        // The previous retry thread still runs the task it was given, then ends.
        if (retryThread != null) retryThread.quitSafely();
        retryThread = new RetryThread("RetryWorkerThread");
        RetryScheduler scheduler = new RetryScheduler(delaySeconds, path);

        // start must come before initHandler, because getLooper waits for the started thread to
        // prepare its Looper, and postTask needs the handler that initHandler creates.
        retryThread.start();
        retryThread.initHandler();
        retryThread.postTask(scheduler);
    }

    // SendReportTask

    public static class SendReportTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * The weak reference lets the task finish without keeping a context alive, so every use
         * first checks that it is still present.
         */
        public WeakReference<Context> contextRef;
        public final ShakeReport shakeReport;
        public ResultCallback callback;

        public SendReportTask(Context context, ShakeReport shakeReport, ResultCallback callback) {
            contextRef = new WeakReference<>(context);
            this.shakeReport = shakeReport;
            this.callback = callback;
        }

        @Override
        public Boolean doInBackground(Void... arg0) {
            // Stays false if the context is gone, but onPostExecute then skips the callback too.
            boolean success = false;

            if (contextRef != null && contextRef.get() != null) {
                File reportDir = ReportManager.getNewReportDir(contextRef.get());
                // The report is written to disk before any network call, so a failed upload leaves
                // a stored copy for later retries.
                File reportFile = stageReport(shakeReport, reportDir);

                EventRecorder store = ServiceLocator.getEventRecorder();
                // The last recorded state timestamp is the cutoff for each delete below.
                String actualTimestamp = ServiceLocator.getEventService()
                        .getTracker().getLastStateTimestamp();

                // Events older than the last state timestamp are pruned from every event stream
                // before upload.
                store.deleteNetworkRequestsBefore(actualTimestamp);
                store.deleteSystemEventsBefore(actualTimestamp);
                store.deleteTouchEventsBefore(actualTimestamp);
                store.deleteViewControllerEventsBefore(actualTimestamp);

                // a report that stays stored while offline also counts as success
                if (uploadReportFile(reportFile) || !AppStartupHelper.isOnline(contextRef.get())) {
                    success = true;
                } else {
                    // Reached only when online and the upload failed, so retries are scheduled
                    // only when a network was present.
                    scheduleRetry(reportFile);
                }
            }

            return success;
        }

        @Override
        public void onPostExecute(Boolean reportStored) {
            super.onPostExecute(reportStored);

            // Runs on the main thread and only while the context is alive; reportStored is true
            // after an upload, an archive on 403, or offline storage.
            if (contextRef != null && contextRef.get() != null && callback != null) {
                if (reportStored) {
                    callback.onSuccess();
                } else {
                    callback.onFailure();
                }
            }
        }
    }

    // RetryStoredReportsTask

    public static class RetryStoredReportsTask extends AsyncTask<Void, Void, Void> {

        public WeakReference<Context> contextRef;

        public RetryStoredReportsTask(Context context) {
            contextRef = new WeakReference<>(context);
        }

        @Override
        public Void doInBackground(Void... params) {
            if (contextRef != null && contextRef.get() != null) {
                File reportsDir = ReportManager.getReportsDir(contextRef.get());
                // Each entry is treated as a report folder, and one without report.object is
                // skipped; failures while offline are left stored and not scheduled.
                for (File dir : reportsDir.listFiles()) {
                    File reportFile = new File(dir, "report.object");
                    if (reportFile.exists() && !uploadReportFile(reportFile)) {
                        if (AppStartupHelper.isOnline(contextRef.get())) {
                            scheduleRetry(reportFile);
                        }
                    }
                }
            }
            return null;
        }
    }

    // Report Upload and Retry classes

    public static boolean uploadReport(File reportFile) {
        // readReport yields null on any read or class error, which counts as failure and leaves
        // the folder untouched.
        ShakeReport shakeReport = readReport(reportFile);

        if (shakeReport == null) {
            return false;
        }

        AuthManager auth = ServiceLocator.getAuthManager();

        // The screenshot goes first, and a failure here returns false without rewriting the stored
        // object, so the next attempt starts with the screenshot again.
        if (!TextUtils.isEmpty(shakeReport.getLocalScreenshot())) {
            File file = new File(shakeReport.getLocalScreenshot());
            try {
                Response<RemoteShakeFile> response = auth.uploadFileForUrl(file).execute();
                if (!response.isSuccessful()) {
                    return false;
                }
                String screenshotUrl = response.body().getUrl();
                // Clearing the local path and deleting the file keeps a later rewrite of the
                // report from sending the screenshot twice.
                shakeReport.setLocalScreenshot("");
                shakeReport.setRemoteScreenshot(screenshotUrl);
                file.delete();
            } catch (IOException e) {
                return false;
            }
        }

        try {
            // The two lists advance together: each uploaded file leaves the local list, is deleted
            // from disk and its URL joins the remote list, so a requeued report keeps the files
            // already sent.
            ListIterator<ShakeFile> localFiles = shakeReport.getLocalFiles().listIterator();
            ListIterator<RemoteShakeFile> remoteFiles = shakeReport.getRemoteFiles().listIterator();

            while (localFiles.hasNext()) {
                File localFile = localFiles.next().getFile();
                Response<RemoteShakeFile> uploadResponse = auth.uploadFileForUrl(localFile).execute();
                if (!uploadResponse.isSuccessful()) {
                    // Rewrites the report with the progress so far and returns false.
                    return requeueReport(reportFile, shakeReport);
                }
                String url = uploadResponse.body().getUrl();
                localFiles.remove();
                localFile.delete();
                remoteFiles.add(new RemoteShakeFile(url));
            }

            if (shakeReport.getLog() != null) {
                // keep only touch events that have a timestamp
                List<TouchEvent> timedTouchEvents = new ArrayList<>();
                for (TouchEvent ev : shakeReport.getLog().getTouchEvents()) {
                    if (!Strings.isNullOrEmpty(ev.getTimestamp())) {
                        timedTouchEvents.add(ev);
                    }
                }
                // The filtered list replaces the original, so the trimming loop can parse the
                // first touch timestamp.
                shakeReport.getLog().setTouchEvents(timedTouchEvents);
                try {
                    ShakeLog.info("Report size: " + new Gson().toJson(shakeReport).getBytes("UTF-8").length);
                    if (shakeReport.getLog() != null) {
                        // The limit is 5 * 1024 * 1024 = 5,242,880 bytes of UTF-8 JSON, and the
                        // report is serialized again on every check.
                        if (new Gson().toJson(shakeReport).getBytes("UTF-8").length >= 5 * 1024 * 1024) {
                            // Event timestamps must match this pattern, because a ParseException
                            // ends trimming at once and the report is sent at its current size.
                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.US);
                            format.setTimeZone(TimeZone.getDefault());
                            // drop the oldest event until the report is small enough
                            while (new Gson().toJson(shakeReport).getBytes("UTF-8").length >= 5 * 1024 * 1024) {
                                Map<Long, List> events;
                                // The TreeMap orders streams by the parsed time of their first
                                // event, ascending, so its first entry is the stream with the
                                // oldest head; streams with equal first times share a key, and the
                                // one put later wins.
                                events = new TreeMap<>();
                                Log log = shakeReport.getLog();
                                // A stream is a candidate only if it is non-null, non-empty and
                                // its first timestamp is non-empty, and that first element is
                                // taken as its oldest.
                                if (log.getTouchEvents()!=null)
                                    if (log.getTouchEvents().size() > 0)
                                        if (!log.getTouchEvents().get(0).getTimestamp().equals("")) {
                                            Date dt = format.parse(log.getTouchEvents().get(0).getTimestamp());
                                            events.put(dt.getTime(), log.getTouchEvents());
                                        }

                                if (log.getNetworkRequests()!=null)
                                    if (log.getNetworkRequests().size() > 0)
                                        if(!log.getNetworkRequests().get(0).getTimestamp().equals(""))
                            {
                                    NetworkRequest obj = log.getNetworkRequests().get(0);
                                    Date dt2 = format.parse(obj.getTimestamp());
                                    events.put(dt2.getTime(), log.getNetworkRequests());
                            }

                                if (log.getSystemEvents()!=null)
                                    if (log.getSystemEvents().size() > 0)
                                        if(!log.getSystemEvents().get(0).getTimestamp().equals(""))
                                    {
                                            Date dat = format.parse(log.getSystemEvents().get(0).getTimestamp());
                                            events.put(dat.getTime(), log.getSystemEvents());
                                    }

                                if (log.getViewControllerHistory()!=null)
                                    if (log.getViewControllerHistory().size() > 0)
                                        if(!log.getViewControllerHistory().get(0).getTimestamp().equals("")){
                                    Date dati = format.parse(log.getViewControllerHistory().get(0).getTimestamp());
                                    events.put(dati.getTime(), log.getViewControllerHistory());
                                }

                                if (log.getLogEvents()!=null)
                                    if (log.getLogEvents().size() > 0)
                                        if(!log.getLogEvents().get(0).getTimestamp().equals("")){
                                                Date dati = format.parse(log.getLogEvents().get(0).getTimestamp());
                                        events.put(dati.getTime(), log.getLogEvents());
                                    }

                                android.util.Log.i("ReportManager", "events:" + events);
                                if (events.size() > 0) {
                                    // Removes one event per pass: a touch head at 10:00:01 and a
                                    // network head at 10:00:00 remove the network request, and
                                    // then the size is measured again.
                                    List<?> oldestEvents = events.entrySet().iterator().next().getValue();
                                    oldestEvents.remove(0);
                                } else {
                                    android.util.Log.i("ReportManager", "break loop");
                                    // With no usable stream head nothing can be removed, so the
                                    // loop ends and the oversized report is sent as is.
                                    break;
                                }
                            }
                        }

                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            // The report body is sent only after every attached file has a remote URL.
            Response<ResponseBody> reportResponse = auth.createReportCall(shakeReport).execute();
            if (reportResponse.isSuccessful()) {
                // Success deletes the whole report folder, including its staged copies.
                FileUtils.deleteRecursively(reportFile.getParentFile());
                return true;
            } else if(reportResponse.code() == 403) { // mark as archived and delete the report
                // A 403 marks the app archived and drops the report rather than retrying, and
                // returns true so callers treat the report as done.
                return archiveReport(reportFile);
            } else {
                return requeueReport(reportFile, shakeReport);
            }

        } catch (IOException e) {
            // An I/O failure while sending files or the report requeues it with progress saved.
            return requeueReport(reportFile, shakeReport);
        }
    }

    public static boolean uploadReportFile(File reportFile) {
        return uploadReport(reportFile);
    }

    public static File getNewReportDir(Context context) {
        return createReportDir(context);
    }

    public static File stageReport(ShakeReport shakeReport, File destReportDir) {
        return stageReportFiles(shakeReport, destReportDir);
    }

    public static File stageReportFiles(ShakeReport shakeReport, File destReportDir) {
        // The screenshot is copied into the report folder as screenshot.jpg, and the report then
        // points to that copy.
        if (!TextUtils.isEmpty(shakeReport.getLocalScreenshot())) {
            File source = new File(shakeReport.getLocalScreenshot());
            File dest = new File(destReportDir, "screenshot.jpg");
            FileUtils.copyFile(source, dest, true);
            shakeReport.setLocalScreenshot(dest.getAbsolutePath());
        }

        int i = 0;
        int removed = 0;
        List<ShakeFile> source = shakeReport.getLocalFiles();
        // A shallow copy holding the same ShakeFile objects, so setFile below also shows up in
        // dest, while removals change only dest.
        List<ShakeFile> dest = new ArrayList<>(shakeReport.getLocalFiles());

        while (i < source.size()) {
            ShakeFile sf = source.get(i);
            File fileSource = sf.getFile();
            File fileDest = new File(destReportDir, sf.getName() + "." + MimeTypeMap.getFileExtensionFromUrl(fileSource.getAbsolutePath()));

            if (sf.exists()) {
                FileUtils.copyFile(fileSource, fileDest, false);
                sf.setFile(fileDest);
            } else {
                // earlier removals shift the positions in the copy
                dest.remove(i - removed);
                removed++;
            }
            i += 1;
        }

        shakeReport.setLocalFiles(dest);

        File reportFile = new File(destReportDir, "report.object");
        // Written last, so the object records the copied paths and not the originals.
        writeReport(reportFile, shakeReport);

        return reportFile;
    }

    public static boolean archiveReport(File reportFile) {
        // The archived flag is set and stored before the report directory is deleted.
        AppConfig.setArchived(true);
        ShakePreferences.saveBoolean(AppConfig.getApplication(), "is_archived", true);
        FileUtils.deleteRecursively(reportFile.getParentFile());
        return true;
    }

    public static boolean requeueReport(File reportFile, ShakeReport shakeReport) {
        File destReportDir = reportFile.getParentFile();
        // The old object file is removed, then stageReportFiles rewrites it in the same folder
        // from the in-memory report, which already holds uploaded URLs and the cleared screenshot
        // path.
        reportFile.delete(); // delete the stored object file
        stageReportFiles(shakeReport, destReportDir);

        // Always false, so callers treat the report as unsent and may schedule a retry.
        return false;
    }

    public static void scheduleRetry(File reportFile) {
        startRetryThread(reportFile);
    }

    public static class RetryUploadTask extends AsyncTask<Void, Void, Boolean> {

        public String path;
        public Long delay;

        public RetryUploadTask(String filePath, Long delay) {
            this.path = filePath;
            this.delay = delay;
        }

        @Override
        public Boolean doInBackground(Void... params) {
            File reportFile = new File(path);
            // Runs the full upload again from the stored object, while the delay is only carried
            // forward.
            return ReportManager.uploadReportFile(reportFile);
        }

        @Override
        public void onPostExecute(Boolean success) {
            super.onPostExecute(success);

            if (!success) {
                // Stores this round's delay so the next startRetryThread doubles it, and success
                // forgets it, so a later failure of the same path starts again at 10 seconds.
                ReportManager.getRetryDelays().put(this.path, delay);
                scheduleRetry(new File(path));
            } else {
                ReportManager.getRetryDelays().remove(this.path);
            }
        }
    }

    public static void writeReport(File reportFile, ShakeReport shakeReport) {
        // Write errors are only printed, and stageReportFiles still returns the file path.
        try {
            FileOutputStream fileOut = new FileOutputStream(reportFile);
            ObjectOutputStream out = new ObjectOutputStream(fileOut);
            out.writeObject(shakeReport);
            out.close();
            fileOut.close();
        } catch (IOException i) {
            i.printStackTrace();
        }
    }

    public static ShakeReport readReport(File reportFile) {
        ShakeReport shakeReport = null;
        try {
            FileInputStream fileIn = new FileInputStream(reportFile);
            ObjectInputStream in = new ObjectInputStream(fileIn);
            // The stored object must deserialize as a ShakeReport, or the error is printed and
            // null is returned.
            shakeReport = (ShakeReport) in.readObject();
            in.close();
            fileIn.close();
        } catch (IOException i) {
            i.printStackTrace();
        } catch (ClassNotFoundException c) {
            c.printStackTrace();
        }
        return shakeReport;
    }

    public static RetryThread getRetryThread() {
        return retryThread;
    }

    public static Map getRetryDelays() {
        return retryDelays;
    }

    public static Handler getHandler() {
        return handler;
    }

    public static class RetryThread extends HandlerThread {

        public Handler handler;

        public RetryThread(String str) {
            super(str);
        }

        public void initHandler() {
            // getLooper waits until the started thread has its Looper, so this call must follow
            // start.
            this.handler = new Handler(getLooper());
        }

        public void postTask(Runnable task) {
            // Runs the task on this thread's Looper, which needs initHandler first.
            this.handler.post(task);
        }

    }

}
