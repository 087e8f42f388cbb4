/*
 * Application subclass that, at start-up, stores the application context in AppContextProvider so
 * that code with no Context of its own, such as the static initializer in Utils, can reach it. It
 * also creates a single FirebaseAnalytics instance on first request. trackEvent is a static helper
 * that logs an event with a category, an action and a label built from a stored random user id.
 */
package com.fenremex.security.util;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.fenremex.security.AppContextProvider;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.UUID;

public class AnalyticsApplication extends Application {

    private static final String PROPERTY_NAME_MUID = "muid";
    private FirebaseAnalytics analytics = null;

    /**
     * Does nothing unless the constant check at its start holds and tracker is non-null. On first
     * use it creates a random UUID and stores it as user_id, so later events carry the same id.
     */
    public static void trackEvent(Context context, FirebaseAnalytics tracker, String category, String action, String eventOptions) {
        if ("ACMEBRAND".equalsIgnoreCase("")) {
            if (tracker != null) {
                AppPreferences prefs = AppPreferences.getInstance(context);
                if (prefs.getString("user_id", "").equalsIgnoreCase(""))  {
                    prefs.putString("user_id",UUID.randomUUID().toString());
                }
                // With user id "abc" and options "x=1", the label becomes "muid=abc&x=1".
                String label = PROPERTY_NAME_MUID + "=" + prefs.getString("user_id","") + "&" +  eventOptions;
                Bundle bundle = new Bundle();
                bundle.putString("category", category);
                bundle.putString("action", action);
                bundle.putString("label", label);
                tracker.logEvent(category,bundle);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here, before any activity or static helper needs it.
        AppContextProvider.setContext(getApplicationContext());
    }

    /**
     * synchronized so that concurrent first calls create only one instance.
     */
    synchronized public FirebaseAnalytics getAnalytics() {
        if (analytics == null) {
            analytics = FirebaseAnalytics.getInstance(this);
        }

        return analytics;
    }
}
