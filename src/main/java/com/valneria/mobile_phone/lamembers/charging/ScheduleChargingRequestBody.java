/*
 * Immutable POST body that pairs the request token with the history items, serialized by Gson
 * under the token and data keys.
 */
package com.valneria.mobile_phone.lamembers.charging;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ScheduleChargingRequestBody {

    public ScheduleChargingRequestBody(String token, List<ChargingHistoryItem> data) {
        this.token = token;
        this.data = data;
    }

    @SerializedName("token")
    final String token;

    @SerializedName("data")
    final List<ChargingHistoryItem> data;

}
