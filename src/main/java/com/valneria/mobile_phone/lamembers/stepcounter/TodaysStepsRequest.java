package com.valneria.mobile_phone.lamembers.stepcounter;

import com.google.gson.annotations.SerializedName;

/**
 * Body of POST apis/v1/todaysSteps: StepsRequest plus the eco-walk window, under the key names
 * TodaysStepCountPoller logs.
 */
public class TodaysStepsRequest extends StepsRequest {
    @SerializedName("eco_walk_steps")
    final int ecoWalkSteps;

    @SerializedName("eco_walk_starttime")
    final String ecoWalkStartTime;

    @SerializedName("eco_walk_endtime")
    final String ecoWalkEndTime;

    public TodaysStepsRequest(int steps, String jwt, String date, int ecoWalkSteps, String ecoWalkStartTime, String ecoWalkEndTime) {
        super(steps, jwt, date);
        this.ecoWalkSteps = ecoWalkSteps;
        this.ecoWalkStartTime = ecoWalkStartTime;
        this.ecoWalkEndTime = ecoWalkEndTime;
    }
}
