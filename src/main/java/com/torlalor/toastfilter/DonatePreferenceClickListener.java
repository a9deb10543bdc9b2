/*
 * Preference click handler that starts the in-app purchase flow through the hosting
 * AdvancedSettingsActivity.
 */
package com.torlalor.toastfilter;

import android.preference.Preference;

class DonatePreferenceClickListener implements Preference.OnPreferenceClickListener {

    private final AdvancedSettingsActivity.AdvancedPrefsFragment fragment;

    DonatePreferenceClickListener(AdvancedSettingsActivity.AdvancedPrefsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        AdvancedSettingsActivity activity = (AdvancedSettingsActivity) fragment.getActivity();
        activity.launchBillingFlow();
        // Returning true marks the click as consumed, so no default preference handling follows.
        return true;
    }
}
