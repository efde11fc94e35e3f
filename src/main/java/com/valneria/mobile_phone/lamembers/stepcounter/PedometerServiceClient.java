/*
 * Gives the app a singleton wrapper around a remote pedometer service reached through AIDL.
 * getInstance binds to the service while the static proxy is still null. The connection callback
 * fills the proxy in asynchronously, so calls made right after the first getInstance may find no
 * service yet. Each query method returns a sentinel, -1 or null, when the proxy is missing or the
 * remote call throws RemoteException, and the pollers check for that sentinel before they use a
 * value.
 */
package com.valneria.mobile_phone.lamembers.stepcounter;

import static com.valneria.mobile_phone.lamembers.support.Logger.logInfo;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import pedometer.service.remote.aidl.IPedometerService;

import com.valneria.mobile_phone.lamembers.AtFwebSiteApplication;

public class PedometerServiceClient {
    private static PedometerServiceClient instance; // シングルトンインスタンス
    /**
     * Static, so every caller shares it. It stays null until onServiceConnected runs, and nothing
     * clears it on disconnect.
     */
    private static IPedometerService service; // PedometerServiceとのIPCインターフェース

    /**
     * PedometerServiceに接続するためのServiceConnection
     */
    private static final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder ibinder) {

            logInfo( "onServiceConnected start()");
            // Converts the binder into the IPedometerService proxy. From this point on, the query
            // methods stop returning their sentinels unless a remote call fails.
            service = IPedometerService.Stub.asInterface(ibinder);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only logs. service keeps its old proxy, so getInstance will not bind again after a
            // disconnect.
            logInfo( "onServiceDisconnected start()");
        }
    };

    /**
     * PedometerServiceClientのインスタンスを取得するメソッド
     *
     * @return PedometerServiceClientのインスタンス
     */
    public static PedometerServiceClient getInstance() {
        logInfo("getInstance execute");
        if (instance == null) {
            instance = new PedometerServiceClient();
        }
        // Binds again on every getInstance call while the proxy is null, so several calls made
        // before the first connection each issue bindService with the same connection object.
        if (service == null) {
            bindPedometerService();
        }
        return instance;
    }

    /**
     * PedometerServiceに接続するためのメソッド
     */
    private static void bindPedometerService() {
        logInfo("startFjPedometerService execute");

        // Binds with the application instance, so the binding is not tied to the lifetime of any
        // activity.
        Context context = AtFwebSiteApplication.getInstance();

        final Intent bindIntent = new Intent();

        if (service == null) {
            // Explicit intent that names the package and class of the remote service.
            bindIntent.setClassName("com.fujitsu.mobile_phone.fjserver", "com.fujitsu.mobile_phone.fjpedometerservice.FjPedometerService");

            logInfo("bindService execute");
            // BIND_AUTO_CREATE creates the remote service if it is not already running.
            context.bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * dailydataを返すメソッド
     *
     * @param year         取得する日付の年
     * @param month        取得する日付の月
     * @param day          取得する日付の日
     * @param dataTypeFlag 取得するデータ種別のフラグ
     * @return 指定した日付のデータ。未接続・例外時は-1
     */
    public long getWrapperDailyData(int year, int month, int day, int dataTypeFlag) {
        logInfo("getWrapperDailyData execute");

        if (service != null) {
            try {
                // Returns getValue() of the first entry in the array the service gives for that
                // date and flag. The caller in UpdateYesterdayDateStepCountInfoService passes a
                // 1-based month.
                return service.getDailyData(year, month, day, dataTypeFlag)[0].getValue();
            } catch (RemoteException e) {
                logInfo( "getWrapperDailyData:" + e.getMessage());
            }
        }
        // -1 is returned both when the proxy is null and when the remote call fails, so callers
        // cannot tell the two cases apart.
        return -1;
    }

    /**
     * dailystepの歩数を返すメソッド
     *
     * @return 歩数。未接続・例外時は-1
     */
    public long getWrapperDailyStep() {
        logInfo("getWrapperDailyStep execute");

        if (service != null) {
            try {
                return service.getDailyStep();
            } catch (RemoteException e) {
                logInfo( "getWrapperDailyStep:" + e.getMessage());
            }
        }
        return -1;
    }

    /**
     * dailystepの履歴を返すメソッド
     *
     * @return 歩数の履歴。未接続・例外時はnull
     */
    public long[] getWrapperHistoryData() {
        logInfo("getWrapperHistoryData execute");

        if (service != null) {
            try {
                return service.getHistoryData();
            } catch (RemoteException e) {
                logInfo( "getDailyDetailStep:" + e.getMessage());
                // Unlike the two other queries, a failure here gives null rather than -1. The
                // pollers pass this value straight on to StepCountUpdater.
                return null;
            }
        }
        return null;
    }
}
