// Host-side start runner (stands in for the device's launcher): run by README's start command,
// `mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false`. On a supported model it
// sends the manifest's launcher intent into MainActivity (through AtFwebSiteApplication, with the
// stand-ins of Host running), follows each activity the app starts, and prints the screen that
// comes up: activity, fragments and the visible texts.
package com.valneria.mobile_phone.lamembers.host;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        ShadowBuild.setModel(System.getProperty("lamembers.model", "F-51C"));
        android.content.Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        System.out.println("launcher intent: " + launch);
        Activity activity = start(launch);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("=== screen: " + activity.getClass().getSimpleName() + " (model " + Build.MODEL + ")");
        if (activity instanceof FragmentActivity) {
            for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                System.out.println("fragment: " + f.getClass().getSimpleName());
            }
        }
        printTexts(activity.getWindow().getDecorView());
    }

    /** Starts the activity the intent names, then each one it starts in turn, and returns the last. */
    private static Activity start(Intent intent) {
        // An activity that finishes in onCreate (MainActivity forwarding) is not resumed, as on a device.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(resolve(intent), intent).create();
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
        }
        Activity activity = controller.get();
        System.out.println("started: " + activity.getClass().getSimpleName());
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? activity : start(next);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> resolve(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
