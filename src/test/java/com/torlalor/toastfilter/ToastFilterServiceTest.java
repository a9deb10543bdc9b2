/*
 * Drives ToastFilterService with made-up accessibility events from the phone app and moves
 * Robolectric's main-looper clock by hand. It then checks the toasts, vibration, notifications and
 * static call fields that the service leaves. Every test starts in a ringing call, with version 9
 * just installed and the static fields cleared. Events go in only through notice, and time moves
 * only through idle. A call ends when the telephony state is set to idle and the toast repeats
 * that follow are waited out. Call-log and contact queries are answered by RowsProvider from the
 * rows a test stores.
 */
package com.torlalor.toastfilter;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.accessibility.AccessibilityEvent;

import com.android.billingclient.api.BillingClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ToastFilterServiceTest {

    /** Answers the call log's and the contacts' queries with the rows a test gives. */
    public static class RowsProvider extends ContentProvider {
        /**
         * Keyed by URI authority and static, so the provider instances Robolectric creates see the
         * cursors the test puts there. An authority with no entry answers null.
         */
        static final Map<String, Cursor> rows = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Projection, selection and order are ignored, so every query on an authority gets the
            // same cursor.
            return rows.get(uri.getAuthority());
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences appData = app.getSharedPreferences("AppData", Context.MODE_PRIVATE);
    private final ShadowTelephonyManager telephony = shadowOf(app.getSystemService(TelephonyManager.class));
    private ToastFilterService service;

    @Before
    public void setUp() {
        // These statics outlive a test, so they are reset before the new service is set up.
        ToastFilterService.currentToast = null;
        ToastFilterService.callStage = 0;
        // Version 9 installed just now counts as within the trial. The trial test shows that
        // moving this time back 25 hours stops the toast unless the version is 8.
        appData.edit().putInt("InstalledVersion", 9).putLong("InstalledTime", System.currentTimeMillis()).apply();
        service = Robolectric.setupService(ToastFilterService.class);
        // Set after setupService, so every test begins while a call is ringing.
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING);
    }

    /**
     * Wraps one text in a notification-state event from com.android.phone, the shape every test
     * feeds the service.
     */
    private void notice(String text) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
        event.getText().add(text);
        event.setPackageName("com.android.phone");
        service.onAccessibilityEvent(event);
    }

    /**
     * Advances the main looper's clock by the given time and runs whatever came due, so delays are
     * tested without real waiting.
     */
    private static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /**
     * Waits the 2500 ms to the first toast, then ends the call and runs three 2350 ms repeat
     * periods. As the first test shows, that is when the current toast is cleared.
     */
    private void ringAndEndCall() {
        notice("Forwarded call");
        idle(2500);
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE);
        idle(3 * 2350);
    }

    private List<Notification> notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /**
     * Traced timeline: no toast at 2499 ms and the first at 2500 ms, the second 2350 ms later.
     * After the call goes idle, two more come at +2350 and +4700 with vibration stopped. By +7050
     * currentToast is null, and no fifth toast follows.
     */
    @Test
    public void toastRepeatsWhileTheCallRingsAndGoesAfterIt() {
        appData.edit().putBoolean("UseVibration", true).apply();
        Vibrator vibrator = app.getSystemService(Vibrator.class);
        notice("Incoming FORWARDED CALL from 0123");
        idle(2499);
        assertEquals(0, ShadowToast.shownToastCount());
        idle(1);
        assertEquals("Attention: forwarded call!", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(vibrator).isVibrating());
        idle(2350);
        assertEquals(2, ShadowToast.shownToastCount());

        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE);
        idle(2350);
        assertEquals(3, ShadowToast.shownToastCount());
        assertFalse(shadowOf(vibrator).isVibrating());
        idle(2350);
        assertEquals(4, ShadowToast.shownToastCount());
        idle(2350);
        assertNull(ToastFilterService.currentToast);
        idle(2350);
        assertEquals(4, ShadowToast.shownToastCount());
    }

    /**
     * An event that carries a Notification parcel gets no toast even though its text matches. With
     * CapturedMessage set, "Forwarded call" no longer matches either. "Anruf UMGELEITET" does
     * match, so the stored pattern is compared without regard to case.
     */
    @Test
    public void onlyTheStoredPatternInATextWithoutNotificationMatches() {
        appData.edit().putString("CapturedMessage", "Umgeleitet").apply();
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
        event.getText().add("umgeleitet");
        event.setParcelableData(new Notification());
        service.onAccessibilityEvent(event);
        notice("Forwarded call");
        idle(2500);
        assertEquals(0, ShadowToast.shownToastCount());

        notice("Anruf UMGELEITET");
        idle(2500);
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void noToastWhenDisabledOrTheTrialEndedButForAnOlderInstall() {
        // With the disabled flag set, a matching text gives no toast.
        appData.edit().putBoolean("disabled", true).apply();
        notice("Forwarded call");
        idle(2500);
        assertEquals(0, ShadowToast.shownToastCount());

        // An install time 25 hours back ends the trial for version 9. Setting the version to 8
        // below brings the toast back: the count first reaches 1 there.
        appData.edit().putBoolean("disabled", false).putLong("InstalledTime", System.currentTimeMillis() - 25 * 3600 * 1000L).apply();
        notice("Forwarded call");
        idle(2500);
        assertEquals(0, ShadowToast.shownToastCount());

        appData.edit().putInt("InstalledVersion", 8).apply();
        notice("Forwarded call");
        idle(2500);
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void rejectedCallIsShownAsRejected() {
        // With pref_key_reject on, the toast gains a second line and the static callRejected is
        // set.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_key_reject", true).apply();
        notice("Forwarded call");
        idle(2500);
        assertEquals("Attention: forwarded call!\nCall rejected", ShadowToast.getTextOfLatestToast());
        assertTrue(ToastFilterService.callRejected);
    }

    @Test
    public void waitingCallVibrates() {
        // A waiting-call text vibrates at once, without the 2500 ms delay. The pattern is three
        // 400 ms pulses with 300 ms pauses, played once since the repeat index is -1.
        notice("Anruf wartet");
        Vibrator vibrator = app.getSystemService(Vibrator.class);
        assertArrayEquals(new long[]{0, 400, 300, 400, 300, 400, 300}, shadowOf(vibrator).getPattern());
        assertEquals(-1, shadowOf(vibrator).getRepeat());
    }

    @Test
    public void missedCallIsNotifiedAfterTheCall() {
        // Both authorities are served by RowsProvider, so the cursors put in rows below are what
        // the service reads.
        Robolectric.setupContentProvider(RowsProvider.class, "call_log");
        Robolectric.setupContentProvider(RowsProvider.class, "com.android.contacts");
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_key_notify_missed", true).apply();
        long now = System.currentTimeMillis();
        // Type 3 is Android's missed-call type and type 1 an incoming one. The 0999 row is 20 s
        // old and the 0888 row was answered, so the notification names only 0123, with the
        // contact's name in front.
        MatrixCursor calls = new MatrixCursor(new String[]{"number", "type", "date", "duration"});
        calls.addRow(new Object[]{"0999", "3", String.valueOf(now - 20000), "0"});
        calls.addRow(new Object[]{"0888", "1", String.valueOf(now - 1000), "0"});
        calls.addRow(new Object[]{"0123", "3", String.valueOf(now - 1000), "0"});
        MatrixCursor contact = new MatrixCursor(new String[]{"display_name", "photo_uri"});
        contact.addRow(new Object[]{"Anna", null});
        RowsProvider.rows.put("call_log", calls);
        RowsProvider.rows.put("com.android.contacts", contact);

        notice("Forwarded call");
        idle(2500);
        // The purchase is added while the call still rings; the assertion below shows it then
        // counts as the full version.
        BillingClient.addPurchase(app, "fcn_donate");
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE);
        idle(3 * 2350);
        assertTrue(CallUtils.hasFullVersion(app, true));
        assertEquals(1, notifications().size());
        Notification notification = notifications().get(0);
        assertEquals("Missed call", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Anna, 0123", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // A withheld number is stored empty, and no contact is looked up for it.
        now = System.currentTimeMillis();
        // This second call log holds one missed call whose number is empty.
        calls = new MatrixCursor(new String[]{"number", "type", "date", "duration"});
        calls.addRow(new Object[]{"", "3", String.valueOf(now - 1000), "0"});
        contact = new MatrixCursor(new String[]{"display_name", "photo_uri"});
        contact.addRow(new Object[]{"Anna", null});
        RowsProvider.rows.put("call_log", calls);
        RowsProvider.rows.put("com.android.contacts", contact);
        // Ringing again starts a new call, which ringAndEndCall carries through to its end.
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING);
        ringAndEndCall();
        assertEquals(2, notifications().size());
        // The notification id is the low 16 bits of the missed call's date, so this one sits
        // beside the first instead of replacing it.
        notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification((int) ((now - 1000) & 0xFFFF));
        assertEquals("", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void olderInstallIsOfferedNotificationsOnce() {
        // Version 8 without the notify-missed preference gets one notification that asks to turn
        // notifications on.
        appData.edit().putInt("InstalledVersion", 8).apply();
        ringAndEndCall();
        assertEquals(1, notifications().size());
        Notification notification = notifications().get(0);
        assertEquals(app.getString(R.string.want_notifications), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The last saved intent is the one started on top, so tapping the notification opens
        // AdvancedSettingsActivity.
        Intent[] opens = shadowOf(notification.contentIntent).getSavedIntents();
        assertEquals(AdvancedSettingsActivity.class.getName(), opens[opens.length - 1].getComponent().getClassName());

        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING);
        // A second ended call adds nothing, so the offer is made only once.
        ringAndEndCall();
        assertEquals(1, notifications().size());
    }
}
