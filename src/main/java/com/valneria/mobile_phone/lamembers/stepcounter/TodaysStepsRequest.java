package com.valneria.mobile_phone.lamembers.stepcounter;

import com.google.gson.annotations.SerializedName;

/**
 * Body of POST apis/v1/todaysSteps: today's steps plus the eco-walk window, under the key names
 * TodaysStepCountPoller logs.
 */
public class TodaysStepsRequest {
    @SerializedName("steps")
    final int steps;

    @SerializedName("token")
    final String token;

    @SerializedName("date")
    final String date;

    @SerializedName("eco_walk_steps")
    final int ecoWalkSteps;

    @SerializedName("eco_walk_starttime")
    final String ecoWalkStartTime;

    @SerializedName("eco_walk_endtime")
    final String ecoWalkEndTime;

    public TodaysStepsRequest(int steps, String jwt, String date, int ecoWalkSteps, String ecoWalkStartTime, String ecoWalkEndTime) {
        this.steps = steps;
        this.token = jwt;
        this.date = date;
        this.ecoWalkSteps = ecoWalkSteps;
        this.ecoWalkStartTime = ecoWalkStartTime;
        this.ecoWalkEndTime = ecoWalkEndTime;
    }
}
