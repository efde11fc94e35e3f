package com.valneria.mobile_phone.lamembers.support;

import android.os.Build;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The device models the app is made for.
 */
public class DeviceModelChecker {

    /** The models PermissionForUseFragment and the widgets have screens and layouts for. */
    private static final Set<String> SUPPORTED_MODELS = new HashSet<>(Arrays.asList(
            "F-41A", "F-41B", "F-42A", "F-51A", "F-51B", "F-51C", "F-52A", "F-52B", "A101FC",
            "FCG01", "DMM", "FJDEV078", "FJDEV079", "FJDEV082", "FJDEV085", "FJDEV092"));

    /** The models DirectMarketingUploader reads the battery age from sysfs for. */
    private static final Set<String> SPECIAL_MODELS = new HashSet<>(Arrays.asList(
            "F-41B", "F-42A", "F-51B", "F-52B", "A101FC", "FCG01", "DMM",
            "FJDEV078", "FJDEV079", "FJDEV082", "FJDEV085"));

    public static boolean isSupportedModel() {
        String model = Build.MODEL;
        // F-51C variants are matched by contains, like DirectMarketingUploader does.
        boolean supported = SUPPORTED_MODELS.contains(model) || (model != null && model.contains("F-51C"));
        Logger.logDebug("model=" + model + " supported=" + supported);
        return supported;
    }

    public static boolean isSpecialModel() {
        return SPECIAL_MODELS.contains(Build.MODEL);
    }
}
