package com.fenremex.security;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.mydata.msecurity.R;
import com.fenremex.security.core.AvEngine;
import com.fenremex.security.exception.EngineException;
import com.fenremex.security.ui.TopBarController;
import com.fenremex.security.util.AnalyticsApplication;

import zms.LicenseActivity;
import zms.billing.BillingManager;

public class AboutActivity extends Activity {

    private TextView premiumView;
    private Button feedbackButton;
    private TextView databaseVersionView;
    private TextView zmsVersionView;
    private TextView siteView;
    /**
     * Created in onCreate and used by onPause and onResume, which the activity lifecycle always
     * calls after onCreate.
     */
    private TopBarController topBarController;
    private FirebaseAnalytics analytics;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);
        topBarController = new TopBarController(this);
        // The cast needs the application object to be an AnalyticsApplication, otherwise it throws
        // ClassCastException while the screen is opening.
        analytics = ((AnalyticsApplication) getApplication()).getAnalytics();

        zmsVersionView = (TextView) findViewById(R.id.textViewZMS);
        databaseVersionView = (TextView) findViewById(R.id.textViewDB);
        premiumView = (TextView) findViewById(R.id.textViewPremium);
        feedbackButton = (Button) findViewById(R.id.buttonFeedback);
        siteView = (TextView) findViewById(R.id.textViewSite);

        TextView copyView = (TextView) findViewById(R.id.textViewCopy);
        if("MYDATA".equalsIgnoreCase("WATCHDOG")) {
            copyView.setText("© 2015-2018 Vendor One, LLC.");
        } else if("MYDATA".equalsIgnoreCase("TRUSTBOX")) {
            copyView.setText("© Copyright | Vendor Two A/S");
        }else if("MYDATA".equalsIgnoreCase("MYDATA")) {
            copyView.setText("2018 © Copyright | Vendor Three");
        }
        else if("MYDATA".equalsIgnoreCase("MALWAREFOX")) {
            copyView.setText("Copyright 2018 Vendor Four.");
        }
        // Each branch sets the link text and a listener that logs a VisitWebsite click, with the
        // activity's simple class name as its source, before opening the page in a browser through
        // ACTION_VIEW. The final else keeps the layout's text and opens the maker's page with a
        // campaign source parameter.
        if("MYDATA".equalsIgnoreCase("WATCHDOG")) {
            siteView.setText("www.vendor-one.example");
            siteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsApplication.trackEvent(AboutActivity.this, analytics, "VisitWebsite", "Click", "src=" + AboutActivity.this.getClass().getSimpleName());
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor-one.example"));
                    startActivity(browserIntent);
                }
            });
        } else if("MYDATA".equalsIgnoreCase("TRUSTBOX")) {
            siteView.setText("www.vendor-two.example");
            siteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsApplication.trackEvent(AboutActivity.this, analytics, "VisitWebsite", "Click", "src=" + AboutActivity.this.getClass().getSimpleName());
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor-two.example"));
                    startActivity(browserIntent);
                }
            });
        }else if("MYDATA".equalsIgnoreCase("MYDATA")) {
            siteView.setText("www.vendor-three.example");
            siteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsApplication.trackEvent(AboutActivity.this, analytics, "VisitWebsite", "Click", "src=" + AboutActivity.this.getClass().getSimpleName());
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor-three.example"));
                    startActivity(browserIntent);
                }
            });
        }else if("MYDATA".equalsIgnoreCase("MALWAREFOX")) {
            siteView.setText("www.vendor-four.example");
            siteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsApplication.trackEvent(AboutActivity.this, analytics, "VisitWebsite", "Click", "src=" + AboutActivity.this.getClass().getSimpleName());
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor-four.example"));
                    startActivity(browserIntent);
                }
            });
        }else{
            siteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsApplication.trackEvent(AboutActivity.this, analytics, "VisitWebsite", "Click", "src=" + AboutActivity.this.getClass().getSimpleName());

                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://maker.example/MobileAntivirus?utm_source=mobileapp"));
                    startActivity(browserIntent);
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with onResume: the bar is collapsed when the screen is left, and showPremium runs
        // again on every return.
        topBarController.collapse();
    }

    @Override
    protected void onResume() {
        super.onResume();
        topBarController.showPremium();

    }

    @Override
    protected void onStart() {
        // Runs on every return to the screen, so the version, license status and feedback listener
        // are rebuilt from fresh engine and billing data each time.
        super.onStart();

        // Populate app version
        String versionName = "";
        try {
            // Flag 0 asks for only the basic package info, which is enough for versionName.
            PackageInfo pInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Leave versionName empty.
        }

        String appName = "";
        // The literal names end with a space, so appName + versionName reads like "Name 2.1"; the
        // resource strings in the ZSO and default branches are used exactly as stored.
        if("MYDATA".equalsIgnoreCase("ZSO")) {
            appName = getResources().getString(R.string.zsover);
        } else if("MYDATA".equalsIgnoreCase("WATCHDOG")) {
            appName = "Vendor One Mobile Security ";
        }else if("MYDATA".equalsIgnoreCase("TRUSTBOX")) {
            appName = "Vendor Two Go Guard ";
        }else if("MYDATA".equalsIgnoreCase("MYDATA")) {
            appName = "Vendor Three Mobile Security ";
        }else if("MYDATA".equalsIgnoreCase("MALWAREFOX")) {
            appName = "Vendor Four AntiMalware ";
        }
        else {
            appName = getResources().getString(R.string.zmsver);
        }

        zmsVersionView.setText(appName + versionName);

        // Populate database version
        int dbVersion;
        try {
            // If the engine throws, dbVersion falls back to 0, so the label shows 0 instead of the
            // screen failing.
            dbVersion = AvEngine.getInstance(this).dbVersion();
        } catch (EngineException e) {
            dbVersion = 0;
        }
        String vdbver = getResources().getString(R.string.dbversion);
        databaseVersionView.setText(vdbver + String.valueOf(dbVersion));

        // For MYDATA both comparisons are false, so this block runs; only the ZMS and UOM flavors
        // skip it.
        if (!"MYDATA".equalsIgnoreCase("ZMS") && !"MYDATA".equalsIgnoreCase("UOM")) {
            int licenseDays = LicenseActivity.getLicenseDaysLeft(this);
            int daysLeft;
            // A nonzero day count from LicenseActivity wins over the subscription data, which is
            // only consulted when that count is 0.
            if(licenseDays != 0) {
                daysLeft = licenseDays;
            } else if(BillingManager.expiryTime != -1L) {
                // Without a license, derive the remaining days from the subscription plan
                long expiresAt = 0;
                // MONTHLY adds 28 days (2,419,200,000 ms) to expiryTime and YEARLY adds 364 days
                // (31,449,600,000 ms); any other plan leaves expiresAt at 0.
                switch (BillingManager.currentPlan) {
                    case MONTHLY:
                        expiresAt = BillingManager.expiryTime + 28 * 24 * 3600 * 1000L;
                        break;
                    case YEARLY:
                        expiresAt = BillingManager.expiryTime + 364 * 24 * 3600 * 1000L;
                        break;
                    default:
                        break;
                }
                // Integer division truncates toward zero. If expiryTime was 10.5 days ago on
                // MONTHLY, 17.5 days remain and daysLeft is 17; less than one full day left gives
                // 0 and the free-license text.
                daysLeft = (int) ((expiresAt - System.currentTimeMillis()) / (24 * 3600 * 1000L));
            } else {
                daysLeft = 0;
            }
            // licenseDays of -1 is checked first, so it shows the license text even though
            // daysLeft then holds -1, which would otherwise count as nonzero.
            if(licenseDays == -1){
                premiumView.setText(R.string.premium_license);
            }else if(daysLeft != 0) {
                // license_premium_left is used as a format string that receives daysLeft; the
                // green text color is set only in this branch.
                premiumView.setText(String.format(getString(R.string.license_premium_left), daysLeft));
                premiumView.setTextColor(getResources().getColor(R.color.green_dark));
            }else
            {
                premiumView.setText(R.string.free_license);
            }
        }
        // For the ZSO flavor the status line is hidden completely; with MYDATA it stays visible.
        if("MYDATA".equalsIgnoreCase("ZSO")) {
            premiumView.setVisibility(View.GONE);
        }

        // Setup feedback button
        String mailId = "mailto:feedback@maker.example";
        // The default address stays in place unless a flavor matches; MYDATA replaces it with its
        // own address.
        if("MYDATA".equalsIgnoreCase("WATCHDOG")) {
            mailId = "mailto:mobile@vendor-one.example";
        } else if("MYDATA".equalsIgnoreCase("TRUSTBOX")) {
            mailId = "mailto:info@vendor-two.example";
        }else if("MYDATA".equalsIgnoreCase("MYDATA")) {
            mailId = "mailto:info@vendor-three.example";
        }else if("MYDATA".equalsIgnoreCase("MALWAREFOX")) {
            mailId = "mailto:support@vendor-four.example";
        }

        // Anonymous listeners can only read final locals, so the values from onStart are copied
        // here, and a click always uses those from the most recent onStart.
        final String capturedAppName = appName;
        final String capturedVersion = versionName;
        final int capturedDbVersion = dbVersion;
        final String capturedMailId = mailId;
        feedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // %s prints the int dbVersion in decimal, and Html.fromHtml turns the HTML into
                // styled text before it goes into EXTRA_TEXT.
                String body = String.format("<html><body><small>Application Version: %s <br></br>Database Version: %s<br></br><br></br></small></body></html>", capturedAppName + capturedVersion, capturedDbVersion);
                Intent emailIntent;
                Uri data = Uri.parse(capturedMailId);
                // ACTION_SENDTO with a mailto URI reaches only mail apps and fills in the
                // recipient. The subject is the app name plus "Feedback", which reads "Name
                // Feedback" because of the name's trailing space.
                emailIntent = new Intent(Intent.ACTION_SENDTO, data);
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, capturedAppName + "Feedback");
                emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
                try {
                    startActivity(emailIntent);
                } catch (ActivityNotFoundException e) {
                    // If no mail application exists then hide the button
                    feedbackButton.setVisibility(View.GONE);
                }
            }
        });

    }
}
