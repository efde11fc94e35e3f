/*
 * Registers a push token with the web API. registerFcm builds a Retrofit service for the
 * configured web host and queues a RegistTask on the application's background executor. The task
 * encrypts the credentials, makes a blocking call and wraps the response body in a RegistResult,
 * marking a network error only when an exception is thrown. The callback runs on that background
 * thread with the result plus the original credentials and phone number. apiClient and response
 * are instance fields written on each call, so overlapping calls on one instance share them.
 */
package com.valneria.mobile_phone.lamembers.support.fcm;

import com.valneria.mobile_phone.lamembers.AtFwebSiteApplication;
import com.valneria.mobile_phone.lamembers.config.AppConfig;
import com.valneria.mobile_phone.lamembers.support.AesCipherUtil;
import com.valneria.mobile_phone.lamembers.support.Logger;
import com.valneria.mobile_phone.lamembers.support.RetrofitFactory;

import retrofit2.Response;

public class FcmRegistClient {
    /**
     * Replaced on every registerFcm. A queued task reads this field when it runs, not when it was
     * queued.
     */
    private RetrofitFactory.ApiService apiClient;
    /**
     * Written by the task on the background thread.
     */
    Response<StatusWrapper> response;

    public void registerFcm(String userId, String password, String fcmToken,
                            String telNo, FcmRegistClient.RegistCallback callback) {
        Logger.logInfo("fcmRegist execution");
        apiClient = RetrofitFactory.createKyurakuRetrofit(AppConfig.getWebHost());

        ((AtFwebSiteApplication) AtFwebSiteApplication.getInstance()).getBackgroundExecutor()
                .execute(new FcmRegistClient.RegistTask(userId, password, fcmToken, telNo, callback));

    }

    private class RegistTask implements Runnable {
        private final String userId;
        private final String password;
        private final String token;
        private final String telNo;
        private RegistCallback callback;

        RegistTask(String userId, String password, String fcmToken,
                   String telNo, FcmRegistClient.RegistCallback callback) {
            this.userId = userId;
            this.password = password;
            this.token = fcmToken;
            this.callback = callback;
            this.telNo = telNo;
        }

        @Override
        public void run() {
            RegistResult fcmResult;
            Logger.logInfo("run execution");
            try {
                // The user id and password are sent encrypted with the default key; the token is
                // sent as given.
                String encryptedUserId = AesCipherUtil.encryptWithDefaultKey(userId);
                String encryptedPassword = AesCipherUtil.encryptWithDefaultKey(password);
                // execute() blocks the executor thread until the server answers or the call fails.
                // The fixed "community" value is always sent as the fourth argument.
                response = apiClient.registerFcm(
                        encryptedUserId,
                        encryptedPassword,
                        token,
                        "community").execute();

                // Retrofit returns a null body for unsuccessful responses, so wrapper can be null
                // while networkError stays false.
                StatusWrapper wrapper = response.body();
                // When response.isSuccessful() is false, the details are only logged. The result below is
                // still built with networkError false.
                if (!response.isSuccessful()) {
                    Logger.logError("isSuccessful: False");
                    Logger.logError("statusCode: " + response.code());
                    if (response.body() != null) {
                        Logger.logError("errordetailcode: " + response.body().getStatus().getErrorDetailCode());
                        Logger.logError("erroritem: " + response.body().getStatus().getErrorItem());
                    }
                }
                fcmResult = new RegistResult(wrapper, false);

            } catch (Exception e) {
                Logger.logError("RetryThread ExceptionMessage:" + e);
                Logger.logInfo("FcmReg Run:" + e.getMessage());
                fcmResult = new RegistResult(null, true);

            }

            // The callback is invoked on the executor thread, not the main thread. It is cleared
            // afterwards, so a rerun of the same task delivers nothing.
            RegistCallback backgroundCallback = callback;
            if (backgroundCallback != null) {
                backgroundCallback.onRegistered(fcmResult,userId,password,telNo);
                callback = null;
            }
        }
    }

    public interface RegistCallback {
        void onRegistered(RegistResult fcmResult, String userId, String password, String telNo);
    }

}
