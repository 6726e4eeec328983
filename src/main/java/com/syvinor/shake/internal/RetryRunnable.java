/*
 * After the retry delay, starts a RetryUploadTask for the scheduler's path and delay, then quits
 * the retry thread that ReportManager holds at that moment.
 */
package com.syvinor.shake.internal;

public class RetryRunnable implements Runnable {
    public final RetryScheduler scheduler;

    public RetryRunnable(RetryScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public void run() {
        new ReportManager.RetryUploadTask(scheduler.path, scheduler.delay).execute();
        ReportManager.getRetryThread().quit();
    }
}
