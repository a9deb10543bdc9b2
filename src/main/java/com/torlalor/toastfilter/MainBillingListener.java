/*
 * Forwards each billing client state callback to MainActivity unchanged. The activity alone
 * interprets the setup response code and handles a lost connection.
 */
package com.torlalor.toastfilter;

import com.android.billingclient.api.BillingClientStateListener;

class MainBillingListener implements BillingClientStateListener {

    private final MainActivity activity;

    MainBillingListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onBillingServiceDisconnected() {
        activity.onBillingServiceDisconnected();
    }

    @Override
    public void onBillingSetupFinished(int billingResponseCode) {
        activity.onBillingSetupFinished(billingResponseCode);
    }
}
