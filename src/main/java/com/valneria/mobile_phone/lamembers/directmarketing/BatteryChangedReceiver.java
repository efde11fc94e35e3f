/*
 * Watches battery-changed broadcasts during a charge and appends one "200202" record to the
 * charging CSV when the level reaches 100 or the status reports full. It compares against the
 * level stored when charging began, which ChargingFrequencyReceiver writes on power connection.
 * After recording, it stores 100, so later broadcasts in the same charge are skipped until a new
 * connection stores a lower level.
 */
package com.valneria.mobile_phone.lamembers.directmarketing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.valneria.mobile_phone.lamembers.support.Logger;
import com.valneria.mobile_phone.lamembers.support.PreferenceHelper;

public class BatteryChangedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        Logger.logInfo("ButteryChangedReceiver onReceive");

        // A null intent, a null action or any other action leaves without reading preferences or
        // writing.
        if (intent == null || intent.getAction() == null
                || !Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
            return;
        }

        int batteryLevelPowerConnected
                = PreferenceHelper.getPowerConnectedButteryExtraLevel(context);   // 充電開始時のバッテリー残量
        // A missing level extra reads as 0, so in that case only the FULL status can trigger a
        // record.
        int batteryLevel
                = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);   // 現在のバッテリー残量
        int batteryStatus
                = intent.getIntExtra(BatteryManager.EXTRA_STATUS,BatteryManager.BATTERY_STATUS_UNKNOWN);


        Logger.logDebug("batterylevel_power_connected :" + batteryLevelPowerConnected);
        Logger.logDebug("batterylevel_now             :" + batteryLevel);
        Logger.logDebug("batterystatus_now            :" + batteryStatus);

        // 充電開始時のバッテリー残量が100%、または100%で充電開始後に充電のみ発生した場合はアクション無しとする
        if (batteryLevelPowerConnected < 100) {
            // 100%とった場合、または満充電状態になった場合に1回のみ "200202" の形式で書き込む
            if (batteryLevel == 100 || batteryStatus == BatteryManager.BATTERY_STATUS_FULL) {
                // Example: start level 57, then a broadcast at level 100 writes the record and
                // stores 100; the next broadcast finds 100 stored and takes the else branch.
                Logger.logDebug("chargingFrequencyInformationFile 200202 write EXTRA_LEVEL :" + batteryLevel);
                ChargingFrequencyReceiver.writeInternalFile(context, "200202", batteryLevel);

                // 充電開始時のバッテリー残量を100に更新
                PreferenceHelper.setPowerConnectedButteryExtraLevel(context, 100);

                // 200202を記録後、ファイルを再作成する
                ChargingFrequencyReceiver.recreateInternalFile(context);
            }
        } else {
            Logger.logDebug("chargingFrequencyInformationFile don't write 200202 :" + batteryLevel);
        }
    }
}
