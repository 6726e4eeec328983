/*
 * Holds the SDK's process-wide state in static fields: the Application, client credentials,
 * current access token, bundle id, and the flags for reporting, registration, archiving and
 * startup. Most setters only assign. setReportingEnabled also fires the global configuration
 * listener, which reattaches dialog features and updates usage sampling through ServiceLocator.
 * isAuthenticated combines the in-memory token with a timestamp kept in ShakePreferences, so
 * setApplication must run first.
 */
package com.syvinor.shake.internal;

import android.app.Application;

import com.syvinor.shake.ShakeGlobalReportConfiguration;
import com.syvinor.shake.internal.data.Branding;

import java.util.concurrent.TimeUnit;

public class AppConfig {

    public static Application application;
    public static boolean archived;
    public static boolean reportingEnabled;
    public static boolean appRegistered;
    public static boolean started;
    /**
     * Only a getter is provided; the field stays null until something assigns it.
     */
    public static Branding branding;
    public static String clientId;
    public static String clientSecret;
    public static String accessToken;
    public static String bundleId;
    /**
     * The null checks let this callback run before ServiceLocator has a dialog service or usage
     * tracker.
     */
    public static ShakeGlobalReportConfiguration globalReportConfiguration = new ShakeGlobalReportConfiguration() {
        @Override
        public void onGlobalConfigurationChanged() {
            DialogManager dialogService = ServiceLocator.getDialogService();

            if (dialogService != null) {
                dialogService.attachShakeFeatures();
            }

            UsageTracker usageTracker = ServiceLocator.getUsageTracker();

            if (usageTracker != null) {
                usageTracker.updateSampling();
            }
        }
    };

    public static Application getApplication() {
        return application;
    }

    public static void setApplication(Application app) {
        application = app;
    }

    public static boolean isArchived() {
        return archived;
    }

    public static void setArchived(boolean isArchived) {
        archived = isArchived;
    }

    public static boolean isReportingEnabled() {
        return reportingEnabled;
    }

    public static void setReportingEnabled(boolean isEnabled) {
        reportingEnabled = isEnabled;
        // Every change to reporting notifies the dialog service and usage tracker at once, even
        // when the value is unchanged.
        globalReportConfiguration.onGlobalConfigurationChanged();
    }

    public static boolean isAppRegistered() {
        return appRegistered;
    }

    public static void setAppRegistered(boolean isRegistered) {
        appRegistered = isRegistered;
    }

    public static boolean isStarted() {
        return started;
    }

    public static void setStarted(boolean isStarted) {
        started = isStarted;
    }

    public static Branding getBranding() {
        return branding;
    }

    public static String getClientId() {
        return clientId;
    }

    public static void setClientId(String id) {
        clientId = id;
    }

    public static String getClientSecret() {
        return clientSecret;
    }

    public static void setClientSecret(String secret) {
        clientSecret = secret;
    }

    public static String getAccessToken() {
        return accessToken;
    }

    public static void setAccessToken(String token) {
        accessToken = token;
    }

    public static String getBundleId() {
        return bundleId;
    }

    public static void setBundleId(String id) {
        bundleId = id;
    }

    public static ShakeGlobalReportConfiguration getGlobalReportConfiguration() {
        return globalReportConfiguration;
    }

    public static void setLastAuthTimestamp(long time) {
        // The timestamp is persisted in preferences, while the token itself lives only in memory.
        ShakePreferences.saveLong(getApplication(), "app_last_auth_timestamp", time);
    }

    public static boolean isAuthenticated() {
        // 59 minutes is 3,540,000 ms, so a timestamp t counts as fresh while t >= now - 3,540,000;
        // a token saved at 10:00 is fresh until 10:59.
        boolean isNewToken =
            ShakePreferences.loadLong(getApplication(), "app_last_auth_timestamp") >= System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(59);
        // After a process restart the stored timestamp may still be fresh, but the token is null,
        // so the result is false.
        boolean isTokenNull = getAccessToken() == null;

        return isNewToken && !isTokenNull;
    }
}
