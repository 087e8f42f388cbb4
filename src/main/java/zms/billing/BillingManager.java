/*
 * Manages paid subscriptions for the app through the in-app billing helper and mirrors what the
 * user owns into boolean preference flags that other code reads. The constructor starts setup.
 * When setup succeeds it loads the two subscription prices and then asks for the owned items,
 * whose answer arrives in the inventory listener. purchase() launches a flow whose result must be
 * passed back through handleActivityResult(), which hands it to the purchase listener. Both
 * listeners write the same static plan and time fields. Every entry point checks helper and
 * setupDone, so after dispose() or a failed setup they do nothing.
 */
package zms.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.fenremex.security.util.AnalyticsApplication;
import com.fenremex.security.util.AppPreferences;
import com.fenremex.security.util.Utils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import zms.LicenseActivity;

public class BillingManager {
    public enum SubscriptionPeriod {
        MONTHLY,
        YEARLY
    }

    /**
     * Static, so every instance shares it: the purchase time of the subscription last matched or
     * bought, or -1 when the inventory showed none of the timed subscriptions.
     */
    public static long expiryTime = -1l;
    /**
     * Becomes true only in the successful setup callback and false again in dispose(); the
     * listeners and public methods read it to decide whether billing may be used.
     */
    private boolean setupDone = false;
    private Context context;
    private FirebaseAnalytics analytics;
    private IabHelper helper;
    /**
     * Both prices stay empty strings until loadPrices() gets a matching entry from the billing
     * service.
     */
    public String monthlyPrice = "";
    public String yearlyPrice = "";

    /**
     * Static and null until an owned or newly bought subscription sets it; nothing here sets it
     * back to null.
     */
    public static SubscriptionPeriod currentPlan;

