package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Wraps the Google Play In-app Billing API.
 */
public final class GooglePlayBilling
{
  //The tag that will be used in logs.
  private static final String TAG = "GooglePlayBilling";

  // Whether debug messages are written to the log
  private boolean gpDebugLog = true;

  private boolean mIsInited = false;

  // The helper object
  private IabHelper mHelper;

  private List<Purchase> _purchases = new ArrayList<Purchase>();

  private GooglePlayBillingListener mListener;
  private Activity mActivity;

  /**
   * A request code for starting a purchase flow.
   */
  private static final int RC_REQUEST = 10001;


  /**
   * Creates a new GooglePlay Billing class.
   *
   * @param listener The listener to handle the related callbacks.
   */
  public GooglePlayBilling(Activity activity, GooglePlayBillingListener listener) {

    this.mActivity = activity;
    this.mListener = listener;
    // The helper's debug flag is set before Init() so that the setup steps already follow the
    // current logging choice.
    mHelper = new IabHelper(this.mActivity);
    mHelper.enableDebugLogging(gpDebugLog);
    // Setup finishes asynchronously, so CanMakePurchases() stays false until the setup callback
    // reports success.
    Init();

    logDebug("GooglePlay billing instance was created.");
  }

  /**
   * Enables or disables debug logging.
   *
   * @param enable : true => enable debug logs to console
   */
  public void EnableDebugLogging(boolean enable){
    // The flag is stored even when the helper is gone, so logDebug follows it either way.
    this.gpDebugLog = enable;
    if(mHelper != null)
      mHelper.enableDebugLogging(gpDebugLog);
  }


  /**
   * Indicates that the purchase can be made.
   */
  public boolean CanMakePurchases() {
    // This becomes true only after setup succeeds and never returns to false, even after
    // Destroy().
    return mIsInited;
  }

