// Stand-in for the in-app billing helper, which can't be had here. Billing is not rebuilt: setup
// succeeds, no purchase is owned, and every purchase flow ends in failure.
package zms.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

import java.util.ArrayList;

public class IabHelper {
    public interface SetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface PurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    /** The store's billing service: it lists no product details. */
    public static class BillingService {
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus)
                throws RemoteException {
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", 0);
            answer.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
            return answer;
        }
    }

    public BillingService billingService = new BillingService();
    public boolean purchaseInProgress = false;

    public IabHelper(Context context, String publicKey) {
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(SetupFinishedListener listener) {
        // This stub calls the listener at once, on the calling thread, without binding any
        // service; the usual in-app billing helper binds the store's billing service and reports
        // setup only after that connection completes.
        listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
    }

    public boolean subscriptionsSupported() {
        return true;
    }

    public void queryInventoryAsync(QueryInventoryListener listener) {
        listener.onQueryInventoryFinished(new IabResult(0, "Inventory refreshed."), new Inventory());
    }

    public void launchSubscriptionPurchaseFlow(Activity activity, String sku, int requestCode,
            PurchaseFinishedListener listener) {
        listener.onIabPurchaseFinished(new IabResult(6, "Billing unavailable."), null);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
    }
}
