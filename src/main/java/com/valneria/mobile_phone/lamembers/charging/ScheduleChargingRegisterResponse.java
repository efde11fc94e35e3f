/*
 * Gson target for the register reply. ChargeReporter reads the package-private
 * totalReductionEnergy directly.
 */
package com.valneria.mobile_phone.lamembers.charging;

import com.google.gson.annotations.SerializedName;

public class ScheduleChargingRegisterResponse {
    @SerializedName("total_reduction_energy")
    double totalReductionEnergy; // 合計削減電力

    @SerializedName("code")
    private int code; // エラーコード

    @SerializedName("message")
    private String message; // エラーメッセージ

}
