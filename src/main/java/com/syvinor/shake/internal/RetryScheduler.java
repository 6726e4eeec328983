/*
 * Runs on the retry thread and posts a RetryRunnable to ReportManager's shared handler after delay
 * seconds, so 10 becomes 10000 milliseconds.
 */
package com.syvinor.shake.internal;

public final class RetryScheduler implements Runnable {

    public final long delay;
    public final String path;

    public RetryScheduler(long delaySeconds, String reportFilePath) {
        this.delay = delaySeconds;
        this.path = reportFilePath;
    }

    @Override
    public void run() {
        ShakeLog.debug("Upload failed, retrying in " + this.delay);
        ReportManager.getHandler().postDelayed(new RetryRunnable(this), delay * 1000L);
    }

}
