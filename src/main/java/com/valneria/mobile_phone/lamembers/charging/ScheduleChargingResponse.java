/*
 * Gson target for the schedule fetch. ScheduledChargingSender reads the package-private fields
 * directly, and starttime and endtime must be text that LocalTime.parse accepts, such as 13:00.
 */
package com.valneria.mobile_phone.lamembers.charging;

import com.google.gson.annotations.SerializedName;

public class ScheduleChargingResponse {
    @SerializedName("all_reduction_energy")
    int allReductionEnergy;

    @SerializedName("starttime")
    String starttime;

    @SerializedName("endtime")
    String endtime;

    @SerializedName("collaborator")
    double collaborator;

    @SerializedName("code")
    private int code; // エラーコード

    @SerializedName("message")
    private String message; // エラーメッセージ


    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
