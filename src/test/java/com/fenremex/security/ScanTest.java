/*
 * Runs scans end to end through the main screen, the scan service and the screens these open, and
 * checks threat rows, stored results, scan types and notifications. Several tests call the parts
 * directly: FileScanner on one AppInfo, AppScanner.prepare for item counts, ScanService.onResult
 * for the threat rule, and a parcel round trip for jobs handed on in an intent. To stop a scan
 * midway, the first app's APK is replaced by a named pipe so the engine's read waits. The blocked
 * scan is kept in fields shared between startBlockedFullScan and the tests, and releaseLater opens
 * the pipe so the read ends and the scan thread can finish.
 */
package com.fenremex.security;

import static com.fenremex.security.AppHost.EICAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.fenremex.security.core.AppScanner;
import com.fenremex.security.core.AvEngine;
import com.fenremex.security.core.FileScanner;
import com.fenremex.security.core.FullScan;
import com.fenremex.security.core.ScanJob;
import com.fenremex.security.core.SingleFileScan;
import com.fenremex.security.receiver.PackageInstallReceiver;
import com.fenremex.security.service.ScanService;
import com.fenremex.security.util.AppInfo;
import com.fenremex.security.util.AppPreferences;
import com.fenremex.security.util.ScanResult;
import com.mydata.msecurity.R;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    @Before
    public void setUp() throws Exception {
        // Resets the engine instance and the scan flags, so no scan or engine carries over between
        // tests.
        AppHost.resetStatics();
    }

    private static String threatNameAt(ResultActivity result, int position) {
        // Lays the list out so its rows exist, then reads the threat name shown in the child at
        // that position.
        RecyclerView list = result.findViewById(R.id.listThreatsResult);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return ((TextView) list.getChildAt(position).findViewById(R.id.txtThreatNameResult)).getText().toString();
    }

    @Test
    public void fastScanFindsInfectedAppAndMainScreenReopensResult() throws Exception {
        // Both apps use a plain signer so their content decides; only the bad body carries the
        // test virus string.
        AppHost.installApp("com.example.bad", "apk body " + EICAR, "PLAIN-SIGNER");
        AppHost.installApp("com.example.good", "clean apk body", "PLAIN-SIGNER");
        MainActivity main = AppHost.launch(MainActivity.class, null);
        main.findViewById(R.id.lytBtnFastScan).performClick();

        ActivityController<ResultActivity> shown = AppHost.start(ResultActivity.class, AppHost.runScanToResult());
        ResultActivity result = shown.get();
        TextView header = result.findViewById(R.id.txtThreatListHeader);
        // The header is the string resource with one threat formatted into it.
        assertEquals(result.getString(R.string.listheader_threats_found, 1), header.getText().toString());
        assertEquals("EICAR-Test-File", threatNameAt(result, 0));

        // Leaving the result stores it; the main screen then shows the threat left and reopens it.
        shown.pause().stop();
        MainActivity again = AppHost.launch(MainActivity.class, null);
        TextView status = again.findViewById(R.id.txtDeviceStatus);
        // The stored result still holds a threat, so the status reads alarm and the count is
        // formatted from the string "1".
        assertEquals(again.getString(R.string.device_status_alarm), status.getText().toString());
        assertEquals(String.format(again.getString(R.string.threat_count), "1"),
                ((TextView) again.findViewById(R.id.txtThreatInfoMain)).getText().toString());
        // Drops the activity starts queued so far, so nextActivity sees only what the click
        // starts.
        AppHost.host().clearNextStartedActivities();
        again.findViewById(R.id.lytThreatInfoMain).performClick();
        Intent reopened = AppHost.nextActivity(ResultActivity.class);
        // The reopened screen gets the stored count of 1.
        assertEquals(1L, reopened.getLongExtra("threats_found", 0));
    }

    @Test
    public void cleanFastScanShowsCleanResult() throws Exception {
        AppHost.installApp("com.example.good", "clean apk body", "PLAIN-SIGNER");
        AppHost.launch(MainActivity.class, null).findViewById(R.id.lytBtnFastScan).performClick();

        ResultActivity result = AppHost.launch(ResultActivity.class, AppHost.runScanToResult());
        // With zero threats the screen shows its okay layout, which holds no threat list at all.
        assertEquals("0", ((TextView) result.findViewById(R.id.txtValThreatsFoundResultOkay)).getText().toString());
        assertNull(result.findViewById(R.id.listThreatsResult));
    }

    @Test
    public void systemAppsAreScannedOnlyWhenTheSettingIsOn() throws Exception {
        AppHost.installApp("com.example.user", "clean", "PLAIN-SIGNER");
        AppHost.installApp("com.example.system", "clean", "PLAIN-SIGNER");
        // Marks the second app as a system app by setting FLAG_SYSTEM on the package manager's own
        // record of it.
        shadowOf(AppHost.app().getPackageManager()).getInternalMutablePackageInfo("com.example.system")
                .applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        AvEngine engine = AvEngine.getInstance(AppHost.app());

        int without = new AppScanner(AppHost.app(), engine).prepare();
        AppPreferences.getInstance(AppHost.app()).putBoolean("scan_system_apps", true);
        int with = new AppScanner(AppHost.app(), engine).prepare();
        // prepare returns the number of items to scan, so turning on scan_system_apps adds exactly
        // the one system app installed above.
        assertEquals(without + 1, with);
    }

    private static ScanResult scanApp(String packageName, String apk, String signer,
            boolean inputApp) throws Exception {
        // Scans one installed APK through FileScanner alone, without the service, and expects
        // exactly one result for it.
        File path = AppHost.installApp(packageName, apk, signer);
        List<ScanResult> results = new ArrayList<>();
        new FileScanner(AppHost.app(), AvEngine.getInstance(AppHost.app()),
                new AppInfo(path.getPath(), packageName, inputApp)).scan(results::add);
        assertEquals(1, results.size());
        return results.get(0);
    }

    private static String field(ScanResult result, String name) throws Exception {
        // getString throws a JSONException when the key is absent, which fails the test.
        return new JSONObject(result.json).getString(name);
    }

    /**
     * The white case is read from threat_description, while the other two are read from
     * threat_name.
     */
    @Test
    public void signerCertificateIsCheckedBeforeTheFile() throws Exception {
        // A white signer ends the check, even for an infected APK.
        assertEquals("White", field(scanApp("com.example.white", EICAR, "TRUSTED-SIGNER-CERT", false), "threat_description"));
        // A known bad signer is a threat on its own.
        assertEquals("Test.EvilSigner", field(scanApp("com.example.evil", "clean", "EVIL-SIGNER-CERT", false), "threat_name"));
        // A clean signer goes on to the file.
        assertEquals("EICAR-Test-File", field(scanApp("com.example.plain", EICAR, "PLAIN-SIGNER", false), "threat_name"));
    }

    @Test
    public void inputAppSignerCountsOnlyForInputApps() throws Exception {
        // The same signer counts as clean for an ordinary app and as a threat only when inputApp
        // is set; nothing else differs between the two calls.
        assertEquals("Clean", field(scanApp("com.example.notes", "clean", "KEYLOGGER-SIGNER-CERT", false), "threat_name"));
        assertEquals("Test.KeyloggerSigner", field(scanApp("com.example.keyboard", "clean", "KEYLOGGER-SIGNER-CERT", true), "threat_name"));
    }

    @Test
    public void fullScanFindsInfectedFileOnStorage() throws Exception {
        File infected = AppHost.writeFile(new File(Environment.getExternalStorageDirectory(), "Download/sample.txt"), EICAR);
        AppHost.launch(MainActivity.class, null).findViewById(R.id.lytBtnFullScan).performClick();

        Intent done = AppHost.runScanToResult();
        // A full scan reports scan type 1 in the result intent.
        assertEquals(1, done.getIntExtra("scan", -1));
        ResultActivity result = AppHost.launch(ResultActivity.class, done);
        assertEquals("EICAR-Test-File", threatNameAt(result, 0));
        // Finding the threat does not delete the file.
        assertTrue(infected.exists());
    }

    @Test
    public void lastScanTypeRepeatsThatScan() {
        MainActivity main = AppHost.launch(MainActivity.class, null);
        // With no scan type stored, tapping the last scan type starts a job of type 0.
        main.findViewById(R.id.txtLastScanType).performClick();
        assertEquals(0, ((ScanJob) AppHost.host().getNextStartedService().getSerializableExtra("scan_object")).getType());

        // The stored value is the full-scan label text itself, and it turns the repeated scan into
        // type 1.
        AppPreferences.getInstance(main).putString("scan_type", main.getString(R.string.full_scan));
        main.findViewById(R.id.txtLastScanType).performClick();
        assertEquals(1, ((ScanJob) AppHost.host().getNextStartedService().getSerializableExtra("scan_object")).getType());
    }

    /**
     * Shared by the blocked-scan helpers and by the tests that stop or inspect that scan.
     */
    private File pipe;
    private ServiceController<ScanService> service;
    private ScanService.ScanBinder binder;

    /**
     * Starts a full scan from the main screen whose first app blocks the engine in its read, until
     * releaseLater; an infected file on storage waits behind it.
     */
    private void startBlockedFullScan() throws Exception {
        pipe = AppHost.installApp("com.example.blocked", "", "PLAIN-SIGNER");
        // The APK is swapped for a named pipe made by the host's mkfifo, so reading it waits for a
        // writer; a nonzero exit fails the test.
        assertTrue(pipe.delete());
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        // An infected file on storage, which the scan reaches only after the blocked app.
        AppHost.writeFile(new File(Environment.getExternalStorageDirectory(), "later.txt"), EICAR);
        AppHost.launch(MainActivity.class, null).findViewById(R.id.lytBtnFullScan).performClick();
        service = AppHost.startScanService();
        // The binder reports the scan's state and counters.
        binder = (ScanService.ScanBinder) service.get().onBind(null);
        // Waits until the binder's state reads 2, the state these tests see while the scan is held
        // in the read.
        AppHost.waitFor(() -> binder.getState() == 2);
    }

    /** The scan screen of the blocked scan, whose read is released shortly after. */
    private ScanActivity blockedScanScreen() throws Exception {
        startBlockedFullScan();
        ScanActivity scan = AppHost.launch(ScanActivity.class, AppHost.nextActivity(ScanActivity.class));
        // The release comes 300 ms later, after the screen is up, so the tests act while the scan
        // is still blocked.
        releaseLater(pipe);
        return scan;
    }

    @Test
    public void abortButtonStopsTheRunningScan() throws Exception {
        ScanActivity scan = blockedScanScreen();

        scan.findViewById(R.id.lytBtnAbortScan).performClick();
        // The state reads 3 straight after the click, before the scan thread has ended.
        assertEquals(3, binder.getState());
        // Idling 3000 ms lets the screen open the result once the released thread stops.
        AppHost.idleFor(3000);
        Intent result = AppHost.nextActivity(ResultActivity.class);
        // Fewer files are scanned than were counted, and no threat is found, since the infected
        // file behind the blocked app is never reached.
        assertTrue(result.getLongExtra("files_scanned", 0) < binder.getTotalFiles());
        assertEquals(0, result.getLongExtra("threats_found", -1));
    }

    @Test
    public void backAbortsTheRunningScan() throws Exception {
        ScanActivity scan = blockedScanScreen();

        scan.onBackPressed();
        assertTrue(scan.isFinishing());
        // Back both closes the screen and aborts the scan.
        assertEquals(3, binder.getState());
        assertTrue(binder.getFilesScanned() < binder.getTotalFiles());
    }

    /** Opens the pipe for writing and closes it after a while, so a blocked read ends. */
    private static void releaseLater(File fifo) {
        new Thread(() -> {
            try {
                // The delay lets the test act on the blocked scan first.
                Thread.sleep(300);
                // Opening the pipe for writing lets the waiting read go on, and closing it at once
                // ends that read with end of file.
                new RandomAccessFile(fifo, "rw").close();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).start();
    }

    @Test
    public void openedApkIsScannedThenInstalledOrShownAsThreat() throws Exception {
        File clean = AppHost.writeFile(new File(Environment.getExternalStorageDirectory(), "Download/clean.apk"), "clean");
        // Viewing an APK file through the main screen starts a single-file scan of it.
        AppHost.launch(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(clean)));
        Intent done = AppHost.runScanToResult();
        // That scan reports type 2.
        assertEquals(2, done.getIntExtra("scan", -1));
        ResultActivity result = AppHost.launch(ResultActivity.class, done);
        Intent install = AppHost.host().getNextStartedActivity();
        // A clean APK goes straight to the installer with its own path, and the result screen
        // closes.
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertEquals(clean.getPath(), install.getData().getPath());
        assertTrue(result.isFinishing());

        File bad = AppHost.writeFile(new File(Environment.getExternalStorageDirectory(), "Download/bad.apk"), EICAR);
        AppHost.launch(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(bad)));
        ResultActivity threat = AppHost.launch(ResultActivity.class, AppHost.runScanToResult());
        assertEquals("EICAR-Test-File", threatNameAt(threat, 0));
        // An infected APK is shown as a threat, and no install is started.
        assertNull(AppHost.host().getNextStartedActivity());
    }

    @Test
    public void installedAppIsScannedInRealTimeOnlyWhenLicensed() throws Exception {
        AppPreferences prefs = AppPreferences.getInstance(AppHost.app());
        prefs.putBoolean("realtime_protection", true);
        AppHost.installApp("com.example.newapp", "clean", "PLAIN-SIGNER");
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.newapp"));
        new PackageInstallReceiver().onReceive(AppHost.app(), added);
        // realtime_protection alone starts no scan; prealtime must be set as well.
        assertNull(AppHost.host().getNextStartedService());

        prefs.putBoolean("prealtime", true);
        new PackageInstallReceiver().onReceive(AppHost.app(), added);
        ServiceController<ScanService> service = AppHost.startScanService();
        AppHost.joinScan(service.get());
        // A clean new app gets notification 1, titled with the app-safe string.
        Notification safe = shadowOf((NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals(AppHost.app().getString(R.string.appsafe), safe.extras.getString(Notification.EXTRA_TITLE));

        AppHost.installApp("com.example.badapp", EICAR, "PLAIN-SIGNER");
        new PackageInstallReceiver().onReceive(AppHost.app(), new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.badapp")));
        AppHost.joinScan(AppHost.startScanService().get());
        Intent shown = AppHost.nextActivity(ResultActivity.class);
        // An infected new app opens the result screen with scan type 3.
        assertEquals(3, shown.getIntExtra("scan", -1));
        assertEquals("EICAR-Test-File", threatNameAt(AppHost.launch(ResultActivity.class, shown), 0));
    }

    @Test
    public void threatRuleNeedsResultAndANameOtherThanClean() throws Exception {
        // Uses the blocked scan, so the real scan adds nothing to the counters while results are
        // fed in by hand.
        startBlockedFullScan();
        long before = binder.getThreatsFound();

        // Result true with the name Clean, result false with a named threat, and text that is not
        // JSON all leave the count unchanged, and the bad JSON throws nothing out of onResult.
        service.get().onResult(new ScanResult(new AppInfo("/a"), "{\"result\":true,\"threat_name\":\"Clean\"}"));
        service.get().onResult(new ScanResult(new AppInfo("/b"), "{\"result\":false,\"threat_name\":\"Bad\"}"));
        service.get().onResult(new ScanResult(new AppInfo("/c"), "not json"));
        assertEquals(before, binder.getThreatsFound());
        // Only result true with a name other than Clean counts, and that item becomes the last
        // file.
        service.get().onResult(new ScanResult(new AppInfo("/d"), "{\"result\":true,\"threat_name\":\"Bad\"}"));
        assertEquals(before + 1, binder.getThreatsFound());
        assertEquals("/d", binder.getLastFile().path);
        // Releasing the pipe and joining the thread ends the scan before the next test.
        releaseLater(pipe);
        AppHost.joinScan(service.get());
    }

    /** A job handed on in an intent, as the service gets it on a device: its context is left behind. */
    private static ScanJob handedOn(ScanJob job) {
        Parcel parcel = Parcel.obtain();
        // Writing the whole Intent to a Parcel and reading it back serializes the job;
        // setDataPosition(0) rewinds the parcel for the read.
        new Intent().putExtra("scan_object", job).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return (ScanJob) Intent.CREATOR.createFromParcel(parcel).getSerializableExtra("scan_object");
    }

    @Test
    public void jobHandedOnTakesItsTitleFromTheAppContext() throws Exception {
        AvEngine engine = AvEngine.getInstance(AppHost.app());
        // Neither job gets setContext after the round trip, yet getTitle is expected to return the
        // string resource.
        assertEquals(AppHost.app().getString(R.string.full_scan),
                handedOn(new FullScan(AppHost.app(), engine)).getTitle());
        assertEquals(AppHost.app().getString(R.string.single_file_scan),
                handedOn(new SingleFileScan(AppHost.app(), engine, "/a.apk")).getTitle());
    }
}
