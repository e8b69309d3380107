// Stand-in for Google Play Billing Library 3 (com.android.billingclient.api), which is not served here:
// only the members that InAppBilling calls. See BillingClient for how it answers.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);
    void onBillingServiceDisconnected();
}
