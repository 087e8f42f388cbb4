/*
 * Robolectric tests that drive the settings, licence, about, premium and main screens by clicking
 * their views, then check both the widgets and the values stored in AppPreferences. Each test
 * starts from AppHost.resetStatics and reads preferences through one AppPreferences instance, so a
 * test can seed keys before launching a screen and inspect them afterwards. Screens are reached
 * the way a user reaches them: a click queues an intent, AppHost.nextActivity takes it, and
 * AppHost.launch builds the activity from it. The last groups call the licence-day rule directly
 * and seed scan times and threat counts to check how the main screen picks its status text.
 */
package com.fenremex.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenremex.security.util.AppPreferences;
import com.mydata.msecurity.R;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import zms.LicenseActivity;
import zms.PremiumActivity;

/** Settings, licence, about, premium and top bar screens, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Declared long so that multiples such as 30 * DAY (2,592,000,000) are computed in long
     * arithmetic instead of overflowing int.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    private AppPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // Statics are reset before getInstance is called, so each test reads preferences from the
        // state it starts with.
        AppHost.resetStatics();
        prefs = AppPreferences.getInstance(AppHost.app());
    }

    private static MainActivity main() {
        return AppHost.launch(MainActivity.class, null);
    }

    /** Clicks a view of the activity and builds the activity the click started. */
    private static <T extends Activity> T open(Activity from, int viewId, Class<T> type) {
        from.findViewById(viewId).performClick();
        // nextActivity takes the intent the click queued for that type, and launching from it
        // gives the new screen the extras the app put there.
        return AppHost.launch(type, AppHost.nextActivity(type));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean checked(Activity activity, int id) {
        return ((CheckBox) activity.findViewById(id)).isChecked();
    }

    // job 9
    @Test
    public void settingsPersistAndPremiumBoxesLeadToLicence() {
        MainActivity main = main();
        main.findViewById(R.id.lytBtnSettings).performClick();
        // The intent is kept so that the settings screen can be built a second time from it
        // further down.
        Intent settingsIntent = AppHost.nextActivity(SettingsActivity.class);
        SettingsActivity settings = AppHost.launch(SettingsActivity.class, settingsIntent);
        assertTrue("PUA detection is on after the first run", checked(settings, R.id.chkPuaDetections));

        // One click toggles each of the three free boxes: mobile updates and system apps go from
        // off to on, and PUA detection goes from on to off.
        for (int id : new int[] {R.id.chkMobileUpdate, R.id.chkPuaDetections, R.id.chkScanSystemApps}) {
            settings.findViewById(id).performClick();
        }
        // Each default passed is the opposite of the expected value, so a key that was never
        // written fails the check.
        assertTrue(prefs.getBoolean("mobile_updates", false));
        assertFalse(prefs.getBoolean("pua_detections", true));
        assertTrue(prefs.getBoolean("scan_system_apps", false));
        // A second screen built from the same intent has to read its boxes back from storage, not
        // from the first screen's views.
        SettingsActivity again = AppHost.launch(SettingsActivity.class, settingsIntent);
        assertTrue(checked(again, R.id.chkMobileUpdate));
        assertFalse(checked(again, R.id.chkPuaDetections));
        assertTrue(checked(again, R.id.chkScanSystemApps));

        // Real-time and anti-keylogger are premium boxes: with no licence, a click leaves the box
        // unchecked and starts the licence screen, and nextActivity removes that intent before the
        // next click.
        for (int id : new int[] {R.id.chkRealTime, R.id.chkAntiKeylogger}) {
            again.findViewById(id).performClick();
            assertFalse(checked(again, id));
            AppHost.nextActivity(LicenseActivity.class);
        }
        // Neither premium key ends up stored as true after those clicks.
        assertFalse(prefs.getBoolean("prealtime", false) || prefs.getBoolean("pantikeylogger", false));

        open(again, R.id.textViewLicense, LicenseActivity.class);
        open(again, R.id.textViewAbout, AboutActivity.class);
    }

    /**
     * Reaches the licence screen through main and settings, along the same path a user takes.
     */
    private LicenseActivity licenceScreen() {
        SettingsActivity settings = open(main(), R.id.lytBtnSettings, SettingsActivity.class);
        return open(settings, R.id.textViewLicense, LicenseActivity.class);
    }

    // job 10
    @Test
    public void licenceKeyEndsInErrorWhenServerUnreachable() {
        LicenseActivity licence = licenceScreen();
        ((EditText) licence.findViewById(R.id.licenseText)).setText("KEY-1234");
        // With a key entered, the click switches the button to the verifying text at once, before
        // the check has finished.
        licence.findViewById(R.id.licenseButton).performClick();
        assertEquals(licence.getString(R.string.license_verifying), text(licence, R.id.licenseButton));

        String error = licence.getString(R.string.license_error);
        // The check runs in the background and fails because no licence server answers in tests;
        // waitFor polls until the button shows the error text.
        AppHost.waitFor(() -> error.equals(text(licence, R.id.licenseButton)));
        // A failed check stores no key and grants no premium.
        assertEquals("", prefs.getString("license", ""));
        assertFalse(prefs.getBoolean("prealtime", false));
    }

    @Test
    public void licenceEmptyKeyDoesNothing() {
        LicenseActivity licence = licenceScreen();
        // Recording starts before the click so that any task the click queued is counted.
        List<Runnable> tasks = AppHost.recordTasks();
        licence.findViewById(R.id.licenseButton).performClick();
        // Idling runs any posted work; an empty key must queue nothing and leave the button on
        // activate_now.
        AppHost.idle();
        assertEquals(0, tasks.size());
        assertEquals(licence.getString(R.string.activate_now), text(licence, R.id.licenseButton));
        assertEquals("", prefs.getString("license", ""));
    }

    @Test
    public void storedLicenceIsNotCheckedWhenRecent() {
        // The last check was one hour ago; the boot test in StartTest seeds two days ago and sees
        // a recheck, so one hour is still too recent for one.
        long recent = System.currentTimeMillis() - 3600 * 1000L;
        prefs.putString("license", "KEY");
        prefs.putLong("last_license_check", recent);
        List<Runnable> tasks = AppHost.recordTasks();
        main();
        // Starting main queues no task and leaves the stored check time exactly as seeded.
        assertEquals(0, tasks.size());
        assertEquals(recent, prefs.getLong("last_license_check", 0));
    }

    // job 11
    @Test
    public void aboutShowsVersionsLicenceAndLinks() throws Exception {
        SettingsActivity settings = open(main(), R.id.lytBtnSettings, SettingsActivity.class);
        AboutActivity about = open(settings, R.id.textViewAbout, AboutActivity.class);
        String versionName = about.getPackageManager().getPackageInfo(about.getPackageName(), 0).versionName;
        // The title ends with a space followed by the package's version name.
        assertTrue(text(about, R.id.textViewZMS).endsWith(" " + versionName));
        // 100 is the version of the database the app ships with; UpdateTest expects 101 only after
        // an update has run.
        assertEquals(about.getString(R.string.dbversion) + "100", text(about, R.id.textViewDB));
        // No licence is stored, so the free-licence text is shown.
        assertEquals(about.getString(R.string.free_license), text(about, R.id.textViewPremium));

        about.findViewById(R.id.buttonFeedback).performClick();
        // getNextStartedActivity removes the intent from the shadow's queue, so the site click
        // below is read on its own.
        Intent mail = AppHost.host().getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        about.findViewById(R.id.textViewSite).performClick();
        Intent site = AppHost.host().getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        // startsWith("http") accepts both http and https.
        assertTrue(site.getData().getScheme().startsWith("http"));
    }

    /**
     * Returns the index of the one dot drawn with indicator_selected, or -1 if no dot is; a second
     * selected dot fails the assertion inside the loop, and the four dots match the pager's four
     * pages.
     */
    private static int selectedDot(PremiumActivity premium) {
        LinearLayout dots = premium.findViewById(R.id.viewPagerCountDots);
        assertEquals(4, dots.getChildCount());
        int selected = -1;
        for (int i = 0; i < dots.getChildCount(); i++) {
            ImageView dot = (ImageView) dots.getChildAt(i);
            // The shadow records the drawable resource the image was created from, which is how
            // the selected dot is told apart from the others.
            if (shadowOf(dot.getDrawable()).getCreatedFromResId() == R.drawable.indicator_selected) {
                assertEquals("one selected dot", -1, selected);
                selected = i;
            }
        }
        return selected;
    }

    // job 19
    @Test
    public void premiumPagesWithDotsAndBackStepsBack() {
        // No visible entry leads here in this build (the premium buttons are GONE); the hidden
        // button's listener is the app's own way to this screen.
        PremiumActivity premium = open(main(), R.id.lytBtnPremium, PremiumActivity.class);
        ViewPager pager = premium.findViewById(R.id.pager);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(0, selectedDot(premium));

        // Moving to page 2 also moves the selected dot to index 2.
        pager.setCurrentItem(2);
        AppHost.idle();
        assertEquals(2, selectedDot(premium));
        // Back steps one page at a time: 2 to 1, then 1 to 0 without finishing, and only back on
        // page 0 finishes the activity.
        premium.onBackPressed();
        AppHost.idle();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(1, selectedDot(premium));
        premium.onBackPressed();
        assertFalse(premium.isFinishing());
        premium.onBackPressed();
        assertTrue(premium.isFinishing());
    }

    // job 20
    @Test
    public void topBarSlidesOpenLeadsOnAndCollapsesOnPause() {
        // start returns the controller, so the test can later pause this same activity.
        ActivityController<MainActivity> controller = AppHost.start(MainActivity.class, null);
        MainActivity main = controller.get();
        View bar = main.findViewById(R.id.lytSlidingBar);
        // The top margin with the bar closed, in pixels.
        int closed = ((LinearLayout.LayoutParams) bar.getLayoutParams()).topMargin;
        // The slide distance is the integer resource scaled by screen density and rounded to the
        // nearest pixel; for example, 40 at density 1.5 gives 60 px.
        int shift = Math.round(main.getResources().getInteger(R.integer.top_bar_displacement)
                * main.getResources().getDisplayMetrics().density);

        main.findViewById(R.id.imgTopBar).performClick();
        // A second of looper time lets the slide finish before the margin is read.
        AppHost.idleFor(1000);
        assertEquals(closed + shift, ((LinearLayout.LayoutParams) bar.getLayoutParams()).topMargin);

        // While the bar is open, each of its buttons starts its own screen.
        main.findViewById(R.id.lytBtnWhiteList).performClick();
        AppHost.nextActivity(WhiteListActivity.class);
        main.findViewById(R.id.lytBtnSettings).performClick();
        AppHost.nextActivity(SettingsActivity.class);

        // Pausing puts the margin back to its closed value.
        controller.pause();
        assertEquals(closed, ((LinearLayout.LayoutParams) bar.getLayoutParams()).topMargin);
    }

    // rule: licence days
    @Test
    public void lifetimeLicenceHasNoDayCount() {
        prefs.putBoolean("is_life_time", true);
        // -1 marks a lifetime licence, which has no day count.
        assertEquals(-1, LicenseActivity.getLicenseDaysLeft(AppHost.app()));
    }

    @Test
    public void futureLicenceGivesWholeDaysAndPremium() {
        // license_last_time is stored in seconds, not milliseconds: now plus 3.5 days, divided by
        // 1000. The half day is dropped to give 3 whole days, and the call itself turns on the
        // three premium keys.
        prefs.putLong("license_last_time", (System.currentTimeMillis() + 3 * DAY + DAY / 2) / 1000);
        assertEquals(3, LicenseActivity.getLicenseDaysLeft(AppHost.app()));
        assertTrue(prefs.getBoolean("prealtime", false));
        assertTrue(prefs.getBoolean("pantikeylogger", false));
        assertTrue(prefs.getBoolean("pautoupdate", false));
    }

    @Test
    public void pastLicenceGivesZeroAndNoPremium() {
        // An expiry one day in the past gives 0, not a negative count, and the premium keys stay
        // off.
        prefs.putLong("license_last_time", (System.currentTimeMillis() - DAY) / 1000);
        assertEquals(0, LicenseActivity.getLicenseDaysLeft(AppHost.app()));
        assertFalse(prefs.getBoolean("prealtime", false) || prefs.getBoolean("pautoupdate", false));
    }

    // rule: shield and last scan on the main screen
    @Test
    public void threatsLeftShowAlarmEvenAfterAnOldScan() {
        // A 30-day-old scan on its own would give the warning; two threats left raise the status
        // to alarm, and the threat line shows the count.
        prefs.putLong("scan_time", System.currentTimeMillis() - 30 * DAY);
        prefs.putLong("threats_left", 2);
        MainActivity main = main();
        assertEquals(main.getString(R.string.device_status_alarm), text(main, R.id.txtDeviceStatus));
        assertEquals(View.VISIBLE, main.findViewById(R.id.lytThreatInfoMain).getVisibility());
        assertEquals(main.getString(R.string.threat_counts, "2"), text(main, R.id.txtThreatInfoMain));
    }

    @Test
    public void oldCleanScanShowsWarning() {
        // An eight-day-old scan with no threats left gives the warning and hides the threat line.
        prefs.putLong("scan_time", System.currentTimeMillis() - 8 * DAY);
        MainActivity main = main();
        assertEquals(main.getString(R.string.device_status_warning), text(main, R.id.txtDeviceStatus));
        assertEquals(View.GONE, main.findViewById(R.id.lytThreatInfoMain).getVisibility());
    }

    @Test
    public void recentCleanScanShowsOkToday() {
        // A scan one hour old counts as today and gives the OK status.
        prefs.putLong("scan_time", System.currentTimeMillis() - 3600 * 1000L);
        MainActivity main = main();
        assertEquals(main.getString(R.string.device_status_ok), text(main, R.id.txtDeviceStatus));
        assertEquals(main.getString(R.string.today), text(main, R.id.txtLastScanInfo));
    }
}
