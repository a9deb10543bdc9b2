/*
 * Robolectric checks of the About screen: the version line for each licence state with the SIM and
 * network countries, the two toolbar exits, and the privacy link, which starts an activity only
 * when the package manager can resolve it.
 */
package com.torlalor.toastfilter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.torlalor.toastfilter.MainActivityTest.click;
import static com.torlalor.toastfilter.MainActivityTest.start;
import static com.torlalor.toastfilter.MainActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void showsTheVersionWithTheCountriesAndGoesBack() {
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        // The shadowed countries appear in SIM then network order, as "(de, at)".
        shadowOf(telephony).setSimCountryIso("de");
        shadowOf(telephony).setNetworkCountryIso("at");
        AboutActivity about = start(AboutActivity.class);
        assertEquals("About", text(about, R.id.toolbar_title));
        // Nothing is stored in AppData, so the install reads as older and the line says Limited
        // version.
        assertTrue(text(about, R.id.about_version).endsWith("Limited version (de, at)"));

        app.getSharedPreferences("AppData", Context.MODE_PRIVATE).edit().putInt("InstalledVersion", 9).apply();
        // InstalledVersion 9 alone is enough for Trial version here, with no InstalledTime stored.
        assertTrue(text(start(AboutActivity.class), R.id.about_version).endsWith("Trial version (de, at)"));
        // The bought flag outranks the trial, so the same install now reads Full version.
        CallUtils.setFullVersion(app, true);
        assertTrue(text(start(AboutActivity.class), R.id.about_version).endsWith("Full version (de, at)"));

        about.findViewById(R.id.toolbar_icon).performClick();
        assertTrue(about.isFinishing());
        // The first activity is already finishing, so the back button is tried on a fresh one.
        about = start(AboutActivity.class);
        about.findViewById(R.id.toolbar_back).performClick();
        assertTrue(about.isFinishing());
    }

    @Test
    public void privacyStatementOpensABrowserOnlyWhenThereIsOne() {
        AboutActivity about = start(AboutActivity.class);
        click(about, R.string.privacy_statement);
        // No browser is registered yet, so the click starts nothing.
        assertNull(shadowOf(about).getNextStartedActivity());

        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app-vendor.example/fcn/PrivacyStatement.html"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Registering a resolver for this exact view intent lets the click find a handler; the
        // started intent must carry the same URI.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, browser);
        click(about, R.string.privacy_statement);
        assertEquals(view.getData(), shadowOf(about).getNextStartedActivity().getData());
    }
}
