/*
 * Outcome of one push-token registration attempt. It holds the response wrapper, which may be
 * null, and whether an exception stopped any response from arriving. The Gson names fix the JSON
 * keys used if it is serialized.
 */
package com.valneria.mobile_phone.lamembers.support.fcm;

import com.google.gson.annotations.SerializedName;

public class RegistResult {
    @SerializedName("responseResult")
    private final StatusWrapper responseResult;
    @SerializedName("isNetworkError")
    private final boolean networkError;

    public RegistResult(StatusWrapper responseResult, boolean networkError) {
        this.responseResult = responseResult;
        this.networkError=networkError;
    }
    public boolean isNetworkError() {
        return networkError;
    }
    public StatusWrapper getResponseResult() {
        return responseResult;
    }

}
