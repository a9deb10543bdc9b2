/*
 * Accessibility service that watches notification-state events carrying toast-like text and
 * matches the first text case-insensitively against a configured message. On a match it posts
 * FirstCallStateCheckRunnable after a delay, and scheduleCallCheck posts a further
 * CallStateCheckRunnable. hangUpCall ends the current call, and showCallNotification posts a
 * notice about a missed or rejected call. The static fields hold call state and the billing
 * client, shared with those runnables across posts. onBillingSetupFinished records whether the
 * donation item was bought and then closes the shared client.
 */
package com.torlalor.toastfilter;

import android.Manifest;
import android.accessibilityservice.AccessibilityService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Parcelable;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;

public class ToastFilterService extends AccessibilityService
    implements PurchasesUpdatedListener
{
    /**
     * While non-null, a matching message is only logged and no new check is posted.
     */
    static Toast currentToast;
    static int callStage;
    /**
     * Compared with call log DATE values, so it uses the same epoch milliseconds.
     * showCallNotification picks an entry from the 10 seconds before it.
     */
    static long timeCallStart;
    /**
     * Id of a notification to cancel before posting a new one. Zero means none, and it is reset to
     * 0 once cancelled.
     */
    static int notificationIdToCancel;
    /**
     * When true, rejected call log entries also qualify, and the notification title says rejected
     * instead of missed.
     */
    static boolean callRejected;

    /**
     * Shared client that is set to null on disconnect and after every setup result. The purchase
     * query only runs while it is non-null.
     */
    static BillingClient billingClient;

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        String packageName, message, msgCompare;
        Vibrator v;

        CallUtils.log(ToastFilterService.class.getSimpleName(), "onAccessibilityEvent...");
        if (event == null)
            return;
        final int eventType = event.getEventType();
        // Only notification-state events pass; every other event type returns at once.
        if (eventType != AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED)
            return;

        packageName = (String) event.getPackageName();
        Parcelable parcelable = event.getParcelableData();
        // Events carrying a Notification come from posted notifications, so only text-only events
        // such as toasts continue.
        if (parcelable instanceof Notification)
            return;

        List<CharSequence> texts = event.getText();
        // Only the first text entry is compared, so the list must be non-empty.
        if (texts == null || texts.size() <= 0)
            return;

        SharedPreferences prefs = getSharedPreferences("AppData", MODE_PRIVATE);

        msgCompare = prefs.getString("CapturedMessage", "");
        // An empty stored message falls back to the default resource, matching what the settings
        // fragment shows.
        if (msgCompare.isEmpty())
            msgCompare = getString(R.string.captured_message_default);

        // Newlines are removed from the pattern only, so "Line1\nLine2" becomes "line1line2". A
        // message that keeps its newline there will not match.
        msgCompare = msgCompare.toLowerCase(Locale.getDefault()).replace("\n", "");

        message = texts.get(0).toString();

        CallUtils.log(ToastFilterService.class.getSimpleName(), "onAccessibilityEvent: Message: " + message + " [Source: " + packageName + "]");

        message = message.toLowerCase(Locale.getDefault());

        CallUtils.log(ToastFilterService.class.getSimpleName(), "msgCompare = " + msgCompare);

        // This fixed phrase check is separate from the configured match and runs first. The call
        // state is only logged. The vibration pattern alternates off and on times from an initial
        // 0 ms off: three 400 ms pulses separated by 300 ms pauses, played once because the repeat
        // index is -1.
        if (message.contains("anruf wartet")) {
            TelephonyManager tmgr;
            tmgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
            int callState = tmgr.getCallState();
            CallUtils.log(ToastFilterService.class.getSimpleName(), "Anruf wartet: callState = " + callState);

            v = (Vibrator)getSystemService(VIBRATOR_SERVICE);
            if (v != null) {
                long[] pattern = {0, 400, 300, 400, 300, 400, 300};
                v.vibrate(pattern, -1);
            }
        }
        // Plain substring match after lowercasing, so a pattern "abc" matches "xx abc yy".
        if (message.contains(msgCompare)) {
            CallUtils.log(ToastFilterService.class.getSimpleName(), "Message detected!");

            if (currentToast != null)
                CallUtils.log(ToastFilterService.class.getSimpleName(), "toast != null");
            else {
                // The disabled flag is only consulted after a match, and only while no toast is
                // tracked.
                if (prefs.getBoolean("disabled", false)) {
                    CallUtils.log(ToastFilterService.class.getSimpleName(), "Disabled!");
                    return;
                }
                final TelephonyManager tmgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                int callState = tmgr.getCallState();
                CallUtils.log(ToastFilterService.class.getSimpleName(), "onAccessibilityEvent: callState = " + callState);

                Handler handler = new Handler();
                // The call state read above is only logged; the decision is left to
                // FirstCallStateCheckRunnable, which runs 2500 ms later on the looper of the
                // thread that created this Handler.
                handler.postDelayed(new FirstCallStateCheckRunnable(this), 2500L);
            }
        }
    }

    /**
     * Ends the active call by reflectively calling the non-public getITelephony accessor on
     * TelephonyManager and then endCall on the object it returns. Any failure, including a missing
     * method or a null result, is caught and only logged, so callers get no signal of success.
     */
    void hangUpCall() {
        TelephonyManager tmgr;
        try {
            tmgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
            if (tmgr != null) {
                final String managerClassName = tmgr.getClass().getName();
                // The class is resolved from the runtime object, because getDeclaredMethod finds
                // only methods declared directly on that concrete class.
                final Class<?> managerClass = Class.forName(managerClassName);
                final Method getITelephony = managerClass.getDeclaredMethod("getITelephony");
                // setAccessible lets the non-public accessor be invoked through reflection.
                getITelephony.setAccessible(true);

                final Object telephony = getITelephony.invoke(tmgr);
                final Class<?> telephonyClass = Class.forName(telephony.getClass().getName());
                final Method endCall = telephonyClass.getDeclaredMethod("endCall");
                CallUtils.log(getClass().getSimpleName(), "** hangup ** invoke endCall...");
                endCall.invoke(telephony);
            }
        } catch (Exception ex) {
            CallUtils.log(ToastFilterService.class.getSimpleName(), "** hangup ** " + ex.toString());
        }
    }

    /**
     * Posts a CallStateCheckRunnable 2350 ms later on the calling thread's looper. Each call adds
     * another independent post.
     */
    void scheduleCallCheck() {
        Handler h = new Handler();
        int delay = 2350;
        h.postDelayed(new CallStateCheckRunnable(this), delay);
    }

    /**
     * Without the full version, this method may show a one-time prompt and then returns. With the
     * full version, the missed-call option must be on and the call log readable. It then notifies
     * the first entry in cursor order that is missed (or rejected after a rejection) and that lies
     * within 10 seconds before timeCallStart.
     */
    void showCallNotification() {
        String title, name;
        long date;
        Bitmap photo;

        CallUtils.logBufferClear();

        // Any recorded notification is cancelled once and its id cleared, so a second call does
        // not cancel it again.
        if (notificationIdToCancel != 0) {
            CallUtils.cancelNotification(this, notificationIdToCancel);
            notificationIdToCancel = 0;
        }

        CallUtils.log(ToastFilterService.class.getSimpleName(), "timeCallStart = " + timeCallStart);

        SharedPreferences noteOptions = PreferenceManager.getDefaultSharedPreferences(this);

        boolean masterLicVerified = CallUtils.hasFullVersion(this, false);
        if (!masterLicVerified) {
            boolean newVersion = CallUtils.isNewVersion(this);
            boolean wantNotificationShown = noteOptions.getBoolean("want_notifications_shown", false);
            // The prompt only appears when this is not a new version and the prompt was never
            // shown. The flag set below makes it one-time.
            if (!newVersion && wantNotificationShown == false) {
                final AudioManager amgr = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
                if (amgr != null) {
                    int mode = amgr.getMode();
                    CallUtils.log(ToastFilterService.class.getSimpleName(), "mode = " + mode);

                    // Skipped while the audio mode still reports an ongoing call.
                    if (mode != AudioManager.MODE_IN_CALL) {
                        long currentTime = System.currentTimeMillis();
                        // Masking with 0xFFFF keeps the id in 0..65535. A time ending in hex
                        // 1A2B3C gives 0x2B3C, which is 11068.
                        int notifyId = (int)(currentTime & 0xFFFF);

                        Intent notifyIntent = new Intent(this, AdvancedSettingsActivity.class);
                        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        notifyIntent.putExtra("notify_id", notifyId);

                        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
                        stackBuilder.addParentStack(AdvancedSettingsActivity.class);
                        stackBuilder.addNextIntent(notifyIntent);
                        // The same id is the PendingIntent request code. FLAG_UPDATE_CURRENT
                        // replaces the extras of a matching existing intent, so notify_id stays
                        // current.
                        PendingIntent pendingIntent = stackBuilder.getPendingIntent(notifyId, PendingIntent.FLAG_UPDATE_CURRENT);

                        title = getString(R.string.missed_call);
                        name = getString(R.string.want_notifications);
                        photo = null;
                        CallUtils.showMissedCallNotification(this, notifyId, title, name, null, currentTime, photo, true, pendingIntent);
                        noteOptions.edit().putBoolean("want_notifications_shown", true).apply();
                    }
                }
            }
            // Without the full version the method always ends here, whether or not the prompt was
            // shown.
            return;
        }
        // Missed-call notifications are opt-in, and the preference defaults to off.
        if (!noteOptions.getBoolean("pref_key_notify_missed", false))
            return;

        // Without call log permission nothing is posted and no error is raised.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        ContentResolver resolver = getContentResolver();
        // Queries the whole call log with no projection, filter or sort order.
        Cursor cursor = resolver.query(android.provider.CallLog.Calls.CONTENT_URI, null, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    final int indexNumber = cursor.getColumnIndex(android.provider.CallLog.Calls.NUMBER);
                    final int indexType = cursor.getColumnIndex(android.provider.CallLog.Calls.TYPE);
                    final int indexDate = cursor.getColumnIndex(android.provider.CallLog.Calls.DATE);
                    final int indexDuration = cursor.getColumnIndex(android.provider.CallLog.Calls.DURATION);
                    int type;
                    while (cursor.moveToNext()) {
                        final String number = cursor.getString(indexNumber);
                        // TYPE and DATE are read as strings and parsed. A non-numeric value throws
                        // out of the loop, and the finally block still closes the cursor.
                        type = Integer.parseInt(cursor.getString(indexType));
                        final String dateStr = cursor.getString(indexDate);
                        date = Long.parseLong(dateStr);

                        // only a missed (or, after rejecting, a rejected) call from just before the call started
                        if (type != android.provider.CallLog.Calls.MISSED_TYPE && (!callRejected || type != android.provider.CallLog.Calls.REJECTED_TYPE) || date >= timeCallStart)
                            continue;
                        // Together with the check above, only entries strictly before
                        // timeCallStart and less than 10000 ms earlier qualify. With timeCallStart
                        // 50000, an entry at 41000 passes and one at 40000 is skipped.
                        if (timeCallStart - date >= 10000L)
                            continue;

                        CallUtils.log(getClass().getSimpleName(), "date = " + dateStr + ", number = " + number + ", type = " + type);

                        photo = null;
                        name = null;
                        // Name and photo stay null when no contact is found for the number.
                        CallUtils.ContactInfo contact = CallUtils.lookupContact(this, number);
                        if (contact != null) {
                            name = contact.displayName;
                            photo = contact.photo;
                        }
                        CallUtils.log(getClass().getSimpleName(), "name = " + name);

                        title = getString(callRejected ? R.string.rejected_call : R.string.missed_call);
                        // The id is the low 16 bits of the call time, so the same call always maps
                        // to the same id. The break posts at most one notification.
                        CallUtils.showMissedCallNotification(this, (int)(date & 0xFFFF), title, name, number, date, photo, false, null);
                        break;
                    }
                }
            } finally {
                // Closes the cursor even when parsing or lookup throws.
                cursor.close();
            }
        }
    }

    @Override
    public void onInterrupt() {
        CallUtils.log(ToastFilterService.class.getSimpleName(), "onInterrupt...");
    }

    @Override
    public void onPurchasesUpdated(int billingResponseCode, List<Purchase> purchases) {
        CallUtils.log(ToastFilterService.class.getSimpleName(), "onPurchasesUpdated: responseCode = " + billingResponseCode);
    }

    /**
     * Drops the shared client, so a later setup result skips both the query and endConnection.
     */
    void onBillingServiceDisconnected() {
        CallUtils.log(ToastFilterService.class.getSimpleName(), "onBillingServiceDisconnected...");
        billingClient = null;
    }

    /**
     * Response code 0 is the billing library's OK. Only then, and only with a live client, are
     * purchases queried; the shared reference is cleared at the end in every case.
     */
    void onBillingSetupFinished(int billingResponseCode) {
        CallUtils.log(ToastFilterService.class.getSimpleName(), "onBillingSetupFinished...");

        if (billingResponseCode == 0 && billingClient != null) {
            Purchase.PurchasesResult res = billingClient.queryPurchases("inapp");
            boolean fullVersion = false;

            if (res != null) {
                List<Purchase> purchases = res.getPurchasesList();
                if (purchases != null) {
                    CallUtils.log(ToastFilterService.class.getSimpleName(), "getPurchasesList: purchases.size = " + purchases.size());
                    // Only the first purchase is inspected. If the donation item is not first,
                    // fullVersion stays false.
                    if (purchases.size() > 0) {
                        Purchase sub = purchases.get(0);
                        final String sku = sub.getSku();
                        CallUtils.log(ToastFilterService.class.getSimpleName(), "sku = " + sku);
                        if (sku.equals("fcn_donate")) {
                            fullVersion = true;
                        }
                    }
                }
            }
            CallUtils.log(ToastFilterService.class.getSimpleName(), "onBillingSetupFinished: fullVersion = " + fullVersion);
            // False is passed too when the result or its list is null or empty.
            CallUtils.setFullVersion(this, fullVersion);
        }

        // endConnection only runs on a ready client, and the reference is dropped either way, so
        // each check needs a new client.
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
        }
        billingClient = null;
    }
}
