/*
 * Chooses the 4x3 widget layout from the device model and reports widget type 1 to the base
 * provider.
 */
package com.valneria.mobile_phone.lamembers.widget;

import android.os.Build;

import com.valneria.mobile_phone.lamembers.R;
import com.valneria.mobile_phone.lamembers.base.BaseWebWidgetProvider;

/**
 * 概要：4×3ウィジェット
 */
public class WebWidgetProvider4x3 extends BaseWebWidgetProvider {

    /**
     * 端末に応じたレイアウトIDを返す
     * @return  レイアウトID
     */
    public static int getLayoutId(){
        // Uses the same model groups as the 4x1 provider, so each device gets the matching variant
        // in both sizes.
        switch (Build.MODEL) {
            case "F-41B":
            case "F-52B":
            case "F-51B":
            case "F-42A":
            case "A101FC":
            case "FCG01":
            case "FJDEV082":
                return R.layout.widget_layout_new_4x3_a;
            case "F-41A":
                return R.layout.widget_layout_new_4x3_tosa;
            case "F-51A":
                return R.layout.widget_layout_new_4x3_amaterasu;
            case "F-52A":
                return R.layout.widget_layout_new_4x3_zeus;
        }
        // Reached for any model that no case matches.
        return R.layout.widget_layout_new_4x3;
    }

    /**
     * Type 1 identifies the 4x3 size to the shared base provider.
     */
    @Override
    protected int getWidgetType(){return 1;}
}
