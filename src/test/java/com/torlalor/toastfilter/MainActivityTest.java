/*
 * Robolectric checks of the main screen. They cover the first start storing the install, the
 * status and settings tabs, the Test toast and the floating button. They also cover the options
 * menu with its log, the what's-new dialog and the purchase flow. The static helpers start, click
 * and text are shared with the other activity tests. Licence state is set up by writing AppData
 * directly or through CallUtils. The logging switch and buffer in CallUtils are static, so tests
 * that depend on them set them first.
 */
package com.torlalor.toastfilter;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences appData = app.getSharedPreferences("AppData", Context.MODE_PRIVATE);

    /**
     * setup runs the activity through create, start, resume and visible; idling the main looper
     * afterwards runs work the activity posted during startup.
     */
    static <T extends Activity> T start(Class<T> activityClass) {
        T activity = Robolectric.buildActivity(activityClass).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Clicks the first view whose text contains the string, ignoring case, so the wanted view must
     * be the first such match in the window.
     */
    static void click(Activity activity, int textId) {
        ArrayList<View> views = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(views, activity.getString(textId), View.FIND_VIEWS_WITH_TEXT);
        views.get(0).performClick();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The current text colour, compared against the state colours.
     */
    private static int color(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getCurrentTextColor();
    }

    /**
     * Makes ActivityManager list ToastFilterService as running, which the status tab shows as
     * Enabled.
     */
    private static void setServiceRunning(Context context) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(context, ToastFilterService.class);
        shadowOf(context.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(info));
    }

    /**
     * Calls the create and opened hooks in turn, so item visibility is checked after both have
     * run.
     */
    private static Menu openMenu(MainActivity activity) {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onMenuOpened(Window.FEATURE_OPTIONS_PANEL, menu);
        return menu;
    }

    @Test
    public void firstStartStoresTheInstallAndTakesThePurchases() {
        // A purchase queued before the first start is picked up once the billing client is ready.
        BillingClient.addPurchase(app, "fcn_donate");
        MainActivity activity = start(MainActivity.class);

        assertEquals("Status", activity.pagerAdapter.getPageTitle(0));
        assertEquals("Settings", activity.pagerAdapter.getPageTitle(1));
        assertTrue(activity.findViewById(R.id.app_toolbar) != null && activity.getSupportActionBar() != null);
        // The first start writes InstalledVersion 9 and a positive InstalledTime, which start the
        // trial.
        assertEquals(9, appData.getInt("InstalledVersion", -1));
        assertTrue(appData.getLong("InstalledTime", -1) > 0);
        assertTrue(activity.billingClient.isReady());
        assertTrue(CallUtils.hasFullVersion(activity, true));
    }

    @Test
    public void statusTabShowsServiceFilterAndVersion() {
        setServiceRunning(app);
        MainActivity activity = start(MainActivity.class);
        int green = activity.getColor(R.color.colorStateGreen);

        assertEquals("Enabled", text(activity, R.id.tvRunningOrNot));
        assertEquals(green, color(activity, R.id.tvRunningOrNot));
        assertEquals("Enabled", text(activity, R.id.tvAppEnabled));
        // InstalledTime was just written, so just under 24 h remain and the line shows 23 hours.
        assertEquals("Trial version: 23 hours left", text(activity, R.id.tvVersionDetails));
        assertEquals(green, color(activity, R.id.tvVersionDetails));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnBuyFullVersion).getVisibility());

        CallUtils.setFullVersion(activity, true);
        // updateStatus redraws from the stored flag without restarting the activity.
        activity.updateStatus();
        assertEquals("Full version", text(activity, R.id.tvVersionDetails));
        assertEquals(View.GONE, activity.findViewById(R.id.btnBuyFullVersion).getVisibility());
    }

    @Test
    public void versionLineIsRedForAnExpiredTrialAndAnOlderInstall() {
        // 25 h ago is 90,000,000 ms, over the 86,400,000 limit, so the trial has expired; no
        // service is listed as running, hence Disabled.
        appData.edit().putInt("InstalledVersion", 9).putLong("InstalledTime", System.currentTimeMillis() - 25 * 3600 * 1000L).apply();
        MainActivity activity = start(MainActivity.class);
        assertEquals("Trial version: expired", text(activity, R.id.tvVersionDetails));
        assertEquals(activity.getColor(R.color.colorStateRed), color(activity, R.id.tvVersionDetails));
        assertEquals("Disabled", text(activity, R.id.tvRunningOrNot));

        appData.edit().putInt("InstalledVersion", 8).apply();
        activity.updateStatus();
        // Version 8 reads as Limited, in red like the expired trial.
        assertEquals("Limited version", text(activity, R.id.tvVersionDetails));
        assertEquals(activity.getColor(R.color.colorStateRed), color(activity, R.id.tvVersionDetails));
    }

    @Test
    public void enableDisableButtonTogglesTheFilter() {
        MainActivity activity = start(MainActivity.class);

        click(activity, R.string.enable_disable);
        // Each click flips the "disabled" flag in AppData and the status text with it.
        assertTrue(appData.getBoolean("disabled", false));
        assertEquals("Disabled", text(activity, R.id.tvAppEnabled));
        assertEquals(activity.getColor(R.color.colorStateRed), color(activity, R.id.tvAppEnabled));

        click(activity, R.string.enable_disable);
        assertFalse(appData.getBoolean("disabled", true));
        assertEquals("Enabled", text(activity, R.id.tvAppEnabled));
    }

    @Test
    public void accessibilitySettingsButtonOpensThem() {
        MainActivity activity = start(MainActivity.class);
        click(activity, R.string.accessibility_settings);
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void settingsTabShowsAndSavesEachField() {
        appData.edit().putString("YourMessage", "Umleitung!").putInt("YourMessagePos", 2)
                .putInt("YourMessageOffset", 40).putBoolean("UseVibration", true).apply();
        MainActivity activity = start(MainActivity.class);
        EditText offset = activity.findViewById(R.id.editOffset);
        Spinner position = activity.findViewById(R.id.spinnerPosition);

        // No CapturedMessage is stored, so the field shows the default Forwarded call.
        assertEquals("Forwarded call", text(activity, R.id.editCapturedMessage));
        assertEquals("Umleitung!", text(activity, R.id.editYourMessage));
        assertEquals(2, position.getSelectedItemPosition());
        assertEquals("40", offset.getText().toString());
        assertTrue(((CheckBox) activity.findViewById(R.id.cbVibrate)).isChecked());

        ((EditText) activity.findViewById(R.id.editCapturedMessage)).setText("weitergeleitet");
        ((EditText) activity.findViewById(R.id.editYourMessage)).setText("Hallo");
        offset.setText("-12");
        position.setSelection(0);
        // Idling delivers the spinner selection before the stored values are checked.
        ShadowLooper.idleMainLooper();
        // Vibration was stored as on, so one click turns it off.
        click(activity, R.string.vibrate);
        assertEquals("weitergeleitet", appData.getString("CapturedMessage", null));
        assertEquals("Hallo", appData.getString("YourMessage", null));
        assertEquals(-12, appData.getInt("YourMessageOffset", 0));
        assertEquals(0, appData.getInt("YourMessagePos", -1));
        assertFalse(appData.getBoolean("UseVibration", true));

        offset.setText("12a");
        // An offset that is not a number is stored as 0.
        assertEquals(0, appData.getInt("YourMessageOffset", -1));
    }

    @Test
    public void testButtonShowsTheToastAsSetUp() {
        appData.edit().putString("YourMessage", "Umleitung!").putInt("YourMessagePos", 0).putInt("YourMessageOffset", 30).apply();
        MainActivity activity = start(MainActivity.class);

        // Position 0 with offset 30 gives a top, centred toast 30 px down; the Test button uses
        // mode 1, hence the long duration.
        click(activity, R.string.test);
        Toast toast = ShadowToast.getLatestToast();
        assertEquals("Umleitung!", ShadowToast.getTextOfLatestToast());
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, toast.getGravity());
        assertEquals(30, toast.getYOffset());
        assertEquals(Toast.LENGTH_LONG, toast.getDuration());

        // Enhanced design switches to the custom TextView, which takes the text colour 0xff0000ff
        // as set and keeps the default font size.
        android.preference.PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean("pref_key_enhanced_design", true).putInt("pref_key_text_color", 0xff0000ff).apply();
        click(activity, R.string.test);
        TextView view = (TextView) ShadowToast.getLatestToast().getView();
        assertEquals("Umleitung!", view.getText().toString());
        assertEquals(0xff0000ff, view.getCurrentTextColor());
        // getTextSize is in px, so dividing by scaledDensity gives back the 18 sp default.
        assertEquals(18, view.getTextSize() / activity.getResources().getDisplayMetrics().scaledDensity, 0.01);
    }

    @Test
    public void floatingButtonShowsOnTheSettingsTabAndOpensAdvancedSettings() {
        MainActivity activity = start(MainActivity.class);
        View fab = activity.findViewById(R.id.fabAdvanced);
        // The button is not shown on the status tab.
        assertTrue(fab.getVisibility() != View.VISIBLE);

        activity.viewPager.setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, fab.getVisibility());
        fab.performClick();
        assertEquals(AdvancedSettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.viewPager.setCurrentItem(0);
        // One second of idling lets the hide finish before the check.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(fab.getVisibility() != View.VISIBLE);
    }

    @Test
    public void optionsMenuOffersWhatApplies() {
        // The logging state is static in CallUtils and would otherwise carry over from other
        // tests.
        CallUtils.setLoggingEnabled(false);
        CallUtils.logBufferClear();
        MainActivity activity = start(MainActivity.class);
        Menu menu = openMenu(activity);
        // A trial user sees Buy; with an empty buffer there is nothing to send, and only the
        // enable item is offered.
        assertTrue(menu.findItem(R.id.action_buy).isVisible());
        assertFalse(menu.findItem(R.id.action_send_log).isVisible());
        assertTrue(menu.findItem(R.id.action_enable_logging).isVisible());
        assertFalse(menu.findItem(R.id.action_disable_logging).isVisible());

        shadowOf(activity).clickMenuItem(R.id.action_about);
        assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.action_advanced_settings);
        assertEquals(AdvancedSettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.action_buy);
        // Buy starts the purchase flow, which records this activity as currentActivity.
        assertEquals(activity, MainActivity.currentActivity);

        CallUtils.setFullVersion(activity, true);
        shadowOf(activity).clickMenuItem(R.id.action_enable_logging);
        menu = openMenu(activity);
        // With the purchase flag set and logging on, Buy is hidden and the disable item replaces
        // the enable item.
        assertFalse(menu.findItem(R.id.action_buy).isVisible());
        assertTrue(menu.findItem(R.id.action_disable_logging).isVisible());
        assertFalse(menu.findItem(R.id.action_enable_logging).isVisible());
        shadowOf(activity).clickMenuItem(R.id.action_disable_logging);
        assertFalse(CallUtils.isLoggingEnabled());
    }

    @Test
    public void logIsKeptOnlyWhileLoggingIsOnAndSent() {
        CallUtils.logBufferClear();
        MainActivity activity = start(MainActivity.class);
        // Logging is off, so the start writes nothing to the buffer.
        assertFalse(CallUtils.hasLogText());

        shadowOf(activity).clickMenuItem(R.id.action_enable_logging);
        // Restarting with logging on lets the start log InstalledVersion = 9 into the buffer,
        // which makes Send log visible.
        activity = start(MainActivity.class);
        assertTrue(openMenu(activity).findItem(R.id.action_send_log).isVisible());
        shadowOf(activity).clickMenuItem(R.id.action_send_log);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a send intent whose text is the whole buffer.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(CallUtils.getLogText(), send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(CallUtils.getLogText().contains("MainActivity: InstalledVersion = 9"));

        shadowOf(activity).clickMenuItem(R.id.action_disable_logging);
        String kept = CallUtils.getLogText();
        start(MainActivity.class);
        // With logging off again, a new start adds nothing and the buffer keeps its earlier
        // content.
        assertEquals(kept, CallUtils.getLogText());
    }

    @Test
    public void whatsNewShowsOnceAfterAnUpdate() {
        appData.edit().putInt("InstalledVersion", 8).apply();
        start(MainActivity.class);
        // Version 8 marks an update, so the what's-new dialog appears with its text.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.whats_new_content), message.getText().toString());

        start(MainActivity.class);
        // The count stays at one, so the second start shows no dialog.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void newInstallWithTheServiceRunningOpensTheSettingsTab() {
        setServiceRunning(app);
        MainActivity activity = start(MainActivity.class);
        // A new install with the service running switches to the settings tab after a delay, which
        // 600 ms of idling covers.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals(1, activity.viewPager.getCurrentItem());
        assertTrue(activity.findViewById(R.id.editCapturedMessage).isFocused());
        // SwitchedToSettings is stored once the switch has happened.
        assertTrue(appData.getBoolean("SwitchedToSettings", false));
    }

    @Test
    public void purchaseFromTheBuyButtonTurnsToTheFullVersion() {
        MainActivity activity = start(MainActivity.class);
        click(activity, R.string.label_action_buy);
        // The buy button starts the flow without buying anything.
        assertEquals(activity, MainActivity.currentActivity);
        assertFalse(CallUtils.hasFullVersion(activity, true));

        BillingClient.addPurchase(app, "fcn_donate");
        ShadowLooper.idleMainLooper();
        assertTrue(CallUtils.hasFullVersion(activity, true));
        assertEquals("Full version", text(activity, R.id.tvVersionDetails));
        // The reported purchase turns the status to Full version and shows one dialog.
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        BillingClient.addPurchase(app, "fcn_donate");
        ShadowLooper.idleMainLooper();
        // A repeated report of the same purchase shows no second dialog.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}
