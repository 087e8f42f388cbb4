/*
 * Shows a license entry screen: the user types a key, the button starts a LicenseVerifier, and
 * when the verifier finishes it calls back into updateActivateButton. That method restyles the
 * button and, on success, opens AboutActivity and closes this screen. Editing the key resets the
 * button to its activate state. The static getLicenseDaysLeft reads the expiry saved by the
 * verifier and, as a side effect, turns the three premium flags on for a lifetime or unexpired
 * license. Header texts and the site link are chosen by comparing fixed strings.
 */
package zms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.mydata.msecurity.R;
import com.fenremex.security.AboutActivity;
import com.fenremex.security.ui.TopBarController;
import com.fenremex.security.util.AnalyticsApplication;
import com.fenremex.security.util.AppPreferences;

public class LicenseActivity extends Activity {
    private EditText licenseText;
    private Button licenseButton;
    private TextView textViewSite;
    private TopBarController topBarController;
    /**
     * Analytics handle taken from the application in onCreate and used by every tracking call
     * here, so it is null until onCreate has run.
     */
    private com.google.firebase.analytics.FirebaseAnalytics mTracker;
    private TextView zmstextView;

    // Milisecond in day = ( 24 h x 60 min x 60 sec x 1000 msec) -> 86400000
    public static int getLicenseDaysLeft(Context context) {
        // Returns -1 for a lifetime license, otherwise whole days until the expiry in
        // license_last_time. That value is kept in seconds, so it is scaled by 1000 before the
        // current time in milliseconds is subtracted. Example: an expiry 2.5 days ahead gives
        // 216000000 ms, which integer division by 86400000 truncates to 2. A missing expiry
        // (default -1) or a past one gives a negative value, which is clamped to 0.
        AppPreferences prefs = AppPreferences.getInstance(context);

        int dayLeft;
        if (prefs.getBoolean("is_life_time", false)) {
            dayLeft = -1;
        } else {
            dayLeft = (int) ((prefs.getLong("license_last_time", -1L) * 1000 - System.currentTimeMillis()) / 86400000L);
            if (dayLeft <= 0) {
                dayLeft = 0;
            }
        }

        // Set premium
        if (dayLeft != 0) {
            // Both -1 (lifetime) and any positive count pass the nonzero test, so the premium
            // flags are switched on; a result of 0 leaves them as they were rather than clearing
            // them.
            prefs.putBoolean("prealtime", true);
            prefs.putBoolean("pantikeylogger", true);
            prefs.putBoolean("pautoupdate", true);
        }

        return dayLeft;
    }

