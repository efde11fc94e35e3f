/*
 * Gson model of the sign-in reply body, pairing the registration result with the status block;
 * either field stays null when its key is absent.
 */
package com.valneria.mobile_phone.lamembers.signin;

import com.google.gson.annotations.SerializedName;

public class ApiResponse {
    @SerializedName("result")
    private RegistrationResult result;

    @SerializedName("status")
    private ResponseStatus status;

    public RegistrationResult getResult() {
        return result;
    }

    public ResponseStatus getStatus() {
        return status;
    }
}
