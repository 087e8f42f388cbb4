/*
 * Runs the app's main screen, which shows the device's protection state read from stored
 * preferences and lets the user start scans, a database update or the premium screen. onCreate
 * binds the views once and wires every click listener, and onStart fetches the scan engine and
 * redraws the status, last-scan and last-update views from a single timestamp in seconds. Each
 * scan button builds a ScanJob, hands it to ScanService as the "scan_object" extra and opens
 * ScanActivity with the job's title as "scan_type". The engine field is shared state: it is set in
 * onStart and cleared in onStop, and listeners read it only when clicked.
 */
package com.fenremex.security;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.mydata.msecurity.R;
import com.fenremex.security.core.AppScanner;
import com.fenremex.security.core.AvEngine;
import com.fenremex.security.core.FullScan;
import com.fenremex.security.core.ScanEngine;
import com.fenremex.security.core.ScanJob;
import com.fenremex.security.core.SingleFileScan;
import com.fenremex.security.receiver.AlarmReceiver;
import com.fenremex.security.service.ScanService;
import com.fenremex.security.ui.NotificationUi;
import com.fenremex.security.ui.TopBarController;
import com.fenremex.security.update.DbUpdateTask;
import com.fenremex.security.util.AnalyticsApplication;
import com.fenremex.security.util.AppPreferences;
import com.fenremex.security.util.Utils;

import java.util.Date;
import java.util.Random;

import zms.LicenseActivity;
import zms.LicenseVerifier;
import zms.PremiumActivity;
import zms.billing.BillingManager;

/**
 * View references are looked up once in onCreate and reused by every refresh in onStart, so the
 * refresh methods depend on onCreate having run.
 */
public class MainActivity extends Activity {

    private ImageView shieldImage;

    private TextView deviceStatusText;

    private TextView lastScanInfoText;
    private TextView lastUpdateInfoText;
    private TextView lastScanTypeText;

    private TextView updateToolTipText;

    private RelativeLayout threatInfoLayout;

    private TopBarController topBarController;
    /**
     * Anonymous listeners read this field when they fire, not when they are created, so a click
     * builds its job with whatever engine onStart last stored.
     */
    private ScanEngine engine;

    private BillingManager licenseChecker;

    private ImageButton premiumButton, premiumIcon;
    private View fastScanButton;
    private View fullScanButton;

    private FrameLayout focusPremiumLayout;
    private ImageView premiumCircle;
    private ImageView closePremiumButton;

    /**
     * True only while the overlay shown by updatePremiumVisibility is up. It is reported as the f
     * value of the premium click event and reset whenever the overlay is closed or the premium
     * screen is opened.
     */
    private boolean premiumFocused = false;
    private FirebaseAnalytics analyticsTracker;

    /**
     * Shared by the premium button and the premium circle, so both log the same event before they
     * open the premium screen and hide the overlay.
     */
    View.OnClickListener premiumClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AnalyticsApplication.trackEvent(MainActivity.this, analyticsTracker, "Premium", "Click", "src=MainActivityPremiumBtn&f=" + (premiumFocused ? "Focused" : "NotFocused"));
            Intent premiumIntent = new Intent(MainActivity.this, PremiumActivity.class);
            // REORDER_TO_FRONT brings an existing PremiumActivity forward instead of stacking a
            // new one, and SINGLE_TOP avoids a duplicate when it is already on top.
            premiumIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(premiumIntent);
            focusPremiumLayout.setVisibility(View.INVISIBLE);
            premiumFocused = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Kept so that onPause can collapse the top bar and onResume can show its premium entry.
        topBarController = new TopBarController(this);

        shieldImage = (ImageView) findViewById(R.id.imgShieldMain);

        deviceStatusText = (TextView) findViewById(R.id.txtDeviceStatus);
        threatInfoLayout = (RelativeLayout) findViewById(R.id.lytThreatInfoMain);

        lastScanInfoText = (TextView) findViewById(R.id.txtLastScanInfo);
        lastUpdateInfoText = (TextView) findViewById(R.id.txtLastUpdateInfo);
        lastScanTypeText = (TextView) findViewById(R.id.txtLastScanType);

        updateToolTipText = (TextView) findViewById(R.id.txtUpdateToolTipMain);

