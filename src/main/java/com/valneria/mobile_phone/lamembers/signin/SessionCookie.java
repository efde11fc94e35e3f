/*
 * Cookie description carried in a sign-in result and mapped from JSON by Gson. Only its value can
 * be read; the other five fields have no getter.
 */
package com.valneria.mobile_phone.lamembers.signin;

import com.google.gson.annotations.SerializedName;

public class SessionCookie {
    @SerializedName("key")
    private String key;

    @SerializedName("value")
    private String value;

    @SerializedName("expires")
    private String expires;

    @SerializedName("domain")
    private String domain;

    @SerializedName("path")
    private String path;

    @SerializedName("secure")
    private boolean secure;

    public String getValue() {
        return value;
    }
}
