/*
 * Schedules a daily wake-up alarm that comes back to this receiver, and enables BootReceiver,
 * which calls scheduleAlarm again. On each delivery onReceive sends an "Active" analytics event
 * built from stored preferences: scan status, engine database version, user tier, feature flags
 * and days since install. When the auto-update preference is on, it then starts a database update
 * task that depends on whether Wi-Fi or mobile data is connected.
 */
package com.fenremex.security.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.fenremex.security.core.AvEngine;
import com.fenremex.security.update.DbUpdateTask;
import com.fenremex.security.util.AnalyticsApplication;
import com.fenremex.security.util.AppPreferences;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import zms.LicenseActivity;
import zms.billing.BillingManager;

public class AlarmReceiver extends BroadcastReceiver {
    public AlarmReceiver() {
    }

    public void scheduleAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, AlarmReceiver.class);
        // The same request code and intent yield a matching PendingIntent on each call, so
        // AlarmManager replaces the earlier alarm instead of adding another.
        PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
        Calendar calendar = Calendar.getInstance();
        // These two literals never compare equal, so the hour is set to 8.
        if("contoso".equalsIgnoreCase("LICENSED"))
        {
            calendar.set(Calendar.HOUR_OF_DAY, 11);
        }
        else
        {
            // Only the hour changes; minutes and seconds keep the current time, so at 14:25:10 the
            // calendar becomes 08:25:10 today.
            calendar.set(Calendar.HOUR_OF_DAY, 8);
        }
        // If that moment has passed it moves to tomorrow: at 14:25 the 08:25 time is past, so the
        // first trigger is 08:25 the next day.
        if (calendar.before(Calendar.getInstance())) {
            calendar.add(Calendar.DATE, 1);
        }
        // Repeats once a day. The repeat is inexact, so the system may shift when it is delivered.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, alarmPendingIntent);

        ComponentName receiver = new ComponentName(context, BootReceiver.class);
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        FirebaseAnalytics analytics = ((AnalyticsApplication) context.getApplicationContext()).getAnalytics();
        AppPreferences prefs = AppPreferences.getInstance(context);
        String status;

        // scan_time is divided by 1000 before the test, so any stored value below 1000, including
        // the default 0, counts as never scanned.
        if (prefs.getLong("scan_time", 0) / 1000 == 0) {
            status = "NeedToBeScanned";
        } else if (prefs.getLong("threats_left", 0) == 0) {
            status = "Safe";
        } else {
            status = "Malicious";
        }
        int dbv = 0;
        try {
            // Any failure reaching the engine leaves dbv at 0 in the report.
            dbv = AvEngine.getInstance(context).dbVersion();
        } catch (Exception ignored) {
        }
        String payment = "";
        String user;

        // A billing expiry other than -1 takes precedence over a license; free users keep an empty
        // payment, and their event omits the pt field.
        if (BillingManager.expiryTime != -1) {
            user = "Premium";
            payment = "Paid";
        } else if (LicenseActivity.getLicenseDaysLeft(context) != 0) {
            user = "Premium";
            payment = "Licensed";
        } else {
            user = "Free";
        }
        boolean mobileUpdate = prefs.getBoolean("mobile_updates", false);
        boolean puaDetections = prefs.getBoolean("pua_detections", false);
        boolean scanSystemApps = prefs.getBoolean("scan_system_apps", false);
        boolean realtimeProtection = prefs.getBoolean("realtime_protection", false);
        boolean antikeylogger = prefs.getBoolean("anti_keylogger", false);
        long installDate = prefs.getLong("install_date", 0);
        if (user.equalsIgnoreCase("Premium")) {
            // ud is the time since install_date converted to whole days and truncated, so 36 hours
            // gives 1; a missing install_date of 0 gives the days since the epoch.
            AnalyticsApplication.trackEvent(context, analytics, "User", "Active", "s=" + status + "&db=" + String.valueOf(dbv) +
                    "&t=Premium&pt=" + payment + "&mu=" + String.valueOf(mobileUpdate) + "&pua=" + String.valueOf(puaDetections) +
                    "&sys=" + String.valueOf(scanSystemApps) + "&rt=" + String.valueOf(realtimeProtection) +
                    "&ak=" + String.valueOf(antikeylogger) + "&ud=" + String.valueOf(TimeUnit.DAYS.convert(new Date().getTime() - installDate, TimeUnit.MILLISECONDS)));
        }
        else {
            AnalyticsApplication.trackEvent(context, analytics, "User", "Active",  "s=" + status + "&db=" + String.valueOf(dbv) + "&t=Free&mu=" + String.valueOf(mobileUpdate) +
                    "&pua=" + String.valueOf(puaDetections) + "&sys=" + String.valueOf(scanSystemApps) + "&rt=" + String.valueOf(realtimeProtection)
                    + "&ak=" + String.valueOf(antikeylogger) + "&ud=" + String.valueOf(TimeUnit.DAYS.convert(new Date().getTime() - installDate, TimeUnit.MILLISECONDS)) );
        }
        boolean autoUpdateEnabled = prefs.getBoolean("pautoupdate", false);

        if (autoUpdateEnabled) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            boolean allowDataUpdate = prefs.getBoolean("mobile_updates", false);
            // Wi-Fi is checked first and always passes true; on mobile data the task gets the
            // mobile_updates setting; with neither connected no update starts.
            if (wifi != null && wifi.isConnected()) {
                new DbUpdateTask(true).execute(context);
            } else if (mobile != null && mobile.isConnected()) {
                new DbUpdateTask(allowDataUpdate).execute(context);
            }
        }
    }
}
