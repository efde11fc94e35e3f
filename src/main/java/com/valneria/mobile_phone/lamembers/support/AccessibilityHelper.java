/*
 * Sends spoken announcements to accessibility services and formats strings so a screen reader
 * reads them one character at a time.
 */
package com.valneria.mobile_phone.lamembers.support;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

public class AccessibilityHelper {
    public void announceForAccessibility(Activity activity, String description) {
        AccessibilityManager accessibilityManager = (AccessibilityManager) activity.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // Nothing is sent while accessibility is off, so callers need no check of their own.
        if (!accessibilityManager.isEnabled()) {
            return;
        }
        AccessibilityEvent event;
        // From API 33 the event is built with its constructor, since the pooled obtain factory is
        // deprecated there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            event = new AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        } else {
            event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        }
        event.setContentDescription(description);
        accessibilityManager.sendAccessibilityEvent(event);
    }

    /**
     * Puts an ideographic comma between characters but not before the first: "abc" becomes
     * "a、b、c", and an empty string yields an empty string.
     */
    public String addSeparators(String readStr){
        StringBuilder separatedStr = new StringBuilder();
        for (int i = 0; i < readStr.length(); i++) {
            if (i != 0) {
                separatedStr.append("、");
            }
            separatedStr.append(readStr.charAt(i));
        }

        return separatedStr.toString();
    }
}
