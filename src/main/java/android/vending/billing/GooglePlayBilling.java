/*
 * Wraps an IabHelper so an Activity can set up Google Play billing, query inventory, buy items and
 * subscriptions and consume purchases, reporting each outcome to a GooglePlayBillingListener. The
 * constructor starts setup at once, and mIsInited turns true only in the setup success callback;
 * LoadInventory and ProcessActivityResult check that flag. Purchases from an inventory load or a
 * finished purchase flow are kept in _purchases, and ConsumeItem looks its purchase up there, so a
 * load or purchase has to come before a consume. Each helper callback returns early once Destroy
 * has cleared mHelper.
 */
package android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.android.vending.billing.GooglePlayBillingListener;
import com.android.vending.billing.IabHelper;
import com.android.vending.billing.IabResult;
import com.android.vending.billing.Inventory;
import com.android.vending.billing.Purchase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class GooglePlayBilling
{
    private static final String TAG = "GooglePlayBilling";
    /**
     * Starts true and is passed to the helper in the constructor, before any EnableDebugLogging
     * call; it gates only logDebug, while errors and warnings are always logged.
     */
    private boolean gpDebugLog = true;

    private Activity mActivity;
    private GooglePlayBillingListener mListener;
    private IabHelper mHelper;

    /**
     * Both purchase flows use this request code, and the same code comes back to
     * ProcessActivityResult with the activity result.
     */
    private static final int RC_REQUEST = 10001;
    /**
     * Set only by the setup success callback and never reset, not even by Destroy.
     */
    private boolean mIsInited = false;
    /**
     * Replaced wholesale by a successful inventory load, appended to on purchase success and
     * shrunk on consume success; ConsumeItem searches only this list.
     */
    private List<Purchase> _purchases = new ArrayList<Purchase>();

    public GooglePlayBilling(Activity activity, GooglePlayBillingListener listener) {
        mActivity = activity;
        mListener = listener;

        mHelper = new IabHelper(mActivity);
        mHelper.enableDebugLogging(gpDebugLog);

        // Setup is asynchronous, so the constructor returns before its outcome is known and
        // CanMakePurchases stays false until the callback runs.
        Init();

        logDebug("GooglePlay billing instance was created.");
    }

    public void EnableDebugLogging(boolean enable) {
        gpDebugLog = enable;
        // mHelper is null after Destroy, so the flag is then only stored.
        if ( mHelper != null)
            mHelper.enableDebugLogging(gpDebugLog);
    }

    public boolean CanMakePurchases() {
        return mIsInited;
    }

    /**
     * If setup has not succeeded, nothing is queried and no listener callback fires; true asks the
     * helper to also fetch details for the given SKUs.
     */
    public void LoadInventory(String[] skus) {
        if ( mIsInited ) {

            logDebug("Querying inventory...");
            mHelper.queryInventoryAsync(true, Arrays.asList(skus), new IabHelper.QueryInventoryFinishedListener() {
                public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                    logDebug("Query inventory finished.");
                    // Destroy may have run while the query was in flight.
                    if (mHelper == null)
                        return;

                    if ( result.isFailure() ) {
                        logError("LoadInventory failed: " + result.getMessage());
                        if ( mListener != null )
                            mListener.onInventoryLoadFailed(result.getResponse(), result.getMessage());

                        return;
                    }

                    logDebug("Query inventory was successful.");
                    // Replaces the cache with the owned purchases in this result, dropping entries
                    // added by earlier purchase callbacks.
                    _purchases = inventory.getAllPurchases();
                    if ( mListener != null )
                        mListener.onInventoryLoadSuccess(inventory);

                }
            });
        }
    }

    /**
     * Returns false when billing is not ready or was destroyed, so the caller handles the result
     * itself; otherwise the helper's answer tells whether it took the result.
     */
    public boolean ProcessActivityResult(int incomingRequest, int incomingResponse, Intent incomingData) {
        if ( !mIsInited || mHelper == null )
            return false;

        return mHelper.handleActivityResult(incomingRequest, incomingResponse, incomingData);
    }

    /**
     * productCode and consumerId go to the helper unchanged; the log calls them payload and
     * account id.
     */
    public void PurchaseItem(String productId, String productCode, String consumerId ) {
        logDebug("Start purchase:" + productId + " and payload: " + productCode + " and accountId: " + consumerId );
        mHelper.launchPurchaseFlow(mActivity, productId, RC_REQUEST, mPurchaseFinishedListener, productCode, consumerId );
    }

    public void ConsumeItem(String productId) {
        logDebug("Start consume " + productId);

        // Only the first cached purchase whose SKU equals productId is consumed; null entries are
        // skipped.
        for (Purchase purchase: _purchases) {
            if ( purchase != null && purchase.getSku().equals(productId) ) {
                mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                return;
            }
        }

        // Reached when the cache holds no match, for example before any inventory load; the
        // listener gets the local code -1000.
        logWarn("Cant find item for consume");
        if ( mListener != null )
            mListener.onConsumeFailed(-1000, "Cant find item with id: " + productId + " for consume");
    }

    /**
     * Uses the same request code and finish listener as PurchaseItem, passing skus on as well.
     */
    public void PurchaseSubscription(String productId, String productCode, String consumerId, String[] skus) {
        logDebug("Start purchase:" + productId + " and payload: " + productCode + " and accountId: " + consumerId );
        mHelper.launchSubscriptionPurchaseFlow(mActivity, productId, RC_REQUEST, mPurchaseFinishedListener, productCode, consumerId, skus );
    }

    public void Destroy() {
        logDebug("destroying...");

        // With mHelper null, any pending helper callback returns silently; mIsInited is left as it
        // was.
        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }
    }

    private void Init() {
        mHelper.startSetup(new
                                   IabHelper.OnIabSetupFinishedListener() {
                                       public void onIabSetupFinished(IabResult result) {
                                           logDebug("Setup finished.");
                                           // Setup can finish after Destroy has already run.
                                           if (mHelper == null)
                                               return;

                                           if (result.isFailure()) {
                                               logWarn("Problem setting up in-app billing: " + result);
                                               if ( mListener != null )
                                                   mListener.onBillingInitFailed(result.getResponse(), result.getMessage());
                                               return;
                                           }
                                           logDebug("Setup successful");
                                           mIsInited = true;
                                           if ( mListener != null )
                                               mListener.onBillingInitSuccess();
                                       }
                                   });
    }

    /**
     * Shared by item and subscription flows; on success the purchase joins the cache so
     * ConsumeItem can find it without reloading inventory.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            logDebug("Purchase finished: " + result + ", purchase: " + purchase);

            if (mHelper == null)
                return;

            if (result.isFailure()) {
                logError("Error purchasing: " + result);
                if ( mListener != null )
                    mListener.onPurchaseFailed(result.getResponse(), result.getMessage());
                return;
            }

            logDebug("Purchase successful.");
            _purchases.add(purchase);

            if ( mListener != null )
                mListener.onPurchaseSuccess(purchase);
        }
    };

    /**
     * On failure the purchase stays in the cache, so ConsumeItem can try it again.
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            logDebug("Consumption finished. Purchase: " + purchase + ", result: " + result);

            if ( mHelper == null )
                return;

            logDebug("Consume Purchase info - " + purchase.toString());
            logDebug("Signature:" + purchase.getSignature());
            logDebug("Consume IabResult info - " + result.toString());

            if ( result.isFailure() ) {
                logError("Error while consuming: " + result);
                if ( mListener != null )
                    mListener.onConsumeFailed(result.getResponse(), result.getMessage());
                return;
            }

            logDebug("Consumption successful.");
            _purchases.remove(purchase);
            if ( mListener != null )
                mListener.onConsumeSuccess(purchase);
        }
    };

    private void logDebug(String message) {
        if ( gpDebugLog )
            Log.d(TAG, message);
    }

    private void logError(String message) {
        Log.e(TAG, "GooglePlay In-app billing error: " + message);
    }

    private void logWarn(String message) {
        Log.w(TAG, "GooglePlay In-app billing warning: " + message);
    }
}
