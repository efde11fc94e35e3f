/*
 * Request body for the token upload, serialized by Gson under the JSON keys "fcm_token", "token"
 * and "mobile_type_name".
 */
package com.valneria.mobile_phone.lamembers.fcm;

import android.os.Build;

import com.google.gson.annotations.SerializedName;

public class TokenRequestBody {
    @SerializedName("fcm_token")
    final String fcmToken;

    @SerializedName("token")
    final String token;

    @SerializedName("mobile_type_name")
    final String mobileTypeName;

    public TokenRequestBody(String fcmToken, String token) {
        this.fcmToken = fcmToken;
        this.token = token;
        // The device model is read from Build.MODEL at construction, not supplied by the caller.
        this.mobileTypeName = Build.MODEL;
    }
}
