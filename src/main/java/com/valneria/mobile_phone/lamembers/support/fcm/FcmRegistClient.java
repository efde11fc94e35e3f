package com.valneria.mobile_phone.lamembers.support.fcm;

import com.valneria.mobile_phone.lamembers.AtFwebSiteApplication;
import com.valneria.mobile_phone.lamembers.config.AppConfig;
import com.valneria.mobile_phone.lamembers.support.AesCipherUtil;
import com.valneria.mobile_phone.lamembers.support.Logger;
import com.valneria.mobile_phone.lamembers.support.RetrofitFactory;

import retrofit2.Response;

public class FcmRegistClient {
    private RetrofitFactory.ApiService apiClient;
    Response<StatusWrapper> response;

    /**
     * The service is rebuilt on every call and stored in a field that the task reads when it runs.
     */
    public void registerFcm(String userId, String deviceId, String fcmToken,
                            String appId, FcmRegistClient.RegistCallback callback) {
        Logger.logInfo("fcmRegist execution");
        apiClient = RetrofitFactory.createKyurakuRetrofit(AppConfig.getWebHost());

        ((AtFwebSiteApplication) AtFwebSiteApplication.getInstance()).getBackgroundExecutor()
                .execute(new FcmRegistClient.RegistTask(userId, deviceId, fcmToken, appId, callback));

    }

    private class RegistTask implements Runnable {
        private final String userId;
        private final String deviceId;
        private final String token;
        private final String appId;
        private RegistCallback callback;

        RegistTask(String userId, String deviceId, String fcmToken,
                   String appId, FcmRegistClient.RegistCallback callback) {
            this.userId = userId;
            this.deviceId = deviceId;
            this.token = fcmToken;
            this.callback = callback;
            this.appId = appId;
        }

        /**
         * Any exception, including an encryption failure, yields a result with a null wrapper and
         * networkError true.
         */
        @Override
        public void run() {
            RegistResult fcmResult;
            Logger.logInfo("run execution");
            try {
                // The user and device ids are sent encrypted with the default key; the token is
                // sent as given.
                String encryptedUserId = AesCipherUtil.encryptWithDefaultKey(userId);
                String encryptedDeviceId = AesCipherUtil.encryptWithDefaultKey(deviceId);
                response = apiClient.registerFcm(
                        encryptedUserId,
                        encryptedDeviceId,
                        token,
                        "community").execute();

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

            // Clearing the callback after use means the task delivers at most one result, even if
            // it runs again.
            RegistCallback backgroundCallback = callback;
            if (backgroundCallback != null) {
                backgroundCallback.onRegistered(fcmResult,userId,deviceId,appId);
                callback = null;
            }
        }
    }

    /**
     * RegistTask passes its appId as the fourth argument.
     */
    public interface RegistCallback {
        void onRegistered(RegistResult fcmResult, String userID, String deviceID, String fcmToken);
    }

}