  /**
   * Gets a list of in-app products for sale or in-app billing purchase history.
   * @param productIds - A list of in-app products.
   * This method does not block the current thread, the actual operation runs
   * in the background and then a callback is invoked, see
   * {@link GooglePlayBillingListener#onInventoryLoadSuccess} or
   * {@link GooglePlayBillingListener#onInventoryLoadFailed}.
   */
  public void LoadInventory(String[] productIds) {
    // Before setup succeeds this returns without any callback, so the caller hears neither success
    // nor failure.
    if (mIsInited) {

      logDebug("Querying inventory...");
      // The true argument asks for product details as well as owned purchases for the given ids.
      mHelper.queryInventoryAsync(true, Arrays.asList(productIds), new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

          logDebug("Query inventory finished.");

          // Have we been disposed of in the meantime? If so, quit.
          if (mHelper == null) return;

          if (result.isFailure()) {
            logError("LoadInventory failed: " + result.getMessage());

            if(mListener != null)
              mListener.onInventoryLoadFailed(result.getResponse(), result.getMessage());

            return;
          }
          logDebug("Query inventory was successful.");
          // Remember all owned purchases so they can be consumed later.
          _purchases = inventory.getAllPurchases();
          if(mListener != null)
            mListener.onInventoryLoadSuccess(inventory);
        }
      });
    }
  }

  /**
   * Passes an activity result to the billing helper.
   *
   * @return true if the result was handled by the billing helper.
   */
  public boolean ProcessActivityResult(int requestCode, int resultCode, Intent data) {
    // Before init, or after Destroy(), every result is reported as not handled, so the activity
    // must process it itself.
    if (mIsInited && mHelper != null) {
      return mHelper.handleActivityResult(requestCode, resultCode, data);
    }
    return false;
  }

  /**
   * Starts the purchase activity for the given product id (SKU).
   * The result is reported through
   * {@link GooglePlayBillingListener#onPurchaseSuccess} or
   * {@link GooglePlayBillingListener#onPurchaseFailed}.
   */
  public void PurchaseItem(String productId, String deviceIdentifier, String accountId) {
    logDebug("Start purchase:" + productId + " and payload: " + deviceIdentifier + " and accountId: " + accountId);
    // RC_REQUEST marks this flow so that handleActivityResult can recognise the result passed to
    // ProcessActivityResult.
    mHelper.launchPurchaseFlow(mActivity, productId, RC_REQUEST, mPurchaseFinishedListener, deviceIdentifier, accountId);
  }

  // Callback for when a purchase is finished
  IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
    @Override
    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

      logDebug("Purchase finished: " + result + ", purchase: " + purchase);

      // if we were disposed of in the meantime, quit.
      if (mHelper == null) return;

      if (result.isFailure()) {
        logError("Error purchasing: " + result);
        if(mListener != null){
          mListener.onPurchaseFailed(result.getResponse(), result.getMessage());
        }
        return;
      }


      logDebug("Purchase successful.");
      // The purchase is kept so that a later ConsumeItem for its SKU can find it without reloading
      // the inventory.
      _purchases.add(purchase);
      if(mListener != null){
        mListener.onPurchaseSuccess(purchase);
      }
    }
  };

  /**
   * Starts the consumption process for a purchased product.
   *
   * @param itemId - Purchased product id (SKU).
   * This method does not block the current thread, the actual operation runs
   * in the background and then a callback is invoked, see
   * {@link GooglePlayBillingListener#onConsumeSuccess} or
   * {@link GooglePlayBillingListener#onConsumeFailed}.
   */
  public void ConsumeItem(String itemId)
  {
    logDebug("Start consume " + itemId);
    // Only the first purchase whose SKU matches is consumed, so consuming several of the same SKU
    // takes one call each.
    for (Purchase purch : _purchases) {
      if (purch != null && purch.getSku().equals(itemId)) {
        mHelper.consumeAsync(purch, mConsumeFinishedListener);
        return;
      }
    }
    // Without a matching purchase, for example before LoadInventory or a purchase, failure is
    // reported with the local code -1000 rather than a billing response code.
    logWarn("Cant find item for consume");
    if(mListener != null)
      mListener.onConsumeFailed(-1000, "Cant find item with id: "+itemId+" for consume");
  }

  // Called when consumption is complete
  IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
    public void onConsumeFinished(Purchase purchase, IabResult result) {
      logDebug("Consumption finished. Purchase: " + purchase + ", result: " + result);

      // if we were disposed of in the meantime, quit.
      if (mHelper == null) return;

      logDebug("Consume Purchase info - " + purchase.toString());
      logDebug("Signature:"+purchase.getSignature());
      logDebug("Consume IabResult info - " + result.toString());

      if (result.isFailure()) {
        logError("Error while consuming: " + result);

        if(mListener != null){
          mListener.onConsumeFailed(result.getResponse(), result.getMessage());
        }

        return;
      }

      logDebug("Consumption successful.");
      // Removing the consumed purchase means a repeated ConsumeItem for the same SKU ends in the
      // -1000 failure.
      _purchases.remove(purchase);
      if(mListener != null){
        mListener.onConsumeSuccess(purchase);
      }
    }
  };

  /**
   * Disposes all resources created by these class.
   */
  public void Destroy(){
    logDebug("destroying...");

    if (mHelper != null) {
      // Setting the helper to null is what the callbacks check, so results that arrive after this
      // call are dropped silently.
      mHelper.dispose();
      mHelper = null;
    }
  }

  /**
   * Initializes the Google Play Billing API.
   */
  private void Init(){
    mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
      @Override
      public void onIabSetupFinished(IabResult result) {

        logDebug( "Setup finished.");

        // if we were disposed of in the meantime, quit.
        if (mHelper == null) return;

        if (result.isFailure()) {
          logWarn("Problem setting up in-app billing: " + result);
          if(mListener != null)
            mListener.onBillingInitFailed( result.getResponse(), result.getMessage());
          return;
        }

        logDebug("Setup successful");
        mIsInited = true;

        if(mListener != null)
          mListener.onBillingInitSuccess();
      }
    });
  }


  /**
   * Logs debug messages (if the debug mode is on).
   *
   * @param message The message to log.
   */
  private void logDebug(String message) {
    if(gpDebugLog)
      Log.d(TAG, message);
  }

  /**
   * Logs error messages.
   *
   * @param message The message to log.
   */
  private void logError(String message) {
    Log.e(TAG, "GooglePlay In-app billing error: " + message);
  }

  /**
   * Logs warning messages
   *
   * @param message The message to log.
   */
  private void logWarn(String message) {
    Log.w(TAG, "GooglePlay In-app billing warning: " + message);
  }

}
