// Stand-in for Google Play Billing Library 3 (com.android.billingclient.api), which is not served here:
// only the members that InAppBilling calls. See BillingClient for how it answers.
package com.android.billingclient.api;

public final class PurchaseHistoryRecord {
    private final Purchase purchase;

    PurchaseHistoryRecord(Purchase purchase) {
        this.purchase = purchase;
    }

    public String getSku() {
        return purchase.getSku();
    }

    public String getOriginalJson() {
        return purchase.getOriginalJson();
    }
}
