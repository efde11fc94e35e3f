/*
 * Holds the outcome of one sign-in attempt for the callback: the parsed reply body, which may be
 * null, and a flag that is set only when the request threw an exception.
 */
package com.valneria.mobile_phone.lamembers.signin;

import com.google.gson.annotations.SerializedName;

public class ApiResult {
    @SerializedName("responseResult")
    private final ApiResponse responseResult;

    /**
     * False whenever any HTTP reply arrived, including 4xx and 5xx replies.
     */
    @SerializedName("isNetworkError")
    private final boolean isNetworkError;

    public ApiResult(ApiResponse responseResult, boolean isNetworkError) {
        this.responseResult = responseResult;
        this.isNetworkError = isNetworkError;
    }

    public boolean isNetworkError() {
        return isNetworkError;
    }

    public ApiResponse getResponseResult() {
        return responseResult;
    }
}
