/*
 * On receipt, verifies the stored license again if the last check is more than a day old,
 * reschedules the daily alarm through AlarmReceiver, shows the persistent notification, and
 * disposes a BillingManager whose setup has completed.
 */
package com.fenremex.security.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenremex.security.ui.NotificationUi;
import com.fenremex.security.util.AppPreferences;

import zms.LicenseVerifier;
import zms.billing.BillingManager;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AppPreferences prefs = AppPreferences.getInstance(context);

        // The stored milliseconds are turned into seconds, and 86400 seconds is one day; when no
        // check time is stored the default is now, so the difference is 0 and no check runs.
        Long lastLicenseCheck = prefs.getLong("last_license_check", System.currentTimeMillis()) / 1000;
        String licenseKey = prefs.getString("license", "");
        Long nowTime = System.currentTimeMillis() / 1000;
        Long timeDiff = (nowTime - lastLicenseCheck);
        // An empty stored license key skips verification whatever the elapsed time.
        if ((timeDiff > 86400) && !licenseKey.equals("")) {
            new LicenseVerifier(context, licenseKey).execute(new Activity[0]);
            // The check time is recorded as soon as the verifier is launched, not when it
            // finishes.
            prefs.putLong("last_license_check", System.currentTimeMillis());
        }

        new AlarmReceiver().scheduleAlarm(context);
        new NotificationUi(context).showPersistentNotification();

        BillingManager billingManager = new BillingManager(context);
        if(billingManager.isSetupDone()) {
            try {
                Thread.sleep(100);
            } catch(Exception e){
                e.printStackTrace();
            }
            billingManager.dispose();
        }
    }
}
