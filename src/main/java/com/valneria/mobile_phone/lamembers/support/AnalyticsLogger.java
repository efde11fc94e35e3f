package com.valneria.mobile_phone.lamembers.support;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Sends screen and click events to Firebase Analytics.
 * <p>
 * Categories such as "LaMember's Home" are no valid event names, so every call logs the one event
 * EVENT_NAME and passes category, action, label and value as its parameters.
 */
public class AnalyticsLogger {

    public static final String EVENT_NAME = "app_event";
    public static final String PARAM_CATEGORY = "category";
    public static final String PARAM_ACTION = "action";
    public static final String PARAM_LABEL = "label";

    public void logEvent(Context context, String category, String action) {
        logEventFull(context, category, action, null, null);
    }

    public void sendEvent(Context context, String category, String action) {
        logEventFull(context, category, action, null, null);
    }

    public void sendLabeledEvent(Context context, String category, String action, String label) {
        logEventFull(context, category, action, label, null);
    }

    public void logEventFull(Context context, String category, String action, String label, Long value) {
        Logger.logDebug("analytics event category=" + category + " action=" + action
                + " label=" + label + " value=" + value);
        Bundle params = new Bundle();
        params.putString(PARAM_CATEGORY, category);
        params.putString(PARAM_ACTION, action);
        if (label != null) {
            params.putString(PARAM_LABEL, label);
        }
        if (value != null) {
            params.putLong(FirebaseAnalytics.Param.VALUE, value);
        }
        FirebaseAnalytics.getInstance(context).logEvent(EVENT_NAME, params);
    }
}
