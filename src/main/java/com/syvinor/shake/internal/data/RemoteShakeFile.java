/*
 * Wraps one file URL for Gson under "url"; ShakeReport lists these under "files", and the final
 * class offers only a read accessor.
 */
package com.syvinor.shake.internal.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public final class RemoteShakeFile implements Serializable {

    @Expose
    @SerializedName("url")
    public String url;

    public RemoteShakeFile(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

}
