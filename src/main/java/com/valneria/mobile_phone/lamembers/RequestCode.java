/*
 * Lists the request kinds for file input, permission prompts and security provider updates.
 */
package com.valneria.mobile_phone.lamembers;

public enum RequestCode {
    INPUT_FILE_REQUEST_CODE,
    LAUNCH_APP_PERMISSION_REQUEST_CODE,
    RESUME_APP_PERMISSION_REQUEST_CODE,
    SECURITY_PROVIDER_UPDATE_REQUEST_CODE,
    TEL_NO_PERMISSION_REQUEST_CODE,
    STORAGE_PERMISSION_REQUEST_CODE,
    CAMERA_PERMISSION_REQUEST_CODE
}
