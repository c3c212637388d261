// Stand-in for Google Play billing's sample Inventory (com.android.vending.billing): the purchases
// that the account owns.
package com.android.vending.billing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Inventory {
    private final List<Purchase> mPurchases;

    Inventory(Collection<Purchase> purchases) {
        mPurchases = new ArrayList<Purchase>(purchases);
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>(mPurchases);
    }
}
