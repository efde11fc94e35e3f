/*
 * Checks the two receivers that only the system triggers. After boot, the article retry counter
 * reads zero again; after the app's own update, the consent texts are read again from host
 * storage. Each broadcast goes through deliver, which first asks the package manager whether the
 * manifest routes the action to that receiver class. It then calls onReceive directly and drains
 * the main looper, so work the receiver posted finishes before the assertions read preferences.
 */
package com.valneria.mobile_phone.lamembers;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.valneria.mobile_phone.lamembers.host.Host;
import com.valneria.mobile_phone.lamembers.support.PreferenceHelper;
import com.valneria.mobile_phone.lamembers.utils.update.GetPermissionForUseTextUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The receivers only the system starts: boot and the app's own update. */
@RunWith(RobolectricTestRunner.class)
public class SystemTriggersTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Delivers a system broadcast to the receiver the manifest registers for it. */
    private void deliver(String action, Class<? extends BroadcastReceiver> receiver) throws Exception {
        Intent intent = new Intent(action).setPackage(app.getPackageName());
        boolean registered = false;
        for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            // The OR accumulates over every resolved receiver, so any entry in the list may match;
            // an empty query result leaves it false and fails the assertion below.
            registered |= info.activityInfo.name.equals(receiver.getName());
        }
        assertTrue(receiver.getSimpleName() + " receives " + action, registered);
        // The receiver is built through its no-argument constructor by reflection, so a receiver
        // lacking one throws here rather than at the assertion.
        receiver.getDeclaredConstructor().newInstance().onReceive(app, intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bootResetsArticleRetriesAndUpdateFetchesConsentTextsAgain() throws Exception {
        // Two increments raise the counter to 2, so a reading of 0 after boot can only come from a
        // reset.
        PreferenceHelper.incrementArticleRetryCount(app);
        PreferenceHelper.incrementArticleRetryCount(app);
        deliver(Intent.ACTION_BOOT_COMPLETED, BootObserverReceiver.class);
        assertEquals(0, PreferenceHelper.getArticleRetryCount(app));

        // Only data_set_1 carries a non-empty title, so the title read back afterwards can only
        // have come from this stored JSON.
        Host.current().putStorageObject("permissionforuse/lamembers_permissionforuse.txt",
                ("{\"data_set_1\":{\"title_text\":\"New texts\",\"start_button_text\":\"Go\",\"image_file_name\":\"\"},"
                        + "\"data_set_2\":{\"title_text\":\"\",\"start_button_text\":\"\",\"image_file_name\":\"\"},"
                        + "\"data_set_3\":{\"title_text\":\"\",\"start_button_text\":\"\",\"image_file_name\":\"\"}}")
                        .getBytes(StandardCharsets.UTF_8));
        // Both flags are set before delivery, so the update receiver runs its fetch with Firebase
        // initialised and the permission-for-use step marked as executed.
        PreferenceHelper.setFirebaseInitResult(app, true);
        PreferenceHelper.setPermissionForUseExecute(app, true);
        deliver(Intent.ACTION_MY_PACKAGE_REPLACED, GetPermissionForUseTextUtil.class);
        assertEquals("New texts", PreferenceHelper.getPermissionForUseTitleText(app));
    }
}
