/*
 * Fills the report with the user's description, email and screenshot path on a background thread.
 * When the report has a log, system and touch events from one shared start time are attached. The
 * report is then handed to ReportManager and the view is dismissed. The onSuccess and onFailure
 * callbacks also dismiss the view after a null check.
 */
package com.syvinor.shake.internal;

import android.content.Context;

import com.syvinor.shake.internal.data.ShakeReport;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Handles data transfer between {@code View} and {@code Model}. */
public class ReportController
    extends BasePresenter<Dismissable>
    implements BugReportMarker, ResultCallback {

    public Context context;
    public ShakeReport report;
    public ReportManager reportUploader;
    public AppLifecycleTracker systemEventsTracker;
    public TouchEventTracker touchEventsTracker;
    /**
     * A cached pool creates threads as needed and reuses idle ones, so each submission runs off
     * the caller's thread.
     */
    public ExecutorService executor;

    public ReportController(Context context, ShakeReport report, ReportManager reportUploader, AppLifecycleTracker systemEventsTracker, TouchEventTracker touchEventsTracker) {
        this.context = context;
        this.report = report;
        this.reportUploader = reportUploader;
        this.systemEventsTracker = systemEventsTracker;
        this.touchEventsTracker = touchEventsTracker;
        this.executor = Executors.newCachedThreadPool();
    }

    public void submitReport(final String description, final String testerEmail, final String localScreenshot) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Records the shake as a positive result before the report is filled in.
                touchEventsTracker.recordShakeResult(true);
                report.setDescription(description);
                // Title and description both take the description text.
                report.setTitle(description);
                report.setTesterEmail(testerEmail);
                report.setLocalScreenshot(localScreenshot);

                // A report without a log skips event collection and is sent with only the fields
                // set above.
                if (report.getLog() != null) {
                    // System and touch events are loaded from the same starting timestamp
                    String earliestTimestamp = systemEventsTracker.getTracker().getLastStateTimestamp();

                    report.getLog().setSystemEvents(systemEventsTracker.getTracker().getEventsSince(earliestTimestamp));
                    report.getLog().setTouchEvents(touchEventsTracker.loadEvents(earliestTimestamp));
                }

                reportUploader.sendReport(context, report, null);
                // Runs on the executor thread right after sendReport returns.
                view.dismiss();
            }
        });
    }

    @Override
    public void onSuccess() {
        if (view != null) {
            view.dismiss();
        }
    }

    @Override
    public void onFailure() {
        if (view != null) {
            view.dismiss();
        }
    }
}