    public BillingManager(Context context) {
        this.context = context;
        analytics = ((AnalyticsApplication) context.getApplicationContext()).getAnalytics();
        // Billing is set up only when this condition holds; otherwise helper stays null and every
        // later method returns at its first guard.
        if ("MYDATA".equalsIgnoreCase("ZMS") && LicenseActivity.getLicenseDaysLeft(context) == 0) {
            // The key the helper is given comes from Utils.xorDecode().
            helper = new IabHelper(context, Utils.xorDecode());
            helper.enableDebugLogging(false);
            helper.startSetup(new IabHelper.SetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {
                    if (!result.isSuccess()) {
                        Log.e("Billing", "Setup Error");
                    } else if (helper == null) {
                        Log.e("Billing", "Helper null");
                    } else {
                        setupDone = true;
                        Log.d("Billing", "Setup ok");
                        // Prices are read in this callback before the asynchronous inventory query
                        // starts, so they can be filled before the inventory listener runs.
                        loadPrices();
                        queryInventory();
                    }
                }
            });
        }
    }

    /**
     * Checks owned items in a fixed order (premium, premium2, premium3, premium4, premium5m,
     * premium5), and the first one found wins. For example, if premium2 and premium5 are both
     * owned, the plan is YEARLY and expiryTime comes from premium2.
     */
    private IabHelper.QueryInventoryListener inventoryListener = new IabHelper.QueryInventoryListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d("Billing", "Query inventory finished.");

            // Guards against a query answer that arrives after dispose().
            if (helper == null || !setupDone) {
                return;
            }

            if (!result.isFailure()) {

                AppPreferences premiumPreferences = AppPreferences.getInstance(context);

                // This item also sets is_life_time and leaves expiryTime as it was, unlike the
                // timed items below.
                if (inventory.getPurchase("com.fenremex.msecurity.premium") != null) {
                    currentPlan = SubscriptionPeriod.YEARLY;
                    premiumPreferences.putBoolean("is_life_time", true);
                    premiumPreferences.putBoolean("prealtime", true);
                    premiumPreferences.putBoolean("pantikeylogger", true);
                    premiumPreferences.putBoolean("pautoupdate", true);
                } else {
                    Purchase premium2 = inventory.getPurchase("com.fenremex.msecurity.premium2");
                    if (premium2 != null) {
                        currentPlan = SubscriptionPeriod.YEARLY;
                        expiryTime = premium2.getPurchaseTime();

                        premiumPreferences.putBoolean("prealtime", true);
                        premiumPreferences.putBoolean("pantikeylogger", true);
                        premiumPreferences.putBoolean("pautoupdate", true);
                    } else {
                        Purchase premium3 = inventory.getPurchase("com.fenremex.msecurity.premium3");
                        if (premium3 != null) {
                            currentPlan = SubscriptionPeriod.YEARLY;
                            expiryTime = premium3.getPurchaseTime();

                            premiumPreferences.putBoolean("prealtime", true);
                            premiumPreferences.putBoolean("pantikeylogger", true);
                            premiumPreferences.putBoolean("pautoupdate", true);
                        } else {
                            Purchase premium4 = inventory.getPurchase("com.fenremex.msecurity.premium4");
                            if (premium4 != null) {
                                currentPlan = SubscriptionPeriod.YEARLY;
                                expiryTime = premium4.getPurchaseTime();

                                premiumPreferences.putBoolean("prealtime", true);
                                premiumPreferences.putBoolean("pantikeylogger", true);
                                premiumPreferences.putBoolean("pautoupdate", true);
                            } else {
                                Purchase premium5m = inventory.getPurchase("com.fenremex.msecurity.premium5m");
                                if (premium5m != null) {
                                    currentPlan = SubscriptionPeriod.MONTHLY;
                                    expiryTime = premium5m.getPurchaseTime();

                                    premiumPreferences.putBoolean("prealtime", true);
                                    premiumPreferences.putBoolean("pantikeylogger", true);
                                    premiumPreferences.putBoolean("pautoupdate", true);
                                } else {
                                    Purchase premium5 = inventory.getPurchase("com.fenremex.msecurity.premium5");
                                    if (premium5 != null) {
                                        currentPlan = SubscriptionPeriod.YEARLY;
                                        expiryTime = premium5.getPurchaseTime();

                                        premiumPreferences.putBoolean("prealtime", true);
                                        premiumPreferences.putBoolean("pantikeylogger", true);
                                        premiumPreferences.putBoolean("pautoupdate", true);
                                    } else {
                                        // Nothing matched, so the three feature flags are turned
                                        // off; is_life_time and currentPlan are left unchanged.
                                        expiryTime = -1L;
                                        premiumPreferences.putBoolean("prealtime", false);
                                        premiumPreferences.putBoolean("pantikeylogger", false);
                                        premiumPreferences.putBoolean("pautoupdate", false);
                                    }
                                }
                            }
                        }
                    }
                }
            } else
                Log.e("Billing", "Query Error:" + result);
        }
    };

    /**
     * Receives the result of the flow launched by purchase(), delivered through
     * handleActivityResult().
     */
    private IabHelper.PurchaseFinishedListener purchaseListener = new IabHelper.PurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, final Purchase purchase) {
            if (helper == null || !setupDone) {
                AnalyticsApplication.trackEvent(context, analytics, "Premium", "Result", "r=Error");
                return;
            }

            // A failed result, including one the user cancelled, is logged and tracked as a
            // cancel.
            if (result.isFailure()) {
                Log.e("Billing", "Purchase Error:" + result);
                AnalyticsApplication.trackEvent(context, analytics, "Premium", "Result", "r=Cancel");
            } else if (purchase.getSku().equals("com.fenremex.msecurity.premium5") || purchase.getSku().equals("com.fenremex.msecurity.premium5m")) {

                AppPreferences premiumPreferences = AppPreferences.getInstance(context);

                premiumPreferences.putBoolean("prealtime", true);
                premiumPreferences.putBoolean("pantikeylogger", true);
                premiumPreferences.putBoolean("pautoupdate", true);
                // These two extra flags are set only on a fresh purchase, not when the inventory
                // is restored.
                premiumPreferences.putBoolean("realtime_protection", true);
                premiumPreferences.putBoolean("anti_keylogger", true);

                expiryTime = purchase.getPurchaseTime();
                // Example: premium5 gives YEARLY and premium5m gives MONTHLY, the same mapping the
                // inventory listener uses.
                currentPlan = purchase.getSku().equals("com.fenremex.msecurity.premium5") ? SubscriptionPeriod.YEARLY : SubscriptionPeriod.MONTHLY;
                Log.d("Billing", "Purchase successfull.");

                AnalyticsApplication.trackEvent(context, analytics, "Premium", "Result", "r=Success");

                // The dialog is shown with the constructor's context, so showing it needs a
                // context that can display windows, such as an Activity.
                new AlertDialog.Builder(context)
                        .setMessage("Share your opinion and helps us improve our app for you")
                        .setPositiveButton("BEGIN", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                        .parse("https://www.vendor.example/mobileantivirus/premium/survey")));
                            }
                        }).show();
            }
        }
    };

    /**
     * Starts the asynchronous owned-items query. Each early return leaves the preference flags as
     * they were.
     */
    private void queryInventory() {
        if (helper == null || !setupDone) {
            Log.e("Billing", "Setup Error.");
            return;
        }

        if (!helper.subscriptionsSupported()) {
            Log.e("Billing", "Subscription is not supported.");
            return;
        }

        if (context == null) {
            Log.e("Billing", "Context is null");
            return;
        }

        helper.queryInventoryAsync(inventoryListener);
    }

    // Reads the yearly and monthly subscription prices from the billing service
    private void loadPrices() {
        // Asks for details of the two subscription SKUs that purchase() sells.
        ArrayList<String> skuList = new ArrayList<>();
        skuList.add("com.fenremex.msecurity.premium5");
        skuList.add("com.fenremex.msecurity.premium5m");
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
        Bundle skuDetails;
        try {
            // This calls the billing service directly with API version 3 and the subscription item
            // type, and it runs on whatever thread called loadPrices().
            skuDetails = helper.billingService.getSkuDetails(3, "com.fenremex.msecurity", "subs", querySkus);
            int response = skuDetails.getInt("RESPONSE_CODE");
            // Zero is the billing API's success code; any other code leaves both prices unchanged.
            if (response == 0) {
                ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
                for (String thisResponse : responseList) {
                    JSONObject object = new JSONObject(thisResponse);
                    String sku = object.getString("productId");
                    String price = object.getString("price");
                    // SKUs other than these two are ignored, and the price string is stored as the
                    // service returned it.
                    switch (sku) {
                        case "com.fenremex.msecurity.premium5":
                            yearlyPrice = price;
                            break;

                        case "com.fenremex.msecurity.premium5m":
                            monthlyPrice = price;
                            break;
                    }
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Must be called from the hosting Activity's onActivityResult so that the purchase flow can
     * finish and reach purchaseListener.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (helper == null || !setupDone) {
            return;
        }

        // A false return means the helper did not handle this result; it is only logged.
        if (!helper.handleActivityResult(requestCode, resultCode, data)) {
            Log.i("Billing", "Error in onActivityResult");
        } else
            Log.d("Billing", "onActivityResult handled by IABUtil.");
    }

    /**
     * Callers can use this to check whether purchase() will do anything.
     */
    public boolean isSetupDone() {
        return setupDone;
    }

    public void purchase(final Activity activity, SubscriptionPeriod period) {
        if (helper == null || !setupDone) {
            Log.e("Billing", "Setup Error.");
            return;
        }

        if (!helper.subscriptionsSupported()) {
            Log.e("Billing", "Subscription is not supported.");
            return;
        }

        // Stops a second flow while one is already in progress.
        if (helper.purchaseInProgress) {
            Log.e("Billing", "Purchase has already been started");
            return;
        }

        Log.d("Billing", "Buy process has started.");

        switch (period) {
            case MONTHLY:
                // Both periods use request code 1001, so the helper tells results apart by that
                // code and not by period.
                helper.launchSubscriptionPurchaseFlow(activity, "com.fenremex.msecurity.premium5m", 1001, purchaseListener);
                break;

            case YEARLY:
                helper.launchSubscriptionPurchaseFlow(activity, "com.fenremex.msecurity.premium5", 1001, purchaseListener);
                break;
        }
    }

    /**
     * After this, helper is null and setupDone is false, so every public method and any listener
     * callback still pending returns early. The static expiryTime and currentPlan keep their
     * values.
     */
    public void dispose() {
        Log.d("Billing", "Destroying helper.");
        if (helper != null) {
            helper.dispose();
            helper = null;
        }
        setupDone = false;
    }
}
