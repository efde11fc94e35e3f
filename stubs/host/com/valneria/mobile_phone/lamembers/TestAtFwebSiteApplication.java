// Host-side stand-in for the app's Application under Robolectric (no outside library stands
// behind it): Robolectric picks a class named Test<Application> on its own, and this one installs
// the host (key store, backend, stand-in services and providers) before the app's onCreate runs,
// which already binds the pedometer service and may open the encrypted preferences.
package com.valneria.mobile_phone.lamembers;

import com.valneria.mobile_phone.lamembers.host.Host;

public class TestAtFwebSiteApplication extends AtFwebSiteApplication {
    @Override
    public void onCreate() {
        Host.install(this);
        super.onCreate();
    }
}
