/*
 * Reads charging-history rows from a content provider and turns each row with a non-empty end time
 * into a JSON string. Each string holds the time-of-day start and end, a hyphenated date, the peak
 * flag and a reduction value. The collected list then replaces the stored schedule-charging
 * history, which ChargeReporter compares against the sent history. A failed query or an error
 * part-way through still overwrites the history with whatever rows were collected before it,
 * possibly none.
 */
package com.valneria.mobile_phone.lamembers.charging;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.valneria.mobile_phone.lamembers.AtFwebSiteApplication;
import com.valneria.mobile_phone.lamembers.support.Logger;
import com.valneria.mobile_phone.lamembers.support.PreferenceHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChargingHistoryHelper {

    /**
     * Lint flags getColumnIndex because it can return -1. A missing column makes the getter throw,
     * and the outer catch ends the read.
     */
    @SuppressLint("Range")
    public static void refreshChargingHistory(Context context) {
        Logger.logInfo("Get Charging History start");
        //  Uri からコンテンツ提供者にアクセス
        Uri ContentProviderUri = Uri.parse
                ("content://com.fujitsu.mobile_phone.fjserver.schedulecharging.provider.ScheduleChargingProvider/charging_history");
        ContentResolver resolver = context.getContentResolver();
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        List<String> chargingHistoryList = new ArrayList<>();

        String lastChargTimeStart;
        String lastChargTimeEnd;
        int isPeak;
        String period;
        Cursor cursor = null;
        try {
            cursor = resolver.query(ContentProviderUri, null, null, null, null);
            // moveToFirst followed by the do-while visits each row once.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {

                    cursor.getString(cursor.getColumnIndex("_id"));
                    lastChargTimeStart = cursor.getString(cursor.getColumnIndex("start_time"));
                    lastChargTimeEnd = cursor.getString(cursor.getColumnIndex("end_time"));
                    isPeak = cursor.getInt(cursor.getColumnIndex("is_peak"));
                    period = cursor.getString(cursor.getColumnIndex("period"));
                    // Rows whose end time is null or empty are skipped entirely.
                    if(!TextUtils.isEmpty(lastChargTimeEnd)) {
                        TextUtils.isEmpty(lastChargTimeStart);
                        // 末尾8文字（時刻部分）を取り出す
                        lastChargTimeStart = lastChargTimeStart.substring(lastChargTimeStart.length() - 8);
                        // Both times must be at least 8 characters long. A value ending in
                        // 12:30:00 becomes 12:30:00, and a shorter value throws
                        // StringIndexOutOfBoundsException, which the outer catch handles by
                        // stopping the loop.
                        lastChargTimeEnd = lastChargTimeEnd.substring(lastChargTimeEnd.length() - 8);
                        // 日付の区切りを "/" から "-" に変換する
                        period = period.replace("/", "-");

                        try {
                            jsonObject.put("starttime", lastChargTimeStart);
                            jsonObject.put("endtime", lastChargTimeEnd);
                            jsonObject.put("date", period);
                            jsonObject.put("is_peak", isPeak);
                            // is_peak 0 gives reduction_energy 10; any other value gives 0.
                            if (isPeak == 0) {
                                jsonObject.put("reduction_energy", 10);
                            }else {
                                jsonObject.put("reduction_energy", 0);
                            }

                        } catch (JSONException e) {

                        }
                        // The text is captured right away from the last array element, so later
                        // puts into the reused jsonObject do not change strings already added.
                        // ChargeReporter's exact-text diff relies on the same row producing the
                        // same text each time.
                        jsonArray.put(jsonObject);

                        try {
                            // 今回の行だけをリストに加える
                            chargingHistoryList.add(jsonArray.optString(jsonArray.length() - 1));
                        } catch (Exception e) {
                        }
                    }
                } while (cursor.moveToNext());
                cursor.close();
            }
        } catch (Exception e) {
            Logger.logDebugThrowable("Charging History is not set", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Stored as the List's toString form, replacing the previous history.
        PreferenceHelper.setScheduleChargingHistory(AtFwebSiteApplication.getInstance(),
                chargingHistoryList.toString());
        Logger.logDebugTag("setScheduleChargingHistory", chargingHistoryList.toString());
    }
}