    /**
     * Called by LicenseVerifier after a check, with 1 for valid, 2 for not verified and 3 for a
     * connection error; any other value restores the idle activate look. Returns early while the
     * button is still unbound, because onCreate is where the views are looked up.
     */
    public void updateActivateButton(int state) {
        if (licenseButton == null) {
            return;
        }

        // The analytics label names states 1 and 2 and reports every other state, including idle
        // ones, as Error; it also appends the key as currently typed in the field.
        AnalyticsApplication.trackEvent(this, mTracker, "License", "Activate",
                                        "r=" + ((state == 1) ? "Success"
                                                             : ((state == 2) ? "NotVerified"
                                                                             : "Error")) + "&l=" +
                                        licenseText.getText());

        switch (state) {
            case 1: // Valid
                licenseButton.setText(R.string.license_success);
                licenseButton.setBackgroundColor(getResources().getColor(R.color.okay));
                // On success the screen is replaced by AboutActivity, and finish removes this
                // activity from the back stack so Back does not return to the entry form.
                startActivity(new Intent(this, AboutActivity.class));
                finish();
                break;
            case 2: // Not Verified
                licenseButton.setText(R.string.license_not_verified);
                licenseButton.setBackgroundColor(getResources().getColor(R.color.alarm));
                break;
            case 3: // Error
                licenseButton.setText(R.string.license_error);
                licenseButton.setBackgroundColor(getResources().getColor(R.color.alarm));
                break;
            default:
                licenseButton.setText(R.string.activate_now);
                licenseButton.setBackgroundColor(getResources().getColor(R.color.blue_normal));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license);

        // Kept so onPause can collapse the bar and onResume can show its premium state.
        topBarController = new TopBarController(this);

        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        mTracker = application.getAnalytics();

        licenseText = (EditText) findViewById(R.id.licenseText);
        licenseButton = (Button) findViewById(R.id.licenseButton);
        textViewSite = (TextView) findViewById(R.id.textViewSite);
        zmstextView=(TextView)findViewById(R.id.textViewZMS);

        if ("MERIDIAN".equalsIgnoreCase("HARBOR")) {
            zmstextView.setText("Harbor Mobile Security");
        }
        else  if ("MERIDIAN".equalsIgnoreCase("LANTERN")) {
            zmstextView.setText("Lantern Shield");
        }
        else if ("MERIDIAN".equalsIgnoreCase("MERIDIAN")) {
            zmstextView.setText("Meridian Mobile Security");
        }
        else if ("MERIDIAN".equalsIgnoreCase("SUMMIT")) {
            zmstextView.setText("Summit AntiMalware");
        }

        TextView textViewCopy = (TextView) findViewById(R.id.textViewCopy);
        if ("MERIDIAN".equalsIgnoreCase("HARBOR")) {
            textViewCopy.setText("\u00a9 2015-2018 Harbor Software, LLC.");
        }
        else  if ("MERIDIAN".equalsIgnoreCase("LANTERN")) {
            textViewCopy.setText("\u00a9 Copyright | Lantern A/S");
        }
        else if ("MERIDIAN".equalsIgnoreCase("MERIDIAN")) {
            textViewCopy.setText("2018 \u00a9 Copyright | Meridian");
        }
        else if ("MERIDIAN".equalsIgnoreCase("SUMMIT")){
            textViewCopy.setText("Copyright 2018 Summit.");
        }

        if ("MERIDIAN".equalsIgnoreCase("HARBOR")) {
            textViewSite.setText("www.harbor.example");
            textViewSite.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    AnalyticsApplication.trackEvent(LicenseActivity.this, mTracker, "VisitWebsite", "Click", "src=" + LicenseActivity.this.getClass().getSimpleName());

                    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("https://www.harbor.example"));
                    startActivity(intent);
                }
            });
        } else if ("MERIDIAN".equalsIgnoreCase("LANTERN")) {
            textViewSite.setText("www.lantern.example");
            textViewSite.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    AnalyticsApplication.trackEvent(LicenseActivity.this, mTracker, "VisitWebsite", "Click", "src=" + LicenseActivity.this.getClass().getSimpleName());

                    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("https://www.lantern.example"));
                    startActivity(intent);
                }
            });
        } else if ("MERIDIAN".equalsIgnoreCase("MERIDIAN")) {
            textViewSite.setText("www.meridian.example");
            textViewSite.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    AnalyticsApplication.trackEvent(LicenseActivity.this, mTracker, "VisitWebsite", "Click", "src=" + LicenseActivity.this.getClass().getSimpleName());

                    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("https://www.meridian.example"));
                    startActivity(intent);
                }
            });
        }
        else if ("MERIDIAN".equalsIgnoreCase("SUMMIT")){
            textViewSite.setText("www.summit.example");
            textViewSite.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    AnalyticsApplication.trackEvent(LicenseActivity.this, mTracker, "VisitWebsite", "Click", "src=" + LicenseActivity.this.getClass().getSimpleName());

                    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("https://www.summit.example"));
                    startActivity(intent);
                }
            });
        }
        else {
            // Reached when no branch matches: the site text is left as laid out and only the click
            // handler is set.
            textViewSite.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    AnalyticsApplication.trackEvent(LicenseActivity.this, mTracker, "VisitWebsite", "Click", "src=" + LicenseActivity.this.getClass().getSimpleName());

                    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("https://orbit.example/MobileAntivirus?utm_source=mobileapp"));
                    startActivity(intent);
                }
            });
        }

        // Any edit resets the button to its idle look, so a success or failure label from an
        // earlier key is not left beside a new one.
        licenseText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                licenseButton.setText(R.string.activate_now);
                licenseButton.setBackgroundColor(getResources().getColor(R.color.blue_normal));
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        licenseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field does nothing. Otherwise a new verifier task is started on each
                // click, and the button shows the verifying label until updateActivateButton
                // receives the outcome.
                final String license = String.valueOf(licenseText.getText());
                if (!license.isEmpty()) {
                    LicenseVerifier verifier = new LicenseVerifier(LicenseActivity.this, license);
                    verifier.execute();
                    licenseButton.setText(R.string.license_verifying);
                    licenseButton.setBackgroundColor(getResources().getColor(R.color.blue_normal));
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The bar is collapsed on pause so it is not left expanded when the screen returns;
        // onResume then refreshes its premium display.
        topBarController.collapse();
    }

    @Override
    protected void onResume() {
        super.onResume();
        topBarController.showPremium();
    }
}
