package com.valneria.mobile_phone.lamembers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Switch;

/**
 * Switch that notifies a listener of clicks and of checked-state changes made by touch.
 */
public class SettingSwitch extends Switch {

    /**
     * Null means no listener, and both overrides then behave as a plain Switch.
     */
    private PerformClickListener clickListener = null;

    public SettingSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {

        // Monitor checked state change of touch and listener.
        // save the old state.
        boolean blnOldIsChecked = isChecked();
        // call the parent.
        boolean parentResult = super.onTouchEvent(e);
        // The state is compared before and after the parent handles the touch, so onCheckChanged
        // fires only when this touch actually changed it, and never for setChecked calls.
        if (clickListener != null && blnOldIsChecked != isChecked()) {
            clickListener.onCheckChanged();
        }
        return parentResult;
    }

    @Override
    public boolean performClick() {
        // The listener is asked first. Returning true skips the parent performClick, which is
        // where the switch toggles, so the checked state stays as it was.
        if( clickListener == null || !clickListener.onPerformClick() )
            // call parent performClick
            return super.performClick();
        else
            return true;
    }

    public void setOnPerformClickListener(SettingSwitch.PerformClickListener listener) {
        clickListener = listener;
    }

    /**
     * check change detect Interface
     */
    public interface PerformClickListener {
        /**
         * @return true to consume the click without calling the parent performClick
         */
        boolean onPerformClick();

        /**
         * Called when a touch event changes the checked state.
         */
        void onCheckChanged();
    }
}
