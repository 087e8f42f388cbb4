/*
 * Handles a broadcast carrying a referrer string, logs it to analytics, and parses it as
 * ampersand-separated key=value pairs. A utm_source of license stores the utm_content value as the
 * license key and sets last_license_check to zero. A source of nopremium sets the nopremiumcontent
 * flag.
 */
package zms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenremex.security.util.AnalyticsApplication;
import com.fenremex.security.util.AppPreferences;

public class ReferrerReceiver extends BroadcastReceiver {

    private com.google.firebase.analytics.FirebaseAnalytics mTracker;

    @Override
    public void onReceive(Context context, Intent intent) {

        AppPreferences prefs = AppPreferences.getInstance(context);

        String referrer = intent.getStringExtra("referrer");
        if (referrer != null && !referrer.isEmpty()) {

            AnalyticsApplication application = (AnalyticsApplication) context.getApplicationContext();
            mTracker = application.getAnalytics();

            AnalyticsApplication.trackEvent(context, mTracker, "Campaing", "Received", referrer);

            String source = "";
            String campaing = "";
            try {
                // Example: utm_source=license&utm_content=ABC gives source license and content
                // ABC. A matched key with no value, such as utm_source= on its own, splits into
                // one element, so reading index 1 throws and the catch ends processing.
                String[] params = referrer.split("&");
                for (String p : params) {
                    String[] keyAndValue = p.split("=");
                    if (keyAndValue[0].equalsIgnoreCase("utm_source")) {
                        source = keyAndValue[1];
                    } else if (keyAndValue[0].equalsIgnoreCase("utm_content")) {
                        campaing = keyAndValue[1];
                    }
                }

                // Both values are required; a referrer missing either one changes no preferences.
                if(source == null || source.isEmpty() || campaing == null || campaing.isEmpty()) {
                    return;
                }
            } catch (Exception e) {
                return;
            }

            if (source.equalsIgnoreCase("license")) {
                prefs.putString("license", campaing);
                prefs.putLong("last_license_check", 0L);
            }

            if (source.equalsIgnoreCase("nopremium")) {
                prefs.putBoolean("nopremiumcontent", true);
            }
        }
    }
}
