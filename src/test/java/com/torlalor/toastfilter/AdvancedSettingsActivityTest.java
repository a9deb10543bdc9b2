/*
 * Robolectric checks of the advanced settings: which preferences exist and are enabled, and the
 * example toasts shown when the design changes. They also cover the full-version purchase flow and
 * the runtime permission requests behind the missed-call and reject options. The last test checks
 * that opening the screen from a missed-call notification cancels it.
 */
package com.torlalor.toastfilter;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import com.android.billingclient.api.BillingClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static com.torlalor.toastfilter.MainActivityTest.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdvancedSettingsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Finds the fragment by the tag the activity adds it under; a different tag returns null and
     * every later lookup fails.
     */
    private static AdvancedSettingsActivity.AdvancedPrefsFragment prefs(AdvancedSettingsActivity activity) {
        return (AdvancedSettingsActivity.AdvancedPrefsFragment) activity.getFragmentManager().findFragmentByTag("tagPrefsAdvancedFragment");
    }

    /**
     * Casts without a check, so the key must name a CheckBoxPreference.
     */
    private static CheckBoxPreference checkBox(AdvancedSettingsActivity activity, String key) {
        return (CheckBoxPreference) prefs(activity).findPreference(key);
    }

    @Test
    public void preferencesFollowTheEnhancedDesignAndOfferTheFullVersion() {
        // Version 8 makes this an older install without a trial, so the please-note category is
        // kept and nothing is bought.
        app.getSharedPreferences("AppData", Context.MODE_PRIVATE).edit().putInt("InstalledVersion", 8).apply();
        AdvancedSettingsActivity activity = start(AdvancedSettingsActivity.class);
        AdvancedSettingsActivity.AdvancedPrefsFragment fragment = prefs(activity);
        for (String key : new String[]{"pref_key_look_and_feel", "pref_key_notifications", "pref_key_forwarded_calls", "pref_key_please_note"}) {
            assertTrue(fragment.findPreference(key) instanceof PrefsCategory);
        }
        assertNotNull(fragment.findPreference("pref_key_notify_missed"));
        assertNotNull(fragment.findPreference("pref_key_reject"));
        Preference fontSize = fragment.findPreference("pref_key_font_size");
        assertEquals("Medium", fontSize.getSummary());
        // The design options stay disabled until enhanced design is checked.
        for (String key : new String[]{"pref_key_font_size", "pref_key_text_color", "pref_key_bkgnd_color", "pref_key_draw_border"}) {
            assertFalse(fragment.findPreference(key).isEnabled());
        }

        checkBox(activity, "pref_key_enhanced_design").setChecked(true);
        for (String key : new String[]{"pref_key_font_size", "pref_key_text_color", "pref_key_bkgnd_color", "pref_key_draw_border"}) {
            assertTrue(fragment.findPreference(key).isEnabled());
        }
        // Checking enhanced design shows an example toast carrying its own TextView, so getView is
        // not null.
        assertNotNull(ShadowToast.getLatestToast().getView());
        ((android.preference.ListPreference) fontSize).setValue("30");
        assertEquals("Huge", fontSize.getSummary());
        // Font size "30" reads Huge, and changing it shows the second example toast.
        assertEquals(2, ShadowToast.shownToastCount());

        clickFullVersion(activity);
        // The click leaves this activity in MainActivity.currentActivity; nothing counts as bought
        // until a purchase is reported.
        assertEquals(activity, MainActivity.currentActivity);
        assertFalse(CallUtils.hasFullVersion(activity, true));
    }

    private static void clickFullVersion(AdvancedSettingsActivity activity) {
        Preference fullVersion = prefs(activity).findPreference("pref_key_full_version");
        // The click listener is called directly with the preference.
        fullVersion.getOnPreferenceClickListener().onPreferenceClick(fullVersion);
    }

    @Test
    public void purchaseReportedHereRemovesPleaseNote() {
        app.getSharedPreferences("AppData", Context.MODE_PRIVATE).edit().putInt("InstalledVersion", 8).apply();
        AdvancedSettingsActivity activity = start(AdvancedSettingsActivity.class);
        assertNotNull(prefs(activity).findPreference("pref_key_please_note"));
        clickFullVersion(activity);
        // addPurchase reports the fcn_donate purchase, and idling the main looper delivers it to
        // the activity.
        BillingClient.addPurchase(app, "fcn_donate");
        ShadowLooper.idleMainLooper();
        assertTrue(CallUtils.hasFullVersion(activity, true));
        assertNull(prefs(activity).findPreference("pref_key_please_note"));
        // The purchase is followed by exactly one dialog.
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        BillingClient.addPurchase(app, "fcn_donate");
        ShadowLooper.idleMainLooper();
        // A second report of the same purchase shows no further dialog.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void pleaseNoteIsGoneInTheTrial() {
        app.getSharedPreferences("AppData", Context.MODE_PRIVATE).edit().putInt("InstalledVersion", 9).apply();
        // A version 9 install hides please-note, even though no InstalledTime is stored and the
        // trial counts as expired.
        assertNull(prefs(start(AdvancedSettingsActivity.class)).findPreference("pref_key_please_note"));
    }

    @Test
    public void notificationsAndRejectionAskForTheirPermissions() {
        ActivityController<AdvancedSettingsActivity> controller = Robolectric.buildActivity(AdvancedSettingsActivity.class).setup();
        AdvancedSettingsActivity activity = controller.get();
        CheckBoxPreference missed = checkBox(activity, "pref_key_notify_missed");
        CheckBoxPreference reject = checkBox(activity, "pref_key_reject");

        // Checking either option first asks for its permissions, and the option stays unchecked
        // until a result grants them.
        missed.setChecked(true);
        assertFalse(missed.isChecked());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(16327, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS}, request.requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS);
        activity.onRequestPermissionsResult(16327, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(missed.isChecked());

        reject.setChecked(true);
        assertFalse(reject.isChecked());
        request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(16328, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE}, request.requestedPermissions);
        // A denied result leaves reject unchecked; the permission has to be granted in the shadow
        // as well as reported in the result.
        activity.onRequestPermissionsResult(16328, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(reject.isChecked());
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        activity.onRequestPermissionsResult(16328, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(reject.isChecked());

        // After READ_CALL_LOG is revoked, pausing and resuming unchecks the missed-call option,
        // while reject keeps its granted permission and stays checked.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CALL_LOG);
        controller.pause().resume();
        assertFalse(missed.isChecked());
        assertTrue(reject.isChecked());
    }

    @Test
    public void openedFromTheNotificationCancelsIt() {
        // Id 4711 with prompt true and no number, so the text is the name argument alone.
        CallUtils.showMissedCallNotification(app, 4711, "title", "text", null, 0, null, true, null);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(manager).size());
        Intent intent = new Intent(app, AdvancedSettingsActivity.class).putExtra("notify_id", 4711);
        // Starting the screen with notify_id 4711 cancels that notification.
        Robolectric.buildActivity(AdvancedSettingsActivity.class, intent).setup();
        assertEquals(0, shadowOf(manager).size());
    }
}
