package com.valneria.mobile_phone.lamembers.support;

import com.valneria.mobile_phone.lamembers.AtFwebSiteApplication;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Date strings ("yyyy-MM-dd") for the step count uploads and the stored upload date.
 */
public class DateUtil {

    private static final String DATE_FORMAT = "yyyy-MM-dd";

    private static String format(Calendar calendar) {
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(calendar.getTime());
    }

    public static String getTodayDateString() {
        return format(Calendar.getInstance());
    }

    public static String getYesterdayDateString() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -1);
        return format(calendar);
    }

    /**
     * True when the date stored after the last upload of yesterday's step count is today.
     */
    public static boolean isStorageSaveDateSameToday() {
        String savedDate = PreferenceHelper.getYesterdayDate(AtFwebSiteApplication.getInstance());
        String today = getTodayDateString();
        Logger.logDebug("savedDate=" + savedDate + " today=" + today);
        return today.equals(savedDate);
    }
}
