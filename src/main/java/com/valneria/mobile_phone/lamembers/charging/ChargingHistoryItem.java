/*
 * Gson-serialized element of the register request's data array. It is filled only through setters
 * and read only by Gson, under the same keys that ChargingHistoryHelper writes.
 */
package com.valneria.mobile_phone.lamembers.charging;

import com.google.gson.annotations.SerializedName;

public class ChargingHistoryItem {
    @SerializedName("starttime")
    private String starttime; // 時刻
    @SerializedName("endtime") // 時間
    private String endtime;
    @SerializedName("date")  // 日付
    private String date;
    @SerializedName("is_peak")
    private int isPeak; // ピーク時か否か
    @SerializedName("reduction_energy")
    private int reductionEnergy; // 削減電力量

    // セッター
    public void setStarttime(String starttime) {
        this.starttime = starttime;
    }

    public void setEndtime(String endtime) {
        this.endtime = endtime;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setPeak(int peak) {
        this.isPeak = peak;
    }

    public void setReductionEnergy(int reductionEnergy) {
        this.reductionEnergy = reductionEnergy;
    }
}
