package com.syvinor.shake.presentation;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.syvinor.shake.R;
import com.syvinor.shake.internal.AppConfig;
import com.syvinor.shake.internal.BugMarkHost;
import com.syvinor.shake.internal.ShakeLog;
import com.syvinor.shake.internal.ReportLifecycleListener;
import com.syvinor.shake.internal.ReportSession;
import com.syvinor.shake.internal.ReportState;
import com.syvinor.shake.internal.ServiceLocator;
import com.syvinor.shake.internal.ShakePreferences;
import com.syvinor.shake.internal.data.BlackBox;
import com.syvinor.shake.internal.data.ShakeReport;

/**
 * Main activity of shake. All other fragments are instantiated inside this activity.
 */
public class ShakeActivity extends Activity implements BugMarkHost, ReportSession {

    // Shake report, filled by the polling in loadReportAfter
    public ShakeReport report = null;

    /**
     * Filled by BlackBoxLoader; stays null until it delivers.
     */
    public BlackBox blackBox = null;
    /**
     * Starts unsaved with empty description and email, so fragments shown before any setState see
     * blank fields.
     */
    public ReportState reporterInfo = new ReportState(false, "", "");
    /**
     * Set to true once the user deletes the screenshot on the wrap-up screen; the submit handler
     * then sends no screenshot path.
     */
    public boolean screenshotDeleted = false;

