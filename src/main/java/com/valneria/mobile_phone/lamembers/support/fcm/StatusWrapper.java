/*
 * Gson envelope whose "status" key holds the ApiResult; it stays null when that key is absent.
 */
package com.valneria.mobile_phone.lamembers.support.fcm;

import com.google.gson.annotations.SerializedName;

public class StatusWrapper {
    @SerializedName("status")
    private ApiResult status;

    public ApiResult getStatus() {
        return status;
    }
}
