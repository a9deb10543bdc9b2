/*
 * Runs after a purchase on the advanced settings screen. It first removes the note category from
 * the preferences fragment found under its tag, then shows a one-time thank-you alert guarded by a
 * flag in the AppData preferences.
 */
package com.torlalor.toastfilter;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;

class AdvancedThankYouRunnable implements Runnable {

    private final AdvancedSettingsActivity activity;

    AdvancedThankYouRunnable(AdvancedSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        Fragment fragment = activity.getFragmentManager().findFragmentByTag("tagPrefsAdvancedFragment");
            if (fragment != null)
                ((AdvancedSettingsActivity.AdvancedPrefsFragment)fragment).removePleaseNoteCategory();

        SharedPreferences prefs = activity.getSharedPreferences("AppData", Context.MODE_PRIVATE);
        // The flag is written before the dialog shows, so a later run finds it true and never
        // repeats the alert.
        if (!prefs.getBoolean("thank_you_shown", false)) {
            prefs.edit().putBoolean("thank_you_shown", true).apply();
            DialogHelper.showAlert(activity, R.string.purchase_caption, R.string.purchase_message);
        }
    }
}
