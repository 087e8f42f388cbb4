/*
 * Robolectric tests of the virus-database update, started either by tapping the main screen's
 * tooltip or by the daily alarm receiver, against a local UpdateServer that serves a stub
 * database. The bundled database reports version 100 and the served one 101, so AvEngine's
 * dbVersion shows whether an update went through. Update work runs off the main thread, so the
 * tests either step the main looper by hand in tapUpdate or poll with AppHost.waitFor, and they
 * use recordTasks to show that no work was queued.
 */
package com.fenremex.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.fenremex.security.core.AvEngine;
import com.fenremex.security.receiver.AlarmReceiver;
import com.fenremex.security.util.AppPreferences;
import com.mydata.msecurity.R;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import stubs.update.UpdateServer;

/** Job 12: database update from the main screen's tooltip and from the daily alarm. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * Set only by tests that call startServer; JUnit creates a new instance for each test, so a
     * test that never starts a server finds null here.
     */
    private UpdateServer server;

    @Before
    public void setUp() throws Exception {
        AppHost.resetStatics();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    private void startServer() throws Exception {
        // The served file is the database that reports version 101 once it is loaded.
        server = UpdateServer.start(18089, new File("stubs/update/zms-update.db"));
    }

    private static int dbVersion() throws Exception {
        return AvEngine.getInstance(AppHost.app()).dbVersion();
    }

    /**
     * Taps the update tooltip and runs the main looper one message at a time until the tooltip is
     * back after the progress bar, so the progress the task publishes is seen before its result.
     */
    private static void tapUpdate(MainActivity main) throws Exception {
        View tip = main.findViewById(R.id.txtUpdateToolTipMain);
        View progress = main.findViewById(R.id.progUpdateMain);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Becomes true once a message has left the progress bar showing and the tooltip hidden.
        boolean sawProgress = false;
        tip.performClick();
        long end = System.currentTimeMillis() + 20000;
        // Waiting on the tooltip's visibility alone would end the loop at once, because the
        // tooltip is visible before the click takes effect; sawProgress makes the loop wait for
        // the whole round trip.
        while (!sawProgress || tip.getVisibility() != View.VISIBLE) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            // An idle looper means the background task has not posted yet, so the thread sleeps
            // briefly instead of spinning.
            if (looper.isIdle()) {
                Thread.sleep(10);
            } else {
                looper.runOneTask();
                sawProgress |= progress.getVisibility() == View.VISIBLE && tip.getVisibility() == View.GONE;
            }
        }
        // The round trip has to end with the progress bar hidden again.
        assertEquals(View.GONE, progress.getVisibility());
    }

    @Test
    public void tooltipUpdateLoadsNewDatabaseThatFindsTheNewThreat() throws Exception {
        startServer();
        MainActivity main = AppHost.launch(MainActivity.class, null);
        // Taken before the tap, so last_update can only pass the check if it was stamped during
        // the update.
        long before = System.currentTimeMillis();
        tapUpdate(main);

        assertEquals(101, dbVersion());
        assertTrue(AppPreferences.getInstance(main).getLong("last_update", 0) >= before);
        assertEquals(main.getString(R.string.up_to_date),
                ((TextView) main.findViewById(R.id.txtUpdateToolTipMain)).getText().toString());
        main.findViewById(R.id.lytBtnSettings).performClick();
        SettingsActivity settings = AppHost.launch(SettingsActivity.class, AppHost.nextActivity(SettingsActivity.class));
        settings.findViewById(R.id.textViewAbout).performClick();
        AboutActivity about = AppHost.launch(AboutActivity.class, AppHost.nextActivity(AboutActivity.class));
        assertEquals(about.getString(R.string.dbversion) + "101",
                ((TextView) about.findViewById(R.id.textViewDB)).getText().toString());

        // The file's text is what the version-101 database reports as Test.NewThreat, and the full
        // scan below must find exactly that one hit.
        AppHost.writeFile(new File(Environment.getExternalStorageDirectory(), "Download/new.bin"),
                "header NEW-THREAT-SAMPLE-2026 trailer");
        main.findViewById(R.id.lytBtnFullScan).performClick();
        ResultActivity result = AppHost.launch(ResultActivity.class, AppHost.runScanToResult());
        RecyclerView list = result.findViewById(R.id.listThreatsResult);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Test.NewThreat",
                ((TextView) list.getChildAt(0).findViewById(R.id.txtThreatNameResult)).getText().toString());
    }

    @Test
    public void tooltipUpdateFailsWithoutServer() throws Exception {
        // No server is started here, so the update fails and the version stays at 100.
        MainActivity main = AppHost.launch(MainActivity.class, null);
        tapUpdate(main);
        assertEquals(main.getString(R.string.update_failed),
                ((TextView) main.findViewById(R.id.txtUpdateToolTipMain)).getText().toString());
        assertEquals(100, dbVersion());
    }

    @Test
    public void dailyAlarmUpdatesAndNotifies() throws Exception {
        startServer();
        // Wi-Fi is on in both alarm tests, so the only difference between them is pautoupdate.
        AppHost.wifi();
        AppPreferences.getInstance(AppHost.app()).putBoolean("pautoupdate", true);
        new AlarmReceiver().onReceive(AppHost.app(), new Intent(AppHost.app(), AlarmReceiver.class));

        NotificationManager nm = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The update runs in the background; waitFor polls until the finished update posts its
        // notification under id 2.
        AppHost.waitFor(() -> shadowOf(nm).getNotification(2) != null);
        Notification notification = shadowOf(nm).getNotification(2);
        assertEquals(AppHost.app().getString(R.string.db_update_title),
                notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The notification text is formatted with the new version, 101.
        assertEquals(AppHost.app().getString(R.string.db_update_notification, 101),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(101, dbVersion());
    }

    @Test
    public void dailyAlarmWithoutAutoUpdateDoesNotUpdate() throws Exception {
        startServer();
        AppHost.wifi();
        // pautoupdate is never set in this test, so the alarm must queue no task at all and the
        // database stays at version 100.
        List<Runnable> tasks = AppHost.recordTasks();
        new AlarmReceiver().onReceive(AppHost.app(), new Intent(AppHost.app(), AlarmReceiver.class));
        assertEquals(0, tasks.size());
        assertEquals(100, dbVersion());
    }
}
