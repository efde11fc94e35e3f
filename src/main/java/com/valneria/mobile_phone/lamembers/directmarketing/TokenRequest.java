/*
 * Gson maps the token field to the JSON key "token" and userID to "user_id".
 */
package com.valneria.mobile_phone.lamembers.directmarketing;

import com.google.gson.annotations.SerializedName;

public class TokenRequest {
    @SerializedName("user_id")
    int userID;

    @SerializedName("token")
    final String token;

    public TokenRequest(String token) {
        this.token = token;
    }
}
