/*
 * Runs once the delay after a matched message has passed. If the call is still ringing and no
 * toast is up, it resets the per-call static fields of ToastFilterService and may hang up. It then
 * shows the forwarded-call toast and schedules the service's next call check. All of this state is
 * shared through static fields of ToastFilterService.
 */
package com.torlalor.toastfilter;

import android.content.Context;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

/**
 * Runs 2500 ms after a matched message. It acts only if the phone is still ringing and no toast is
 * active.
 */
class FirstCallStateCheckRunnable implements Runnable {

    private final ToastFilterService service;

    FirstCallStateCheckRunnable(ToastFilterService service) {
        this.service = service;
    }

    @Override
    public void run() {
        Context context = service;
        TelephonyManager tmgr = (TelephonyManager)service.getSystemService(Context.TELEPHONY_SERVICE);
        int callState = tmgr.getCallState();
        CallUtils.log("onAccessibilityEvent", "callState(2) = " + callState);

        // Because currentToast must be null, a second run for the same ring shows no second toast.
        if (callState == TelephonyManager.CALL_STATE_RINGING && ToastFilterService.currentToast == null) {
            // Per-call state is reset first. timeCallStart anchors the 10 s window used by the
            // missed-call lookup.
            ToastFilterService.callRejected = false;
            ToastFilterService.notificationIdToCancel = 0;
            ToastFilterService.callStage = 2;
            ToastFilterService.timeCallStart = System.currentTimeMillis();

            boolean masterLicVerified = CallUtils.hasFullVersion(service, false);
            // The enhanced design is honoured only with the full version.
            boolean enhancedDesign = masterLicVerified ? PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_key_enhanced_design", false) : false;
            // An older install (InstalledVersion below 9) keeps the toast without a purchase; a
            // new install needs the purchase or a running trial.
            if (masterLicVerified || !CallUtils.isNewVersion(context)) {
                boolean reject = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_key_reject", false);
                // The rejected flag is set before the toast is created, so the toast receives it.
                if (reject) {
                    ToastFilterService.callRejected = true;
                    service.hangUpCall();
                }

                // Kept in a static field so later checks see that a toast is already showing.
                ToastFilterService.currentToast = CallUtils.showForwardedCallToast(service, enhancedDesign, 0, ToastFilterService.callRejected);

                service.scheduleCallCheck();
            }
        }
    }
}
