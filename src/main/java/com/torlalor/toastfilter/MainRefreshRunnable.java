/*
 * Deferred task that makes the MainActivity refresh its status display when run.
 */
package com.torlalor.toastfilter;

class MainRefreshRunnable implements Runnable {

    private final MainActivity activity;

    MainRefreshRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.updateStatus();
    }
}
