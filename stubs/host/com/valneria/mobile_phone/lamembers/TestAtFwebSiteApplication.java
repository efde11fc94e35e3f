// Host-side stand-in for the app's Application under Robolectric (no outside library stands
// behind it): Robolectric picks a class named Test<Application> on its own, and this one installs
// the host (key store, backend, stand-in services and providers) before the app's onCreate runs,
// which already binds the pedometer service and may open the encrypted preferences. After it, it
// plays Firebase Messaging's part (whose servers can't be had here): an install with no token
// gets a new one through the app's messaging service, as a device gives it at app start.
package com.valneria.mobile_phone.lamembers;

import com.valneria.mobile_phone.lamembers.fcm.PushFCMService;
import com.valneria.mobile_phone.lamembers.host.Host;
import com.valneria.mobile_phone.lamembers.support.PreferenceHelper;

import org.robolectric.Robolectric;

import java.util.UUID;

public class TestAtFwebSiteApplication extends AtFwebSiteApplication {
    @Override
    public void onCreate() {
        Host.install(this);
        super.onCreate();
        if (PreferenceHelper.getFcmToken(this).isEmpty()) {
            Robolectric.buildService(PushFCMService.class).create().get().onNewToken(UUID.randomUUID().toString());
        }
    }
}
