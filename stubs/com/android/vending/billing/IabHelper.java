// Stand-in for Google Play billing's sample IabHelper (com.android.vending.billing). The Play
// store's billing service is not rebuilt: setup succeeds, and a purchase answers unpaid (a failure
// with no purchase) unless a test's own call to setPaidForTest(true) has set it to pay. A paid
// purchase is owned until it is consumed. Setup, inventory and consume answer on the main thread
// later, as the real helper's background work does; the purchase flows finish at once.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Owned purchases sit in the static sOwned map keyed by SKU, shared by all helpers and guarded by
 * the class lock: purchase adds one only while sPaid is true, consumeAsync removes it, and
 * queryInventoryAsync copies the map before posting.
 */
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private static final String TAG = "IabHelper";
    private static final Map<String, Purchase> sOwned = new LinkedHashMap<String, Purchase>();
    private static boolean sPaid = false;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final String mPackageName;
    private boolean mDebugLog;

    public IabHelper(Context context) {
        mPackageName = context.getPackageName();
    }

    /** Only a test's own call may make the stand-in store pay. */
    public static synchronized void setPaidForTest(boolean paid) {
        sPaid = paid;
        if (!paid) {
            sOwned.clear();
        }
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, final QueryInventoryFinishedListener listener) {
        final Inventory inventory;
        synchronized (IabHelper.class) {
            inventory = new Inventory(sOwned.values());
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
                                   String extraData, String accountId) {
        purchase(sku, listener, extraData);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
                                               String extraData, String accountId, String[] oldSkus) {
        purchase(sku, listener, extraData);
    }

    private void purchase(String sku, OnIabPurchaseFinishedListener listener, String extraData) {
        Purchase purchase = null;
        synchronized (IabHelper.class) {
            if (sPaid) {
                purchase = new Purchase(sku, extraData);
                sOwned.put(sku, purchase);
            }
        }
        if (mDebugLog) {
            Log.d(TAG, mPackageName + ": purchase of " + sku + (purchase == null ? " unpaid" : " paid"));
        }
        if (purchase == null) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase not paid."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        }
    }

    /**
     * The sample helper returns true and ends its pending purchase when the request code matches;
     * this stub always returns false.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        final boolean owned;
        synchronized (IabHelper.class) {
            owned = sOwned.remove(purchase.getSku()) != null;
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeFinished(purchase, owned
                        ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())
                        : new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned: " + purchase.getSku()));
            }
        });
    }

    /**
     * The sample helper unbinds the billing service here; this stub only turns off logging.
     */
    public void dispose() {
        mDebugLog = false;
    }
}
