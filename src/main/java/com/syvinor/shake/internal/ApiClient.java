/*
 * Builds two Retrofit instances over the same base URL and Gson converter: a plain one for token
 * requests, and one whose OkHttp client adds a bearer token from AppConfig to every call. When an
 * authenticated call returns 401, the interceptor closes that response, fetches a new token
 * synchronously through the plain instance, stores it in AppConfig and repeats the call once. Gson
 * reads and writes only fields marked @Expose, and an HTTP logging interceptor is wired into both
 * clients at level NONE.
 */
package com.syvinor.shake.internal;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.syvinor.shake.internal.data.Auth;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {

    public Retrofit authRetrofit;
    public Retrofit apiRetrofit;

    public ApiClient() {
        // The auth client has no auth interceptor, so token requests are sent
        // without the Authorization header and are never retried on 401.
        OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .addInterceptor(createLoggingInterceptor())
            .build();

        authRetrofit = new Retrofit.Builder()
            .baseUrl(getBaseUrl())
            .client(client)
            .addConverterFactory(createGsonConverterFactory())
            .build();

        // newBuilder keeps the first client's timeouts, logging interceptor and connection pool,
        // then appends the auth interceptor after logging, so logging sees each request before the
        // header is added.
        OkHttpClient authenticatedClient = client.newBuilder()
            .addInterceptor(createAuthInterceptor())
            .build();

        apiRetrofit = new Retrofit.Builder()
            .baseUrl(getBaseUrl())
            .addConverterFactory(createGsonConverterFactory())
            .client(authenticatedClient)
            .build();
    }

    /**
     * The reporting API's address; the system property shake.api.url points it elsewhere, such as
     * at a local stand-in.
     */
    public static String getBaseUrl() {
        // The default applies when the property is unset; Retrofit requires the base URL to end in
        // "/" so relative paths such as "auth/oauth2/token" resolve under it.
        return System.getProperty("shake.api.url", "https://api.reporting-service.example/");
    }

    public final Interceptor createAuthInterceptor() {
        return new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request authenticatedRequest = addAuthHeader(chain);
                Response response = chain.proceed(authenticatedRequest);

                // Only a 401 triggers a refresh, and only one retry is made; a second 401, or any
                // other error code, goes back to the caller as is.
                if (!response.isSuccessful()) {
                    if (response.code() == 401) {
                        // Refresh the token and re-try the request.
                        response.close();
                        refreshAccessToken();
                        // Rebuilt from chain.request(), the request without the header, so the
                        // retry carries only the new token.
                        authenticatedRequest = addAuthHeader(chain);
                        response = chain.proceed(authenticatedRequest);
                    }
                }

                return response;
            }
        };
    }

    /**
     * addHeader appends rather than replaces; a null token goes out as "Bearer null" through
     * string concatenation.
     */
    public final Request addAuthHeader(Interceptor.Chain chain) {
        return chain.request().newBuilder()
            .addHeader("Authorization", "Bearer " + AppConfig.getAccessToken())
            .build();
    }

    /**
     * Runs on the OkHttp thread inside intercept and blocks the original call until the token
     * request finishes. If that request fails or has no body, the old token stays and the retry
     * goes out with it; a network IOException from execute propagates out of intercept to the
     * original caller.
     */
    public final void refreshAccessToken() throws IOException {
        // Directly acquire the AuthApi object from the authRetrofit instance, ensuring
        // that the Authorization header is not added to the token refresh request.
        AuthApi authApi = getAuthApi();
        String grantType = "client_credentials";
        String clientId = AppConfig.getClientId();
        String clientSecret = AppConfig.getClientSecret();

        // Obtain the new access token synchronously.
        retrofit2.Response<Auth> tokenResponse = authApi.requestToken(grantType, clientId, clientSecret).execute();

        if (tokenResponse.isSuccessful() && tokenResponse.body() != null) {
            AppConfig.setAccessToken(tokenResponse.body().getAccessToken());
        }
    }

    public final HttpLoggingInterceptor createLoggingInterceptor() {
        // At NONE nothing is logged; raising the level sends each line to Logcat under the
        // "OkHttp" tag.
        HttpLoggingInterceptor.Level level = HttpLoggingInterceptor.Level.NONE;

        HttpLoggingInterceptor.Logger logger = new HttpLoggingInterceptor.Logger() {
            @Override
            public void log(String message) {
                Log.d("OkHttp", message);
            }
        };

        return new HttpLoggingInterceptor(logger).setLevel(level);
    }

    public final GsonConverterFactory createGsonConverterFactory() {
        // With excludeFieldsWithoutExposeAnnotation, fields lacking @Expose are neither serialized
        // nor deserialized; pretty printing only adds whitespace to request bodies.
        Gson gson = new GsonBuilder()
            .excludeFieldsWithoutExposeAnnotation()
            .setPrettyPrinting()
            .create();

        return GsonConverterFactory.create(gson);
    }

    /**
     * Each call creates a new proxy from authRetrofit, whose client has no auth interceptor.
     */
    public AuthApi getAuthApi() {
        return authRetrofit.create(AuthApi.class);
    }

    public ShakeApi getReportApi() {
        return apiRetrofit.create(ShakeApi.class);
    }
}
