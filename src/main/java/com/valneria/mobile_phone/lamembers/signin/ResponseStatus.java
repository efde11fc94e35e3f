/*
 * Status block of a sign-in reply as mapped by Gson. SignInTokenHelper logs errordetailcode and
 * erroritem for an unsuccessful reply. returnmessage is mapped but has no getter, and returncode
 * reads 0 if its key is absent.
 */
package com.valneria.mobile_phone.lamembers.signin;

import com.google.gson.annotations.SerializedName;

public class ResponseStatus {
    @SerializedName("errordetailcode")
    private String errorDetailCode;

    @SerializedName("erroritem")
    private String errorItem;

    @SerializedName("returncode")
    private int returnCode;

    @SerializedName("returnmessage")
    private String returnMessage;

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
