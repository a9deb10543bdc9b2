/*
 * Deferred task that asks the AdvancedSettingsActivity to hide its elevation shadow when the task
 * runs.
 */
package com.torlalor.toastfilter;

class AdvancedRefreshRunnable implements Runnable {

    private final AdvancedSettingsActivity activity;

    AdvancedRefreshRunnable(AdvancedSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.hideElevationShadow();
    }
}
