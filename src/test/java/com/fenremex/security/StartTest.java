/*
 * Robolectric tests of how the app starts and how outside events reach it: the splash screen, a
 * device boot, the persistent notification's close button, Firebase push messages and install
 * referrers. Each test resets the AppHost statics and then checks effects through shadows of the
 * notification and alarm managers, through the queue of started activities and through
 * AppPreferences. Notification id 2 is the one showPersistentNotification posts, so finding it
 * shows that a start path put the persistent notification up.
 */
package com.fenremex.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.fenremex.security.receiver.BootReceiver;
import com.fenremex.security.service.NotificationHandler;
import com.fenremex.security.ui.NotificationUi;
import com.fenremex.security.util.AppPreferences;
import com.google.firebase.messaging.RemoteMessage;
import com.mydata.msecurity.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import zms.ReferrerReceiver;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private NotificationManager notifications;
    private AppPreferences prefs;

    @Before
    public void setUp() throws Exception {
        AppHost.resetStatics();
        notifications = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        prefs = AppPreferences.getInstance(AppHost.app());
    }

    private AlarmManager alarms() {
        return (AlarmManager) AppHost.app().getSystemService(Context.ALARM_SERVICE);
    }

    @Test
    public void splashHandsOverToMainScreenWhichShowsStatusOnFirstRun() {
        AppHost.launch(SplashActivity.class, null);
        // The splash hands over after a delay, so each round advances the looper by 100 ms and
        // waitFor stops once an activity is queued; peek leaves that intent in the queue for
        // nextActivity below.
        AppHost.waitFor(() -> {
            AppHost.idleFor(100);
            return AppHost.host().peekNextStartedActivity() != null;
        });
        MainActivity main = AppHost.launch(MainActivity.class, AppHost.nextActivity(MainActivity.class));

        // A first run has no scan and no update yet, so the status is the warning and the scan and
        // update lines show their none and never texts.
        assertEquals(main.getString(R.string.device_status_warning),
                ((TextView) main.findViewById(R.id.txtDeviceStatus)).getText().toString());
        assertEquals(main.getString(R.string.last_scan_info),
                ((TextView) main.findViewById(R.id.txtLastScanInfo)).getText().toString());
        assertEquals(main.getString(R.string.last_scan_type_none),
                ((TextView) main.findViewById(R.id.txtLastScanType)).getText().toString());
        // No update server answers here: the last update is never.
        assertEquals(main.getString(R.string.last_update_info_never_updated),
                ((TextView) main.findViewById(R.id.txtLastUpdateInfo)).getText().toString());
        // The first start also posts the persistent notification, schedules an alarm and stores
        // firstRun as false.
        assertNotNull(shadowOf(notifications).getNotification(2));
        assertNotNull(shadowOf(alarms()).getNextScheduledAlarm());
        assertFalse(prefs.getBoolean("firstRun", true));
    }

    @Test
    public void bootSchedulesAlarmShowsNotificationAndRechecksDueLicence() {
        prefs.putString("license", "KEY-1");
        // The last check was two days ago, which is old enough for the boot path to check again;
        // the check cannot reach a server, yet it still stamps last_license_check with the current
        // time, which the assertion accepts within a one-minute window.
        prefs.putLong("last_license_check", System.currentTimeMillis() - 2 * 86400000L);
        new BootReceiver().onReceive(AppHost.app(), new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertNotNull(shadowOf(alarms()).getNextScheduledAlarm());
        assertNotNull(shadowOf(notifications).getNotification(2));
        assertTrue(prefs.getLong("last_license_check", 0) > System.currentTimeMillis() - 60000);
    }

    @Test
    public void closeButtonCancelsPersistentNotification() {
        new NotificationUi(AppHost.app()).showPersistentNotification();
        assertNotNull(shadowOf(notifications).getNotification(2));
        // closeButtonListener is a receiver class nested in NotificationUi, and an empty intent is
        // enough for it to remove id 2.
        new NotificationUi.closeButtonListener().onReceive(AppHost.app(), new Intent());
        assertNull(shadowOf(notifications).getNotification(2));
    }

    /** A push message with a url, with a notification part or with data alone. */
    private static Intent pushMessageIntent(boolean notification) {
        Bundle data = new Bundle();
        // The notification flag and title keys are added only when asked for, while the url is set
        // in both cases.
        if (notification) {
            data.putString("gcm.n.e", "1");
            data.putString("gcm.n.title", "Offer");
        }
        data.putString("firebase_url", "https://news.example/offer");
        // The service is created through Robolectric so that its lifecycle runs; the handler then
        // queues FirebaseNotificationActivity, whose intent is returned.
        Robolectric.buildService(NotificationHandler.class).create().get()
                .onMessageReceived(new RemoteMessage(data));
        return AppHost.nextActivity(FirebaseNotificationActivity.class);
    }

    @Test
    public void pushMessageOpensDialogWhoseButtonsOpenOrCancel() {
        FirebaseNotificationActivity open = AppHost.launch(FirebaseNotificationActivity.class, pushMessageIntent(true));
        // The activity shows an AlertDialog, and getLatestDialog picks it up.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // OPEN starts a VIEW of the message's url and finishes the activity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        Intent view = AppHost.host().getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://news.example/offer", view.getDataString());
        assertTrue(open.isFinishing());

        // A data-only message leads to the same dialog; its cancel button finishes the activity
        // without starting anything.
        FirebaseNotificationActivity cancel = AppHost.launch(FirebaseNotificationActivity.class, pushMessageIntent(false));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.idle();
        assertTrue(cancel.isFinishing());
        assertNull(AppHost.host().getNextStartedActivity());

        // Without a url, OPEN only closes the dialog.
        Intent noUrl = new Intent(AppHost.app(), FirebaseNotificationActivity.class).putExtra("title", "Offer");
        // This intent carries a title but no firebase_url extra.
        FirebaseNotificationActivity closed = AppHost.launch(FirebaseNotificationActivity.class, noUrl);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertTrue(closed.isFinishing());
        assertNull(AppHost.host().getNextStartedActivity());
    }

    @Test
    public void splashWithFirebaseUrlOpensIt() {
        // A firebase_url extra on the splash intent makes the splash open the url and finish
        // during launch itself, with no looper time needed.
        Intent start = new Intent(AppHost.app(), SplashActivity.class).putExtra("firebase_url", "https://news.example/a");
        SplashActivity splash = AppHost.launch(SplashActivity.class, start);
        assertTrue(splash.isFinishing());
        Intent view = AppHost.host().getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://news.example/a", view.getDataString());
    }

    @Test
    public void referrerStoresLicenceForNextCheckAndHidesPremium() {
        ReferrerReceiver receiver = new ReferrerReceiver();
        // The referrer is a query string: utm_source picks the action and utm_content carries the
        // value, here the licence key.
        receiver.onReceive(AppHost.app(), new Intent().putExtra("referrer", "utm_source=license&utm_content=KEY-2"));
        assertEquals("KEY-2", prefs.getString("license", ""));
        // last_license_check was never set, so starting main treats the check as due and stamps
        // the time.
        AppHost.launch(MainActivity.class, null);
        // The start checks the stored key at once (the licence server can't be reached here).
        assertTrue(prefs.getLong("last_license_check", 0) > System.currentTimeMillis() - 60000);

        // A nopremium source sets the flag; this test does not check the content value.
        receiver.onReceive(AppHost.app(), new Intent().putExtra("referrer", "utm_source=nopremium&utm_content=x"));
        assertTrue(prefs.getBoolean("nopremiumcontent", false));
    }
}
