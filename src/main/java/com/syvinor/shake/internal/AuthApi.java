/*
 * Declares the OAuth2 token endpoint: a form-encoded POST of grant type, client id and secret that
 * returns an Auth body.
 */
package com.syvinor.shake.internal;

import com.syvinor.shake.internal.data.Auth;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/** Authentication API service. */
public interface AuthApi {

    @FormUrlEncoded
    @POST("auth/oauth2/token")
    Call<Auth> requestToken(@Field("grant_type") String grantType,
                            @Field("client_id") String clientId,
                            @Field("client_secret") String clientSecret);
}
