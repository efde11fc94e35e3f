/*
 * Sends a sign-in request built from a user ID, a password and a phone number, each encrypted with
 * AesCipherUtil, and reports the outcome through SignInCallback. signInEncryptedToken creates the
 * API service on the caller's thread, then hands a SignInTask to the application's background
 * executor, so the callback runs on that executor's thread. The task stores the reply in the
 * helper's response field and wraps it in an ApiResult. A reply with any HTTP status gives a
 * result that is not a network error, and any exception gives a null body flagged as a network
 * error.
 */
package com.valneria.mobile_phone.lamembers.signin;

import static com.valneria.mobile_phone.lamembers.support.Logger.logError;
import static com.valneria.mobile_phone.lamembers.support.Logger.logInfo;

import android.os.Build;

import com.valneria.mobile_phone.lamembers.AtFwebSiteApplication;
import com.valneria.mobile_phone.lamembers.config.AppConfig;
import com.valneria.mobile_phone.lamembers.support.AesCipherUtil;
import com.valneria.mobile_phone.lamembers.support.RetrofitFactory;

import retrofit2.Response;

public class SignInTokenHelper {

    /**
     * Holds the latest reply received by a SignInTask. It is written from the executor thread and
     * shared by every task started on this helper.
     */
    Response<ApiResponse> response;
    private RetrofitFactory.ApiService apiService;

    public void signInEncryptedToken(String userId, String password, String phoneNumber, SignInCallback callback) {
        logInfo("signInEncryptedToken execution");

        // Replaced on every call. A task reads the field only when it runs, not when it is
        // created.
        apiService = RetrofitFactory.createKyurakuRetrofit(AppConfig.getWebHost());

        // signInEncryptedToken.run実行
        ((AtFwebSiteApplication) AtFwebSiteApplication.getInstance()).getBackgroundExecutor().execute(
                new SignInTask(userId, password, phoneNumber, callback));
    }

    /**
     * Inner rather than static so that run() can reach the helper's apiService and response
     * fields.
     */
    private class SignInTask implements Runnable {
        private SignInCallback callback;
        private final String userId;
        private final String password;
        private final String phoneNumber;

        SignInTask(String userId, String password, String phoneNumber, SignInCallback callback) {
            this.userId = userId;
            this.password = password;
            this.phoneNumber = phoneNumber;
            this.callback = callback;
        }

        @Override
        public void run() {
            ApiResult result;

            logInfo("run execution");

            try {
                // Each argument is encrypted with the default key before it is sent.
                String encryptedUserId = AesCipherUtil.encryptWithDefaultKey(userId);
                String encryptedPassword = AesCipherUtil.encryptWithDefaultKey(password);
                String encryptedPhoneNumber = AesCipherUtil.encryptWithDefaultKey(phoneNumber);
                // Build.MODEL sends the device model name. execute() blocks the executor thread
                // until a reply arrives or an exception is thrown.
                response = apiService.authenticate(
                        encryptedUserId,
                        encryptedPassword,
                        encryptedPhoneNumber,
                        Build.MODEL,
                        "community").execute();
                // isNetworkError is false for any reply, whether or not isSuccessful() is true, so callers
                // must check the body and its status themselves.
                result = new ApiResult(response.body(), false);

                //Responseerrorタグをログ出力
                if (!response.isSuccessful()) {
                    // This branch only logs. The ApiResult already built is passed on unchanged,
                    // so a 4xx or 5xx reply still reaches the callback with isNetworkError false.
                    logError("isSuccessful: False");
                    logError("statusCode: " + response.code());
                    if (response.body() != null) {
                        logError("errordetailcode: " + response.body().getStatus().getErrorDetailCode());
                        logError("erroritem: " + response.body().getStatus().getErrorItem());
                    }
                }
            } catch (Exception e) {
                logError("RetryThread ExceptionMessage:" + e);
                logInfo("SignEncTok Run:" + e.getMessage());
                // Reached for any exception, including one thrown while encrypting, so an
                // encryption failure is also reported as a network error with a null body.
                result = new ApiResult(null, true);
            }
            if (callback != null) {
                // Passes the phone number exactly as given to the helper, not the copy encrypted in
                // the try block.
                callback.onResult(result, phoneNumber);
                // Clearing the field makes a second run() of the same task skip the callback.
                callback = null;
            }
        }
    }

    /**
     * Called on the background executor thread. The result passed in is never null, but its
     * response body can be.
     */
    public interface SignInCallback {
        void onResult(ApiResult result, String phoneNumber);
    }
}
