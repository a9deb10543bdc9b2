/*
 * Shows the purchase thank-you alert on the main screen at most once, tracked by the
 * thank_you_shown flag in AppData, then refreshes the version details.
 */
package com.torlalor.toastfilter;

import android.content.Context;
import android.content.SharedPreferences;

class MainThankYouRunnable implements Runnable {

    private final MainActivity activity;

    MainThankYouRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        SharedPreferences prefs = activity.getSharedPreferences("AppData", Context.MODE_PRIVATE);
        if (!prefs.getBoolean("thank_you_shown", false)) {
            // Set before showing, so a repeat run finds the flag true and does nothing.
            prefs.edit().putBoolean("thank_you_shown", true).apply();
            DialogHelper.showAlert(activity, R.string.purchase_caption, R.string.purchase_message);
            activity.updateVersionDetails();
        }
    }
}
