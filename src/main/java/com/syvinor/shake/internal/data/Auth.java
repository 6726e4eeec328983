/*
 * Gson fills accessToken from the access_token key, and the getter returns it unchanged.
 */
package com.syvinor.shake.internal.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Token answer of the authentication API.
 */
public class Auth {

    @Expose
    @SerializedName("access_token")
    public String accessToken;

    public String getAccessToken() {
        return accessToken;
    }

}
