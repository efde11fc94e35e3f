/*
 * Chooses the 4x1 widget layout from the device model and reports widget type 0 to the base
 * provider.
 */
package com.valneria.mobile_phone.lamembers.widget;

import android.os.Build;

import com.valneria.mobile_phone.lamembers.R;
import com.valneria.mobile_phone.lamembers.base.BaseWebWidgetProvider;

/**
 * 1×4ウィジェット
 *
 */
public class WebWidgetProvider4x1 extends BaseWebWidgetProvider{

    /**
     * 端末に応じたレイアウトIDを返す
     * @return  レイアウトID
     */
    public static int getLayoutId(){
        // The model string must match a case exactly. Any model that is not listed falls through
        // the switch to the default layout.
        switch (Build.MODEL) {
            case "F-41B":
            case "F-52B":
            case "F-51B":
            case "F-42A":
            case "A101FC":
            case "FCG01":
            case "FJDEV082":
                // All seven listed models share a single variant layout.
                return R.layout.widget_layout_new_4x1_a;
            case "F-41A":
                return R.layout.widget_layout_new_4x1_tosa;
            case "F-51A":
                return R.layout.widget_layout_new_4x1_amaterasu;
            case "F-52A":
                return R.layout.widget_layout_new_4x1_zeus;
        }
        return R.layout.widget_layout_new_4x1;
    }

    /**
     * Type 0 separates this provider from the 4x3 provider (1) and the 4x5 provider (2) in the
     * shared base class.
     */
    @Override
    protected int getWidgetType(){return 0;}
}
