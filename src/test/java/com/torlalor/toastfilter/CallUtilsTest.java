/*
 * Pins the trial and purchase rules of CallUtils against the AppData preferences.
 */
package com.torlalor.toastfilter;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CallUtilsTest {

    private static final long DAY = 24 * 3600 * 1000L;

    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences appData = app.getSharedPreferences("AppData", Context.MODE_PRIVATE);

    @Test
    public void trialLastsTwentyFourHoursOfANewInstall() {
        // With no InstalledTime stored, the trial counts as expired.
        assertTrue(CallUtils.isTrialExpired(app));
        // One minute short of a day is about 86,340,000 ms elapsed, under 86,400,000, so the trial
        // runs and counts unless purchasedOnly is set.
        appData.edit().putInt("InstalledVersion", 9).putLong("InstalledTime", System.currentTimeMillis() - DAY + 60000).apply();
        assertFalse(CallUtils.isTrialExpired(app));
        assertTrue(CallUtils.hasFullVersion(app, false));
        assertFalse(CallUtils.hasFullVersion(app, true));

        // A full day elapsed meets the >= limit, so the trial ends.
        appData.edit().putLong("InstalledTime", System.currentTimeMillis() - DAY).apply();
        assertTrue(CallUtils.isTrialExpired(app));
        assertFalse(CallUtils.hasFullVersion(app, false));
    }

    @Test
    public void olderInstallHasNoTrialButTheBoughtVersionCountsAlways() {
        // Version 8 never gets a trial, even when installed just now.
        appData.edit().putInt("InstalledVersion", 8).putLong("InstalledTime", System.currentTimeMillis()).apply();
        assertFalse(CallUtils.isNewVersion(app));
        assertFalse(CallUtils.hasFullVersion(app, false));

        // The bought flag holds for both values of purchasedOnly.
        CallUtils.setFullVersion(app, true);
        assertTrue(CallUtils.hasFullVersion(app, false));
        assertTrue(CallUtils.hasFullVersion(app, true));
    }
}
