package com.valneria.mobile_phone.lamembers.support.fcm;

import com.google.gson.annotations.SerializedName;

/**
 * getResponseResult returns the networkError flag and getNetworkError returns the StatusWrapper.
 */
public class RegistResult {
    @SerializedName("responseResult")
    private final StatusWrapper responseResult;
    @SerializedName("isNetworkError")
    private final boolean networkError;

    public RegistResult(StatusWrapper responseResult, boolean networkError) {
        this.responseResult = responseResult;
        this.networkError=networkError;
    }
    public boolean getResponseResult() {
        return networkError;
    }
    public StatusWrapper getNetworkError() {
        return responseResult;
    }

}
