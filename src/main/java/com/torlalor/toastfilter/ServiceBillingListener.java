/*
 * Relays billing client connection events to the ToastFilterService reached through the given
 * CallStateCheckRunnable's service field. The service then handles setup results and disconnects.
 */
package com.torlalor.toastfilter;

import com.android.billingclient.api.BillingClientStateListener;

class ServiceBillingListener implements BillingClientStateListener {

    private final CallStateCheckRunnable runnable;

    ServiceBillingListener(CallStateCheckRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onBillingServiceDisconnected() {
        runnable.service.onBillingServiceDisconnected();
    }

    @Override
    public void onBillingSetupFinished(int billingResponseCode) {
        runnable.service.onBillingSetupFinished(billingResponseCode);
    }
}
