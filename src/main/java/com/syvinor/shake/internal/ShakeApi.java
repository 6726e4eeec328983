/*
 * Declares the Retrofit endpoints for Shake's server. Files and crash reports go up as one
 * multipart part each, while app registration and reports are sent as request bodies converted by
 * the Retrofit instance that creates this interface.
 */
package com.syvinor.shake.internal;

import com.syvinor.shake.internal.data.AppRegister;
import com.syvinor.shake.internal.data.RemoteShakeFile;
import com.syvinor.shake.internal.data.ShakeReport;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;

public interface ShakeApi {
    /**
     * The server's answer is read into a RemoteShakeFile.
     */
    @Multipart
    @POST("/api/1.0/files")
    Call<RemoteShakeFile> uploadFile(@Part MultipartBody.Part file);

    /**
     * Only the raw response body comes back; callers check the status code.
     */
    @Multipart
    @POST("/api/1.0/files/crash_report")
    Call<ResponseBody> uploadCrashReport(@Part MultipartBody.Part file);

    /**
     * Registers the app described by AppRegister; the response body is left unparsed.
     */
    @POST("/api/1.0/issue_tracking/apps")
    Call<ResponseBody> registerApp(@Body AppRegister appRegister);

    /**
     * The app's bundle id is sent as the bundle_id path segment.
     */
    @POST("/api/1.0/issue_tracking/apps/{bundle_id}")
    Call<ResponseBody> sendReport(@Path("bundle_id") String bundleId, @Body ShakeReport shakeReport);
}
