package com.valneria.mobile_phone.lamembers.stepcounter;

import com.google.gson.annotations.SerializedName;

/**
 * Body of POST apis/v1/steps: one day's step total. Serialized by Gson as
 * {"steps": …, "token": …, "date": …}.
 */
public class StepsRequest {
    @SerializedName("steps")
    final int steps;

    @SerializedName("token")
    final String token;

    @SerializedName("date")
    final String date;

    public StepsRequest(int steps, String jwt, String date) {
        this.steps = steps;
        this.token = jwt;
        this.date = date;
    }
}