    /**
     * The report is polled from the dialog service while the black box is looked up in the
     * background on the usage tracker.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shake_activity);

        // load the report from the dialog service
        loadReportAfter(500);

        new BlackBoxLoader().execute();

        // Assumes the launching intent always carries extras; a missing bundle throws here.
        Bundle args = getIntent().getExtras();
        String screenshotPath = args.getString("KEY_SCREENSHOT_FILE_PATH");

        // Both branches show BugMarkFragment with the same screenshot path; only the
        // reporting-disabled flag differs.
        if (AppConfig.isArchived()) {
            showBugMarkReportingDisabled(screenshotPath);
        } else {
            showBugMark(screenshotPath);
        }
    }

    @Override
    public ShakeReport getReport() {
        return report;
    }

    /**
     * Repeats every 500 ms while the dialog service has no report yet, so it never stops if
     * none ever appears and the decor view stays attached.
     */
    public final void loadReportAfter(long delayMillis) {
        // postDelayed on the decor view runs on the UI thread and only while that view is
        // attached.
        final View root = getWindow().getDecorView().getRootView();
        root.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The service is read twice, so the value stored may differ from the one checked
                // here if it changes in between.
                long delay = (ServiceLocator.getDialogService().getCurrentReport() != null) ? 0 : 500;
                if (delay != 0) {
                    loadReportAfter(delay);
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ShakeActivity.this.report = ServiceLocator.getDialogService().getCurrentReport();
                        }
                    });
                }
            }
        }, delayMillis);
    }

    /**
     * Adds rather than replaces, so earlier fragments stay in the container beneath the new one.
     */
    public void showBugMark(String screenshotPath) {
        // Send path to screenshot and pass it further to all fragments
        Bundle args = new Bundle();
        args.putString("KEY_SCREENSHOT_FILE_PATH", screenshotPath);

        BugMarkFragment fragment = new BugMarkFragment();
        fragment.setArguments(args);

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.fragment_wrapper, fragment, BugMarkFragment.class.getSimpleName());
        // The back-stack name matches the fragment tag, which lets closeTopFragment and
        // reopenPreviousFragment find a fragment from its back-stack entry.
        fragmentTransaction.addToBackStack(BugMarkFragment.class.getSimpleName());
        fragmentTransaction.commit();
        // commit() is asynchronous, so the back stack here still ends at the previous top. The
        // fragment being covered is the one whose onClose runs, not the one just added.
        closeTopFragment();
    }

    public void showBugMarkReportingDisabled(String screenshotPath) {
        // Send path to screenshot and pass it further to all fragments
        Bundle args = new Bundle();
        args.putString("KEY_SCREENSHOT_FILE_PATH", screenshotPath);
        args.putBoolean("KEY_REPORTING_DISABLED", true);

        BugMarkFragment fragment = new BugMarkFragment();
        fragment.setArguments(args);

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.fragment_wrapper, fragment, BugMarkFragment.class.getSimpleName());
        fragmentTransaction.addToBackStack(BugMarkFragment.class.getSimpleName());
        fragmentTransaction.commit();
        closeTopFragment();
    }

    /**
     * Stores the path in the report as well, so the serialized copy passed on carries the
     * screenshot.
     */
    @Override
    public void showWrapUp(String screenshotPath, ShakeReport report) {
        // Send path to screenshot and pass it further to all fragments
        Bundle args = new Bundle();
        report.setLocalScreenshot(screenshotPath);
        args.putString("KEY_SCREENSHOT_FILE_PATH", screenshotPath);
        // The fragment receives a serialized copy, so later changes to this report object are not
        // guaranteed to reach it.
        args.putSerializable("KEY_SHAKE_REPORT", report);

        WrapUpFragment fragment = new WrapUpFragment();
        fragment.setArguments(args);

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.fragment_wrapper, fragment, WrapUpFragment.class.getSimpleName());
        fragmentTransaction.addToBackStack(WrapUpFragment.class.getSimpleName());
        fragmentTransaction.commit();
        closeTopFragment();
    }

    @Override
    public void showInspect(String screenshotPath, ShakeReport report) {
        // Send path to screenshot and pass it further to all fragments
        Bundle args = new Bundle();
        report.setLocalScreenshot(screenshotPath);
        args.putString("KEY_SCREENSHOT_FILE_PATH", screenshotPath);
        args.putSerializable("KEY_SHAKE_REPORT", report);

        InspectFragment fragment = new InspectFragment();
        fragment.setArguments(args);

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.fragment_wrapper, fragment, InspectFragment.class.getSimpleName());
        fragmentTransaction.addToBackStack(InspectFragment.class.getSimpleName());
        fragmentTransaction.commit();
        closeTopFragment();
    }

    /**
     * With a single entry, popping would leave an empty container, so the activity finishes
     * instead. The touch log gets the dismissed marker first.
     */
    @Override
    public void onBackPressed() {
        if (getFragmentManager().getBackStackEntryCount() == 1) {
            ServiceLocator.getTouchService().recordShakeResult(false);
            finish();
        } else {
            // Reopens the fragment that will be revealed before the pop, while the top entry is
            // still on the stack.
            reopenPreviousFragment();
            super.onBackPressed();
        }
    }

    @Override
    public void goBack() {
        onBackPressed();
    }

    @Override
    public void close() {
        // The way out of a submitted report: unlike onBackPressed, this queues the success banner
        // and records no touch marker.
        ServiceLocator.getDialogService().markReportPending();
        finish();
    }

    @Override
    public BlackBox getBlackBox() {
        return blackBox;
    }

    /**
     * Only the email is stored in preferences; the description lives in memory for this activity
     * only.
     */
    @Override
    public void setState(ReportState reportState) {
        ShakePreferences.saveString(this, "KEY_REPORTER_EMAIL", reportState.getEmail());
        reporterInfo = reportState;
    }

    /**
     * The email is always reloaded from preferences, overwriting whatever email the in-memory
     * state held.
     */
    @Override
    public ReportState getState() {
        reporterInfo.setEmail(ShakePreferences.loadString(this, "KEY_REPORTER_EMAIL"));
        return reporterInfo;
    }

    @Override
    public boolean isScreenshotDeleted() {
        return this.screenshotDeleted;
    }

    @Override
    public void setScreenshotDeleted(boolean deleted) {
        this.screenshotDeleted = deleted;
    }

    public final void reopenPreviousFragment() {
        // Second from the top is the entry a back press will show.
        int index = getFragmentManager().getBackStackEntryCount() - 2;

        if (index >= 0) {
            FragmentManager.BackStackEntry backEntry = getFragmentManager().getBackStackEntryAt(index);
            String tag = backEntry.getName();
            // Every fragment added through the show methods must implement
            // ReportLifecycleListener; any other fragment under its tag throws ClassCastException.
            ReportLifecycleListener fragment = (ReportLifecycleListener) getFragmentManager().findFragmentByTag(tag);

            fragment.onOpen();
        }
    }

    public final void closeTopFragment() {
        int index = getFragmentManager().getBackStackEntryCount() - 1;

        if (index >= 0) {
            FragmentManager.BackStackEntry backEntry = getFragmentManager().getBackStackEntryAt(index);
            String tag = backEntry.getName();
            ReportLifecycleListener fragment = (ReportLifecycleListener) getFragmentManager().findFragmentByTag(tag);

            fragment.onClose();
        }
    }

    /**
     * Errors are logged and reported as null, so onPostExecute then sets a null black box.
     */
    public class BlackBoxLoader extends AsyncTask<Void, Void, BlackBox> {

        @Override
        public BlackBox doInBackground(Void... params) {
            try {
                return ServiceLocator.getUsageTracker().buildBlackBox();
            } catch (Throwable e) {
                ShakeLog.error("Failed retrieving blackbox data", e);
                return null;
            }
        }

        @Override
        public void onPostExecute(BlackBox blackBox) {
            super.onPostExecute(blackBox);
            ShakeActivity.this.blackBox = blackBox;
        }

    }

}
