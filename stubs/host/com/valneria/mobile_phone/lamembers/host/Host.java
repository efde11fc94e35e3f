// The host that stands around the app in tests and the start runner (no outside library stands
// behind it): installs the key store stand-in, starts the backend stand-in and points the app at
// it, sets the Firebase Storage stand-in's folder, registers the stand-in pedometer service and
// content providers where the app looks for them, and gives what a device gives at process start:
// the manifest's content providers and the primary storage volume.
package com.valneria.mobile_phone.lamembers.host;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.firebase.storage.FirebaseStorage;
import com.valneria.mobile_phone.lamembers.config.AppConfig;

import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import static org.robolectric.Shadows.shadowOf;

public final class Host {
    /** The other app's pedometer service that stepcounter/PedometerServiceClient binds. */
    private static final ComponentName PEDOMETER_SERVICE = new ComponentName("com.fujitsu.mobile_phone.fjserver",
            "com.fujitsu.mobile_phone.fjpedometerservice.FjPedometerService");
    /** The other app's provider that charging/ChargingHistoryHelper queries. */
    private static final String CHARGING_HISTORY_AUTHORITY =
            "com.fujitsu.mobile_phone.fjserver.schedulecharging.provider.ScheduleChargingProvider";

    private static Host current;
    /** One for the whole run: the app keeps its binder in a static once it has bound. */
    private static PedometerStandInService pedometer;
    /** The storage folder this host made, if it made one (else the run named its own). */
    private static File madeStorageFolder;

    private final Application app;
    private final BackendServer server;
    private final File storageFolder;
    private final ChargingHistoryStandInProvider chargingHistory;
    private final EventStandInProvider events;

    private Host(Application app, BackendServer server, File storageFolder,
                 ChargingHistoryStandInProvider chargingHistory, EventStandInProvider events) {
        this.app = app;
        this.server = server;
        this.storageFolder = storageFolder;
        this.chargingHistory = chargingHistory;
        this.events = events;
    }

    /**
     * Sets up the host for this Application; a second call for the same Application returns the
     * same host, a call for a new one (the next test) stops the old server and starts afresh.
     * Needs only the Application's base context, so it can run before Application.onCreate
     * (TestAtFwebSiteApplication calls it there).
     */
    public static synchronized Host install(Application app) {
        if (current != null && current.app == app) {
            return current;
        }
        if (current != null) {
            current.server.stop();
            current = null;
        }
        FakeAndroidKeyStore.install();

        BackendServer server;
        try {
            server = BackendServer.start(BackendData.sample());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        pointAppAt(app, server.baseUrl());

        File storageFolder = chooseStorageFolder();

        if (pedometer == null) {
            pedometer = new PedometerStandInService();
        }
        pedometer.clear();
        Intent bindIntent = new Intent().setComponent(PEDOMETER_SERVICE);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                bindIntent, PEDOMETER_SERVICE, pedometer.onBind(bindIntent));
        ChargingHistoryStandInProvider chargingHistory =
                register(app, new ChargingHistoryStandInProvider(), exported(CHARGING_HISTORY_AUTHORITY));
        EventStandInProvider events = register(app, new EventStandInProvider(), exported(EventStandInProvider.AUTHORITY));

        // A device always has its primary storage volume; Robolectric starts with none.
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder("primary",
                app.getFilesDir(), "Internal", Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(true).build());
        startManifestProviders(app);

        current = new Host(app, server, storageFolder, chargingHistory, events);
        return current;
    }

    /** The host installed last, or null. */
    public static synchronized Host current() {
        return current;
    }

    /** API base, web host and version file all at the server; nothing reaches the hosts in AppConfig. */
    private static void pointAppAt(Context app, String url) {
        app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit()
                .putString("lamembersDevUrl", url)
                .putString("lamembersStgUrl", url)
                .putString("lamembersProdUrl", url)
                .commit();
        for (int environment = 0; environment <= 2; environment++) {
            AppConfig.EnvironmentHosts.apiHostsByEnvironment.put(environment, url);
            AppConfig.EnvironmentHosts.webHostsByEnvironment.put(environment, url);
        }
        AppConfig.EnvironmentHosts.versionFileUrl = url + "/version.txt";
    }

    /** A folder the run named through the property is kept; otherwise a fresh empty one per install. */
    private static File chooseStorageFolder() {
        String named = System.getProperty(FirebaseStorage.FOLDER_PROPERTY);
        if (named != null && !named.isEmpty() && (madeStorageFolder == null || !madeStorageFolder.getPath().equals(named))) {
            return new File(named);
        }
        try {
            if (madeStorageFolder != null) {
                deleteTree(madeStorageFolder.toPath());
            }
            madeStorageFolder = Files.createTempDirectory("lamembers-storage").toFile();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.setProperty(FirebaseStorage.FOLDER_PROPERTY, madeStorageFolder.getPath());
        return madeStorageFolder;
    }

    private static void deleteTree(Path root) throws IOException {
        if (!Files.exists(root)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(root)) {
            for (Path path : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(path);
            }
        }
    }

    /**
     * What Android does at process start before Application.onCreate, and Robolectric does not:
     * creates each content provider the manifest declares (lifecycle-process's starts
     * ProcessLifecycleOwner). The process is new, so ProcessLifecycleOwner starts with no activity
     * counted and no observer, not as the last test's activities left it.
     */
    private static void startManifestProviders(Application app) {
        LifecycleOwner process = ProcessLifecycleOwner.get();
        ReflectionHelpers.setField(process, "mRegistry", new LifecycleRegistry(process));
        ReflectionHelpers.setField(process, "mStartedCounter", 0);
        ReflectionHelpers.setField(process, "mResumedCounter", 0);
        ReflectionHelpers.setField(process, "mPauseSent", true);
        ReflectionHelpers.setField(process, "mStopSent", true);
        try {
            for (ProviderInfo info : app.getPackageManager().getPackageInfo(
                    app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                register(app, (ContentProvider) Class.forName(info.name).getDeclaredConstructor().newInstance(), info);
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static ProviderInfo exported(String authority) {
        ProviderInfo info = new ProviderInfo();
        info.authority = authority;
        info.exported = true;
        return info;
    }

    private static <P extends ContentProvider> P register(Context app, P provider, ProviderInfo info) {
        provider.attachInfo(app, info);
        ShadowContentResolver.registerProviderInternal(info.authority, provider);
        return provider;
    }

    /** "http://127.0.0.1:port", the API base, web host and version file host. */
    public String baseUrl() {
        return server.baseUrl();
    }

    public BackendServer server() {
        return server;
    }

    /** Users, articles, thresholds and schedule the server answers from, and what it stored. */
    public BackendData data() {
        return server.data();
    }

    /** The Firebase Storage stand-in's folder. */
    public File storageFolder() {
        return storageFolder;
    }

    /** Writes a storage object, e.g. putStorageObject("livecam/lamembers_livecam.txt", bytes). */
    public File putStorageObject(String path, byte[] content) {
        File file = new File(storageFolder, path);
        try {
            Files.createDirectories(file.getParentFile().toPath());
            Files.write(file.toPath(), content);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return file;
    }

    public PedometerStandInService pedometer() {
        return pedometer;
    }

    public ChargingHistoryStandInProvider chargingHistory() {
        return chargingHistory;
    }

    public EventStandInProvider events() {
        return events;
    }
}
