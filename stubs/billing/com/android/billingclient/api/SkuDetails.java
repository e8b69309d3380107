// Stand-in for Google Play Billing Library 3 (com.android.billingclient.api), which is not served here:
// only the members that InAppBilling calls. See BillingClient for how it answers.
package com.android.billingclient.api;

public final class SkuDetails {
    private final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
