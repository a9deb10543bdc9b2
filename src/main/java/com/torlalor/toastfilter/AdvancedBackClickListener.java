/*
 * Click handler for the advanced settings screen that turns any tap into that activity's back
 * navigation.
 */
package com.torlalor.toastfilter;

import android.view.View;

class AdvancedBackClickListener implements View.OnClickListener {

    private final AdvancedSettingsActivity activity;

    AdvancedBackClickListener(AdvancedSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.onBackPressed();
    }
}
