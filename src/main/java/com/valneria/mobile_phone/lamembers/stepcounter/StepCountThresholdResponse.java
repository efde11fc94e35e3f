/*
 * Gson model of the threshold reply. stepCountThresholds is package-private so
 * StepCountThresholdFetcher can read it directly, and it is null when steps_threshold is missing.
 */
package com.valneria.mobile_phone.lamembers.stepcounter;

import com.google.gson.annotations.SerializedName;

public class StepCountThresholdResponse {
    @SerializedName("code")
    private int code;

    @SerializedName("message")
    private String message;

    @SerializedName("steps_threshold")
    int[] stepCountThresholds;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
