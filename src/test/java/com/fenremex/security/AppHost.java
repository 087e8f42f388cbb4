package com.fenremex.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;

import com.fenremex.security.core.AvEngine;
import com.fenremex.security.service.ScanService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Does the host's part that Robolectric leaves to a test: starts the services and activities the app
 * asked for, installs apps, and waits for AsyncTasks and the scan thread.
 */
public final class AppHost {
    public static final String EICAR =
            "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";

    private AppHost() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static ShadowApplication host() {
        return shadowOf(app());
    }

    /**
     * Each test gets an engine on its own files folder, unpacked from the default database. The
     * app's own package is signed, and unbinding calls no onServiceDisconnected, as on a device.
     */
    public static void resetStatics() throws Exception {
        host().setUnbindServiceCallsOnServiceDisconnected(false);
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName())
                .signatures = new Signature[] {new Signature("OWN-SIGNER".getBytes(StandardCharsets.US_ASCII))};
        Field instance = AvEngine.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        SplashActivity.splashShown = false;
        ScanService.running = false;
    }

    /** Runs the AsyncTasks the app starts on the usual threads, and lists them. */
    public static List<Runnable> recordTasks() {
        List<Runnable> started = new CopyOnWriteArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            started.add(task);
            AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
        });
        return started;
    }

    /** Connects the device to Wi-Fi. */
    public static void wifi() {
        ConnectivityManager cm = (ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Idles the main looper until the condition holds, letting background threads run. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            idle();
        }
    }

    /** The next activity the app started, checked against the expected class. */
    public static Intent nextActivity(Class<? extends Activity> expected) {
        Intent intent = host().getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        return start(type, intent).get();
    }

    /** Starts an activity and hands back its controller, to pause or destroy it as the host would. */
    public static <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Starts the ScanService the app asked for, and registers its binder for bindService. */
    public static ServiceController<ScanService> startScanService() {
        Intent intent;
        do {
            intent = host().getNextStartedService();
            assertNotNull("no scan service started", intent);
            // Robolectric lists bound services among the started ones: skip those.
        } while (!ScanService.class.getName().equals(intent.getComponent().getClassName())
                || !intent.hasExtra("scan_object"));
        ServiceController<ScanService> controller =
                Robolectric.buildService(ScanService.class, intent).create().startCommand(0, 1);
        host().setComponentNameAndServiceForBindService(new ComponentName(app(), ScanService.class),
                controller.get().onBind(intent));
        return controller;
    }

    /** Waits for the scan thread of the service to end. */
    public static void joinScan(ScanService service) throws Exception {
        Field field = ScanService.class.getDeclaredField("scanThread");
        field.setAccessible(true);
        Thread thread = (Thread) field.get(service);
        thread.join(20000);
    }

    /**
     * Runs a scan the app has started (service and ScanActivity) to its end and returns the intent
     * of the ResultActivity that ScanActivity opens.
     */
    public static Intent runScanToResult() throws Exception {
        ServiceController<ScanService> service = startScanService();
        launch(ScanActivity.class, nextActivity(ScanActivity.class));
        joinScan(service.get());
        idleFor(3000);
        Intent result = nextActivity(ResultActivity.class);
        service.destroy();
        return result;
    }

    public static File writeFile(File file, String content) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.US_ASCII));
        }
        return file;
    }

    /** Installs an app whose APK holds the given content and whose signer has the given bytes. */
    public static File installApp(String packageName, String apkContent, String signer)
            throws IOException {
        File apk = writeFile(new File(app().getCacheDir(), "apps/" + packageName + ".apk"), apkContent);
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.sourceDir = apk.getAbsolutePath();
        info.applicationInfo.name = packageName;
        info.signatures = new Signature[] {new Signature(signer.getBytes(StandardCharsets.US_ASCII))};
        shadowOf(app().getPackageManager()).installPackage(info);
        return apk;
    }
}
