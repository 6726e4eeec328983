/*
 * Fetches an access token, registers the app with the reporting API, and builds upload calls for
 * reports and files. authenticate posts its work to the main looper. A fresh token skips straight
 * to registration; otherwise a token request goes out unless another started less than four
 * seconds earlier. Each failed token request doubles a back-off delay that starts at 5 seconds and
 * calls authenticate again, and a success resets the delay to 0. Registration results are written
 * to AppConfig and ShakePreferences and decide whether stored reports are retried or cleaned up.
 */
package com.syvinor.shake.internal;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.syvinor.shake.internal.data.AppRegister;
import com.syvinor.shake.internal.data.Auth;
import com.syvinor.shake.internal.data.RemoteShakeFile;
import com.syvinor.shake.internal.data.ShakeReport;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

/** Handles authorization and report sending through Shake API. */
public class AuthManager {

    public final AuthApi authApi;
    public final ShakeApi reportApi;

    /**
     * Seconds to wait before the next authenticate run; across failures it goes 0, 5, 10, 20, 40
     * and keeps doubling.
     */
    public long retryDelaySeconds = 0;
    /**
     * Wall-clock start of the last token request; the initial 0 always lies outside the retry
     * window.
     */
    public long lastAuthRequestTime = 0;

    public AuthManager(AuthApi authApi, ShakeApi reportApi) {
        this.authApi = authApi;
        this.reportApi = reportApi;
    }

    /**
     * Content type comes from the file extension, and a file of unknown type goes without one; the
     * form field name is always "file".
     */
    public final MultipartBody.Part createFilePart(File file) {
        String contentType = FileUtils.getMimeType(file.getAbsolutePath());
        return MultipartBody.Part.createFormData(
            "file",
            file.getName(),
            RequestBody.create(
                contentType == null ? null : MediaType.parse(contentType),
                file));
    }

    /**
     * Returns an unexecuted Call; nothing is sent until the caller executes or enqueues it.
     */
    public Call<ResponseBody> uploadCrashReport(File crashFile) {
        MultipartBody.Part filePart = createFilePart(crashFile);
        return reportApi.uploadCrashReport(filePart);
    }

    public Call<RemoteShakeFile> uploadFileForUrl(File file) {
        MultipartBody.Part filePart = createFilePart(file);
        return reportApi.uploadFile(filePart);
    }

    public Call<ResponseBody> createReportCall(ShakeReport jsonReport) {
        // The bundle id is read from AppConfig at call time and passed as is, null included.
        return reportApi.sendReport(AppConfig.getBundleId(), jsonReport);
    }

    public void authenticate(final String clientId, final String clientSecret) {
        // We first need to check if SDK has been initialized,
        // otherwise we won't have an application instance.
        if (!AppStartupHelper.isInitialized(AppConfig.getApplication())){
            return;
        }

        // Posted on the main looper, also when a retry comes from a network callback thread. The
        // delay is the current back-off, 0 on the first try.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // A token under 59 minutes old skips the request, so repeated authenticate calls
                // just register again.
                if (AppConfig.isAuthenticated()) {
                    registerApp();
                    return;
                }

                // A run landing within 4 seconds of the last token request returns without
                // scheduling anything else, so back-to-back authenticate calls send a single
                // request.
                if (isWithinRetryWindow()) {
                    // Wait for retry request.
                    return;
                }

                // Set before enqueue so a second run posted right after sees the window.
                lastAuthRequestTime = System.currentTimeMillis();

                authApi.requestToken("client_credentials", clientId, clientSecret)
                    .enqueue(new Callback<Auth>() {
                        @Override
                        public void onResponse(Call<Auth> call, Response<Auth> response) {
                            // Success needs both a 2xx code and a parsed body; a 2xx with an empty
                            // body takes the back-off path.
                            if (response.isSuccessful() && response.body() != null) {
                                AppConfig.setAccessToken(response.body().getAccessToken());
                                AppConfig.setLastAuthTimestamp(System.currentTimeMillis());
                                registerApp();
                                // Reset so the next failure starts the sequence again at 5
                                // seconds.
                                retryDelaySeconds = 0;

                            } else {
                                ShakeLog.error("Fetching access token failed", new HttpException(response));
                                increaseRetryDelay();
                            }
                        }

                        @Override
                        public void onFailure(Call<Auth> call, Throwable t) {
                            ShakeLog.error("Fetching access token failed", t);
                            increaseRetryDelay();
                        }
                    });
            }
            }, TimeUnit.SECONDS.toMillis(retryDelaySeconds));
    }

    public final boolean isWithinRetryWindow() {
        // Example: lastAuthRequestTime 10,000 ms gives true for now = 13,999 and false from now =
        // 14,000.
        return System.currentTimeMillis() < lastAuthRequestTime + TimeUnit.SECONDS.toMillis(4);
    }

    /**
     * Every failure schedules another authenticate through this method, so retries continue until
     * a token arrives or authenticate finds the SDK uninitialized.
     */
    public final void increaseRetryDelay() {
        // Doubling by self-addition leaves 0 at 0, so the check below starts the sequence at 5.
        retryDelaySeconds += retryDelaySeconds;

        if (retryDelaySeconds == 0) {
            retryDelaySeconds = 5;
        }

        // Retries read credentials from AppConfig, not the values passed to the first authenticate
        // call.
        authenticate(AppConfig.getClientId(), AppConfig.getClientSecret());
    }

    /**
     * Outcomes: success clears archived, marks the app registered and retries stored reports; 404
     * marks it archived and cleans up reports; other HTTP errors change no flags; a network
     * failure marks it unregistered.
     */
    public void registerApp() {
        AppRegister appRegister = new AppRegister();
        appRegister.setBundleId(AppConfig.getBundleId());
        appRegister.setOs("Android");
        appRegister.setPlatform(AppInfo.getPlatformName());

        // Captured once so both callbacks persist to the same Application.
        final Application app = AppConfig.getApplication();

        reportApi.registerApp(appRegister).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful() && response.body() != null) {
                    ShakeLog.debug("Registered app successfully");

                    AppConfig.setArchived(false);
                    ShakePreferences.saveBoolean(app, "is_archived", false);

                    AppConfig.setAppRegistered(true);
                    ShakePreferences.saveBoolean(app, "app_is_registered", true);

                    // The report manager is dereferenced without a null check, so ServiceLocator
                    // must hold one before this response arrives.
                    ServiceLocator
                        .getReportManager()
                        .retryStoredReports(app);

                } else {
                    ShakeLog.debug("Registering app failed", new HttpException(response));

                    if (response.code() == 404) {
                        AppConfig.setArchived(true);
                        ShakePreferences.saveBoolean(app, "is_archived", true);

                        ServiceLocator
                            .getReportManager()
                            .cleanUpReports(app);
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                ShakeLog.debug("Registering app failed");

                // Only a network failure clears the registered flag; HTTP error responses leave it
                // as it was.
                AppConfig.setAppRegistered(false);
                ShakePreferences.saveBoolean(app, "app_is_registered", false);
            }
        });
    }
}
