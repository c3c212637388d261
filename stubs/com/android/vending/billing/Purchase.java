// Stand-in for Google Play billing's sample Purchase (com.android.vending.billing): one purchase
// of a product. The stand-in store holds no Play signing key, so a purchase is unsigned.
package com.android.vending.billing;

public class Purchase {
    private final String mSku;
    private final String mDeveloperPayload;
    private final long mPurchaseTime;

    Purchase(String sku, String developerPayload) {
        mSku = sku;
        mDeveloperPayload = developerPayload;
        mPurchaseTime = System.currentTimeMillis();
    }

    public String getSku() {
        return mSku;
    }

    public String getSignature() {
        return "";
    }

    @Override
    public String toString() {
        return "PurchaseInfo:{\"productId\":\"" + mSku + "\",\"developerPayload\":\"" + mDeveloperPayload
                + "\",\"purchaseTime\":" + mPurchaseTime + "}";
    }
}