        premiumButton = (ImageButton) findViewById(R.id.lytBtnPremium);
        premiumIcon = (ImageButton) findViewById(R.id.lytImgPremium);

        fastScanButton = findViewById(R.id.lytBtnFastScan);
        fullScanButton = findViewById(R.id.lytBtnFullScan);

        focusPremiumLayout = (FrameLayout) findViewById(R.id.lytFocusPremium);
        premiumCircle = (ImageView) findViewById(R.id.btnPremiumCirle);
        closePremiumButton = (ImageView) findViewById(R.id.btnClosePremium);
        // Must follow every findViewById above, because the listener setup dereferences those
        // fields and would throw a NullPointerException if it ran earlier.
        setupClickListeners();

        // Set after the listeners are attached, which still works because the listeners and
        // setupFirstRun read the field only later.
        analyticsTracker = ((AnalyticsApplication) getApplication()).getAnalytics();

        // An APK opened with the app is scanned on its own, as the scan buttons start their jobs.
        if (Intent.ACTION_VIEW.equals(getIntent().getAction()) && getIntent().getData() != null) {
            // The path of the opened data URI is what gets scanned, and the job's title tells
            // ScanActivity which scan to present.
            ScanJob job = new SingleFileScan(getApplicationContext(), engine, getIntent().getData().getPath());
            startService(new Intent(this, ScanService.class).putExtra("scan_object", job));
            startActivity(new Intent(this, ScanActivity.class).putExtra("scan_type", job.getTitle()));
        }
    }

    /**
     * One ScanActivity intent and one ScanService intent are shared by all listeners. Each click
     * overwrites the same extra keys, so an intent only ever carries the latest job and title.
     */
    private void setupClickListeners() {
        // Captured as final so the "repeat last scan" listener can read the stored scan type when
        // it is clicked.
        final AppPreferences prefs = AppPreferences.getInstance(MainActivity.this);
        final Intent scanIntent = new Intent(MainActivity.this, ScanActivity.class);
        final Intent serviceIntent = new Intent(MainActivity.this, ScanService.class);
        premiumButton.setOnClickListener(premiumClickListener);
        premiumCircle.setOnClickListener(premiumClickListener);
        closePremiumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                premiumFocused = false;
                focusPremiumLayout.setVisibility(View.INVISIBLE);
            }
        });

        fastScanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScanJob job = new AppScanner(getApplicationContext(), engine);
                startService(serviceIntent.putExtra("scan_object", job));
                startActivity(scanIntent.putExtra("scan_type", job.getTitle()));
            }
        });

        fullScanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScanJob job = new FullScan(getApplicationContext(), engine);
                startService(serviceIntent.putExtra("scan_object", job));
                startActivity(scanIntent.putExtra("scan_type", job.getTitle()));
            }
        });

        updateToolTipText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the database update with the flag set to true and passes this activity as
                // the task parameter.
                new DbUpdateTask(true).execute(MainActivity.this);
            }
        });

        // Reruns the scan named in the stored "scan_type". Only a case-insensitive match with the
        // full scan's title reruns the full scan; any other value, including the "none" default
        // string, runs the app scan. For example, a stored value in another case than FullScan's
        // title still counts as a full scan.
        lastScanTypeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both jobs are built up front so that their titles can be compared with the
                // stored value before one of them is chosen.
                ScanJob appScanner = new AppScanner(getApplicationContext(), engine);
                ScanJob fullScan = new FullScan(getApplicationContext(), engine);
                String msg = getResources().getString(R.string.last_scan_type_none);
                String scanType = prefs.getString("scan_type", msg);
                if (scanType.equalsIgnoreCase(fullScan.getTitle())) {
                    startService(serviceIntent.putExtra("scan_object", fullScan));
                    startActivity(scanIntent.putExtra("scan_type", fullScan.getTitle()));
                } else {
                    startService(serviceIntent.putExtra("scan_object", appScanner));
                    startActivity(scanIntent.putExtra("scan_type", appScanner.getTitle()));
                }
            }
        });
    }

    /**
     * "firstRun" defaults to true, so this block runs on fresh preferences only. The flag is
     * cleared first, which makes later starts skip it. The block records the install time in
     * milliseconds, shows the persistent notification and logs a new-user event.
     */
    private void setupFirstRun() {
        AppPreferences prefs = AppPreferences.getInstance(this);
        if (prefs.getBoolean("firstRun", true)) {
            prefs.putBoolean("firstRun", false);
            prefs.putBoolean("pua_detections", true);
// Do this only for the first run
            prefs.putLong("install_date", new Date().getTime());


            if ("mydata".equalsIgnoreCase("LICENSED")) {
                prefs.putLong("last_license_check", 0l);
            }
            if ("MYDATA".equalsIgnoreCase("ZSO")) {
                prefs.putBoolean("pua_detections", true);
                prefs.putBoolean("prealtime", true);
                prefs.putBoolean("pantikeylogger", true);
                prefs.putBoolean("pautoupdate", true);
                prefs.putBoolean("realtime_protection", true);
                prefs.putBoolean("anti_keylogger", true);
                String cuid = Utils.generateDeviceId(this);
                prefs.putString("cuid", cuid);

            }

            // Built with the application context so that the notification helper holds no
            // reference to this activity.
            NotificationUi notificationUi = new NotificationUi(getApplicationContext());
            notificationUi.showPersistentNotification();
            AnalyticsApplication.trackEvent(this, analyticsTracker, "User", "New", "");
        }
    }

    /**
     * Stored stamps are in milliseconds and are divided down to seconds to match now. A check
     * needs a non-empty license and more than 86400 seconds since the last one. For example, a
     * stamp of 1000000000000 ms gives 1000000000 s, and a now of 1000090000 gives a difference of
     * 90000, so verification runs. With no stamp stored, the default is the current time and no
     * check runs.
     */
    private void checkLicense(long now) {
        AppPreferences prefs = AppPreferences.getInstance(getApplicationContext());
        Long lastCheck = prefs.getLong("last_license_check", System.currentTimeMillis()) / 1000;
        String lcs = prefs.getString("license", "");
        if (now - lastCheck > 24 * 3600 && !lcs.equals("")) { //24 hrs
            new LicenseVerifier(MainActivity.this, lcs).execute();
            // The stamp is refreshed as soon as verification starts, whatever its result, so at
            // most one check starts per 24 hours.
            prefs.putLong("last_license_check", System.currentTimeMillis());
        }
    }

    /**
     * Hides the premium button and icon when "nopremiumcontent" is set, a billing expiry is
     * recorded or license days remain. Otherwise it shows the focus overlay when a random int is a
     * multiple of ten, which happens about once in ten calls.
     */
    private void updatePremiumVisibility() {
        if (AppPreferences.getInstance(this).getBoolean("nopremiumcontent", false) || (BillingManager.expiryTime !=
                -1) || (LicenseActivity.getLicenseDaysLeft(this) != 0) || "MYDATA".equalsIgnoreCase("UOM")) {
            premiumButton.setVisibility(View.GONE);
            premiumIcon.setVisibility(View.GONE);

        } else if (new Random().nextInt() % 10 == 0) {
            premiumFocused = true;
            focusPremiumLayout.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.focus_animation);
            // Keeps the close button in the animation's final state after the animation ends.
            animation.setFillAfter(true);
            closePremiumButton.startAnimation(animation);
            // The button has to be focusable, also in touch mode, for requestFocus to move focus
            // onto it.
            premiumButton.setFocusable(true);
            premiumButton.setFocusableInTouchMode(true);
            premiumButton.requestFocus();
        }

    }

    /**
     * Picks one of three states. It shows alarm whenever threats_left is non-zero, whatever the
     * scan's age. It shows warning when there was no scan, or when the last clean scan is older
     * than scan_result_expiration seconds. Otherwise it shows OK. For example, a clean scan 3 days
     * ago with an expiration of 86400 shows warning.
     */
    private void updateScanStatus(long now) {
        AppPreferences prefs = AppPreferences.getInstance(this);
        // Converts milliseconds to seconds to match now; a missing value stays 0 and means never
        // scanned.
        final long scanTime = prefs.getLong("scan_time", 0) / 1000;
        int valid = getResources().getInteger(R.integer.scan_result_expiration);
        if (scanTime == 0) {
            shieldImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_shield_warning));
            deviceStatusText.setTextColor(ContextCompat.getColor(this, R.color.warning));
            deviceStatusText.setText(R.string.device_status_warning);
            shieldImage.setContentDescription(getResources().getString(R.string.status_warning));
            threatInfoLayout.setVisibility(View.GONE);
        } else {
            // Remaining threats are checked before age, so an old scan that left threats still
            // shows the alarm.
            long threatsLeft = prefs.getLong("threats_left", 0);
            if (threatsLeft == 0) {
                if (now - scanTime > valid) {
                    shieldImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_shield_warning));
                    deviceStatusText.setTextColor(ContextCompat.getColor(this, R.color.warning));
                    deviceStatusText.setText(R.string.device_status_warning);
                    shieldImage.setContentDescription(getResources().getString(R.string.status_warning));

                } else {
                    shieldImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_shield_ok));
                    deviceStatusText.setTextColor(ContextCompat.getColor(this, R.color.okay));
                    deviceStatusText.setText(R.string.device_status_ok);
                    shieldImage.setContentDescription(getResources().getString(R.string.status_ok));
                }
                threatInfoLayout.setVisibility(View.GONE);
            } else {
                shieldImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_shield_alarm));
                deviceStatusText.setTextColor(ContextCompat.getColor(this, R.color.alarm));
                deviceStatusText.setText(R.string.device_status_alarm);
                shieldImage.setContentDescription(getResources().getString(R.string.status_alarm));


                threatInfoLayout.setVisibility(View.VISIBLE);
                // These values are captured when the status is drawn in onStart, so the result
                // screen shows the data from that moment, not from the moment of the click.
                final String scanType = prefs.getString("scan_type", "");
                final long threatsFound = prefs.getLong("threats_found", 0);
                final long filesScanned = prefs.getLong("files_scanned", 0);
                final long scanDuration = prefs.getLong("scan_duration", 0);

                // The singular message is used for exactly one threat and the plural message for
                // every other count.
                String msgFormat = (threatsLeft == 1) ? getResources().getString(R.string.threat_count) : getResources().getString(R.string.threat_counts);
                String threatsText = String.format(msgFormat, String.valueOf(threatsLeft));
                ((TextView) threatInfoLayout.findViewById(R.id.txtThreatInfoMain)).setText(threatsText);

                threatInfoLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final Intent resultIntent = new Intent(MainActivity.this, ResultActivity.class);
                        resultIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        resultIntent.putExtra("scan_type", scanType);
                        resultIntent.putExtra("threats_found", threatsFound);
                        resultIntent.putExtra("files_scanned", filesScanned);
                        // Converted back to milliseconds, the unit in which the scan time is
                        // stored.
                        resultIntent.putExtra("scan_starttime", scanTime * 1000);
                        resultIntent.putExtra("scan_duration", scanDuration);
                        startActivity(resultIntent);
                    }
                });
            }
        }
    }

    /**
     * Colors the label warning when the scan is older than the expiration and okay otherwise, or
     * alarm when there was no scan. The text reads today under 86400 seconds, yesterday under
     * 172800 seconds, and a formatted date beyond that. For example, a difference of 30000 shows
     * today and 100000 shows yesterday. Today therefore means within the last 24 hours, not the
     * same calendar day.
     */
    private void updateLastScanInfo(long now) {
        AppPreferences prefs = AppPreferences.getInstance(this);

        long scanTime = prefs.getLong("scan_time", 0) / 1000; // Seconds
        int valid = getResources().getInteger(R.integer.scan_result_expiration); // Seconds
        long diff = now - scanTime; // Seconds

        if (scanTime == 0) {
            lastScanInfoText.setTextColor(
                    ContextCompat.getColor(this, R.color.alarm));
            lastScanInfoText.setText(R.string.last_scan_info);
        } else {
            if (diff > valid) {
                lastScanInfoText.setTextColor(ContextCompat.getColor(this, R.color.warning));
            } else {
                lastScanInfoText.setTextColor(ContextCompat.getColor(this, R.color.okay));
            }

            if (diff < 24 * 3600) // One day
            {
                lastScanInfoText.setText(R.string.today);
            } else if (diff < 48 * 3600) // Two days
            {
                lastScanInfoText.setText(R.string.yesterday);
            } else {
                lastScanInfoText.setText(Utils.formatDateTime(scanTime * 1000, false));
            }
        }
        // Reads the same "scan_type" key that the repeat-scan listener uses, so the label names
        // the scan that a tap on it will rerun.
        String msg = getResources().getString(R.string.last_scan_type_none);
        String type = prefs.getString("scan_type", msg);

        lastScanTypeText.setText(type);
    }

    /**
     * The splash flag chooses the branch. When the flag is set, the tooltip reads up to date and
     * the label is okay-colored whatever the age, and a missing last_update is filled in first.
     * Otherwise a missing time shows never updated in alarm color, and an older one is colored by
     * recommended_update_interval. Both branches use the same today, yesterday or date labels.
     */
    public void updateLastUpdateInfo(long now) {
        boolean firstStart = SplashActivity.splashShown;
        AppPreferences prefs = AppPreferences.getInstance(this);

        long updateTime = prefs.getLong("last_update", 0) / 1000; // Seconds
        int valid = getResources().getInteger(R.integer.recommended_update_interval); // Seconds

        if (firstStart) {
            if (updateTime == 0) {
                updateTime = System.currentTimeMillis();
                prefs.putLong("last_update", updateTime);
            }

            updateToolTipText.setText(R.string.up_to_date);
            lastUpdateInfoText.setTextColor(ContextCompat.getColor(this, R.color.okay));
            long diff = now - updateTime;
            if (diff < 24 * 3600) // One day
            {
                lastUpdateInfoText.setText(R.string.today);
            } else if (diff < 48 * 3600) // Two days
            {
                lastUpdateInfoText.setText(R.string.yesterday);
            } else {
                lastUpdateInfoText.setText(Utils.formatDateTime(updateTime * 1000, false));
            }
        } else {
            if (updateTime == 0) {
                lastUpdateInfoText.setTextColor(ContextCompat.getColor(this, R.color.alarm));
                lastUpdateInfoText.setText(R.string.last_update_info_never_updated);
            } else {
                long diff = now - updateTime; // Seconds
                if (diff > valid) {
                    lastUpdateInfoText.setTextColor(
                            ContextCompat.getColor(this, R.color.warning));
                } else {
                    lastUpdateInfoText.setTextColor(
                            ContextCompat.getColor(this, R.color.okay));
                }

                if (diff < 24 * 3600) // One day
                {
                    lastUpdateInfoText.setText(R.string.today);
                } else if (diff < 48 * 3600) // Two days
                {
                    lastUpdateInfoText.setText(R.string.yesterday);
                } else {
                    lastUpdateInfoText.setText(
                            Utils.formatDateTime(updateTime * 1000, false));
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Collapses the top bar whenever the screen loses the foreground.
        topBarController.collapse();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the top bar's premium entry on every return to the foreground.
        topBarController.showPremium();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A new billing manager is made on each start and is paired with the dispose call in
        // onStop.
        licenseChecker = new BillingManager(getApplicationContext());
        new AlarmReceiver().scheduleAlarm(MainActivity.this);

        try {
            // Any failure to get the engine is turned into an unchecked exception, so the screen
            // never continues without an engine.
            engine = AvEngine.getInstance(this);
        } catch (Exception ex) {
            throw new RuntimeException("Fatal error: Engine couldn't be created.");
        }
        // Reset on every start; updateLastUpdateInfo may replace it with up to date in its splash
        // branch.
        updateToolTipText.setText(R.string.update_tool_tip);
        // One timestamp in seconds is shared by all the refreshes, so every age is measured from
        // the same instant.
        long now = System.currentTimeMillis() / 1000;
        updateScanStatus(now);
        updateLastScanInfo(now);
        updateLastUpdateInfo(now);
        checkLicense(now);
        // Runs after onCreate has set the analytics tracker, which the new-user event needs.
        setupFirstRun();
        if ("MYDATA".equalsIgnoreCase("ZMS") || "MYDATA".equalsIgnoreCase("UOM")) {
            updatePremiumVisibility();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if ("MYDATA".equalsIgnoreCase("ZMS")) {
            if (licenseChecker.isSetupDone()) {
                licenseChecker.dispose();
            }
        }

        // This undoes the getInstance call in onStart: the engine's context is cleared and the
        // field is nulled, so the next onStart fetches the engine again.
        engine.setContext(null);
        engine = null;
    }
}
