package com.valneria.mobile_phone.lamembers.support;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the activities that are alive: BaseActivity adds itself in onCreate and removes itself in
 * onDestroy.
 */
public class ListenerRegistry {

    private static final List<Activity> listeners = new ArrayList<>();

    public static synchronized void addListener(Activity activity) {
        if (!listeners.contains(activity)) {
            listeners.add(activity);
        }
        Logger.logDebug("addListener:" + activity.getClass().getSimpleName() + " count=" + listeners.size());
    }

    public static synchronized void removeListener(Activity activity) {
        listeners.remove(activity);
        Logger.logDebug("removeListener:" + activity.getClass().getSimpleName() + " count=" + listeners.size());
    }
}
