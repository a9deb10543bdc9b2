/*
 * Polls the telephony call state and keeps a toast on screen for as long as the phone rings or
 * ToastFilterService.callStage stays positive, rescheduling itself through scheduleCallCheck on
 * each such pass. All shared state lives in static fields of ToastFilterService. Once the call is
 * over, it removes the toast, builds and connects the billing client if there is none yet, and
 * shows the call notification.
 */
package com.torlalor.toastfilter;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.android.billingclient.api.BillingClient;

class CallStateCheckRunnable implements Runnable {
    final ToastFilterService service;

    CallStateCheckRunnable(final ToastFilterService service) {
        this.service = service;
    }

    @Override
    public void run() {
        final TelephonyManager tm = (TelephonyManager)this.service.getSystemService(Context.TELEPHONY_SERVICE);
        final int callState = tm.getCallState();
        CallUtils.log("onAccessibilityEvent", "callState(3) = " + callState);
        // Example: callStage 2 with an idle phone gives two passes that lower it to 1 and then 0,
        // each stopping vibration and rescheduling; the third pass falls through to cleanup.
        if (callState == TelephonyManager.CALL_STATE_RINGING || ToastFilterService.callStage > 0) {
            if (ToastFilterService.currentToast != null) {
                ToastFilterService.currentToast.show();
            }
            if (callState != TelephonyManager.CALL_STATE_RINGING) {
                CallUtils.stopVibration();
                // Zero marks that no notification is pending, so the field is reset after
                // cancelling and later passes skip the cancel.
                if (ToastFilterService.notificationIdToCancel != 0) {
                    CallUtils.cancelNotification(this.service, ToastFilterService.notificationIdToCancel);
                    ToastFilterService.notificationIdToCancel = 0;
                }
                ToastFilterService.callStage--;
            }
            this.service.scheduleCallCheck();
            return;
        }
        if (ToastFilterService.currentToast != null) {
            ToastFilterService.currentToast.cancel();
            ToastFilterService.currentToast = null;
        }
        // Created only once and kept in a static field; the service receives purchase updates and
        // ServiceBillingListener receives the connection result.
        if (ToastFilterService.billingClient == null) {
            final BillingClient.Builder newBuilder = BillingClient.newBuilder(this.service);
            newBuilder.setListener(this.service);
            ToastFilterService.billingClient = newBuilder.build();
            ToastFilterService.billingClient.startConnection(new ServiceBillingListener(this));
        }
        this.service.showCallNotification();
    }
}
