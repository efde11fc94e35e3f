/*
 * Chooses the 4x5 widget layout and its default background drawable from the device model, and for
 * some models also from the Android version. It reports widget type 2 to the base provider. The
 * two lookups are meant to stay paired, so a change to a case in one should be mirrored in the
 * other.
 */
package com.valneria.mobile_phone.lamembers.widget;

import android.os.Build;

import com.valneria.mobile_phone.lamembers.R;
import com.valneria.mobile_phone.lamembers.base.BaseWebWidgetProvider;

/**
 * 4×5ウィジェット
 *
 */
public class WebWidgetProvider4x5 extends BaseWebWidgetProvider{

    /**
     * 端末に応じたレイアウトIDを返す
     * @return  レイアウトID
     */
    public static int getLayoutId(){
        // Unlike the smaller sizes, the first model group is split in two here: two models always
        // get the co2 layout, and the other five depend on the OS version.
        switch (Build.MODEL) {
            case "F-52B":
            case "F-42A":
                return R.layout.widget_layout_new_4x5_unoffpeak_co2;
            case "F-41B":
            case "F-51B":
            case "A101FC":
            case "FCG01":
            case "FJDEV082":
                // TIRAMISU is API level 33. From that level up these five models get the plain
                // unoffpeak layout, and below it they get the co2 variant.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    return R.layout.widget_layout_new_4x5_unoffpeak;
                } else {
                    return R.layout.widget_layout_new_4x5_unoffpeak_co2;
                }
            case "F-41A":
                return R.layout.widget_layout_new_4x5_unoffpeak_co2_tosa;
            case "F-51A":
                return R.layout.widget_layout_new_4x5_unoffpeak_co2_amaterasu;
            case "F-52A":
                return R.layout.widget_layout_new_4x5_unoffpeak_co2_zeus;
        }
        return R.layout.widget_layout_new_4x5;
    }

    /**
     * 端末に応じた背景のDrawableIdを返す
     * @return Drawable id
     */
    public static int getBackgroundId(){
        // Mirrors getLayoutId's version check, so the default background matches the chosen
        // layout. The three single-model cases share one co2 drawable even though each has its own
        // layout.
        switch (Build.MODEL) {
            case "F-52B":
            case "F-42A":
                return R.drawable.widget_default_4x5_unoffpeak_co2;
            case "F-41B":
            case "F-51B":
            case "A101FC":
            case "FCG01":
            case "FJDEV082":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    return R.drawable.widget_default_4x5_unoffpeak;
                } else {
                    return R.drawable.widget_default_4x5_unoffpeak_co2;
                }
            case "F-41A":
            case "F-51A":
            case "F-52A":
                return R.drawable.widget_default_4x5_unoffpeak_co2;

        }
        // Unlisted models get the base background, which pairs with the base 4x5 layout.
        return R.drawable.widget_default_4x5;
    }


    @Override
    protected int getWidgetType(){return 2;}
}
