/*
 * Gson target for the result block of a sign-in reply. Gson fills all six mapped fields, but only
 * the session cookie and encryptedasid can be read here, since the other four have no getter.
 */
package com.valneria.mobile_phone.lamembers.signin;

import com.google.gson.annotations.SerializedName;

public class RegistrationResult {


    @SerializedName("cookie")
    private SessionCookie cookie;

    @SerializedName("pushserver")
    private String pushServer;

    @SerializedName("migratedflag")
    private int migratedFlag;

    @SerializedName("encryptedasid")
    private String encryptedAsid;

    @SerializedName("registrationid")
    private String registrationId;

    @SerializedName("registrationidvalidflag")
    private int registrationIdValidFlag;

    public SessionCookie getCookie() {
        return cookie;
    }

    public String getEncryptedAsid() {
        return encryptedAsid;
    }
}
