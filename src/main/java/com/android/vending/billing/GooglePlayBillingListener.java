package com.android.vending.billing;

/**
 * Receives GooglePlayBilling's results. Unity implements it through a proxy and hands it in.
 */
public interface GooglePlayBillingListener {
    void onBillingInitSuccess();

    void onBillingInitFailed(int response, String message);

    void onInventoryLoadSuccess(Inventory inventory);

    void onInventoryLoadFailed(int response, String message);

    void onPurchaseSuccess(Purchase purchase);

    void onPurchaseFailed(int response, String message);

    void onConsumeSuccess(Purchase purchase);

    void onConsumeFailed(int response, String message);
}
