/*
 * Click handler on the main screen that opens AdvancedSettingsActivity. It uses an explicit intent
 * with the held MainActivity as context.
 */
package com.torlalor.toastfilter;

import android.content.Intent;
import android.view.View;

class MainAdvancedButtonListener implements View.OnClickListener {

    private final MainActivity activity;

    MainAdvancedButtonListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        Intent i = new Intent(activity, AdvancedSettingsActivity.class);
        activity.startActivity(i);
    }
}
