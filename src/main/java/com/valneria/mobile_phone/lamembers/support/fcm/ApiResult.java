/*
 * Gson model of the status block in an API response. It maps lowercase JSON keys to a return code,
 * a message and error details, and absent keys keep 0 or null.
 */
package com.valneria.mobile_phone.lamembers.support.fcm;

import com.google.gson.annotations.SerializedName;

public class ApiResult {
    @SerializedName("returncode")
    private int returnCode;
    @SerializedName("returnmessage")
    private String returnMessage;

    @SerializedName("errordetailcode")
    private String errorDetailCode;

    @SerializedName("erroritem")
    private String errorItem;

    public String getErrorDetailCode() {
        return errorDetailCode;
    }
    public String getErrorItem() {
        return errorItem;
    }
    public int getReturnCode() {
        return returnCode;
    }
}
