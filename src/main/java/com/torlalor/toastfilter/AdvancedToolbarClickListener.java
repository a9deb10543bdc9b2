/*
 * Toolbar click handler for the advanced settings screen that routes any tap to that activity's
 * back navigation.
 */
package com.torlalor.toastfilter;

import android.view.View;

class AdvancedToolbarClickListener implements View.OnClickListener {

    private final AdvancedSettingsActivity activity;

    AdvancedToolbarClickListener(AdvancedSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.onBackPressed();
    }
}
