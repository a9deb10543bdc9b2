/*
 * Forwards each billing client state change to AdvancedSettingsActivity. The setup response code
 * is handed over untouched, so the activity decides what success means and what to do on
 * disconnect.
 */
package com.torlalor.toastfilter;

import com.android.billingclient.api.BillingClientStateListener;

class AdvancedBillingListener implements BillingClientStateListener {

    private final AdvancedSettingsActivity activity;

    AdvancedBillingListener(AdvancedSettingsActivity activity) {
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
