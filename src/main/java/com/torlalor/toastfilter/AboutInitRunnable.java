/*
 * Deferred task that asks the AboutActivity to clear its shadow margin when it runs.
 */
package com.torlalor.toastfilter;

class AboutInitRunnable implements Runnable {
    private final AboutActivity activity;

    AboutInitRunnable(AboutActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.clearShadowMargin();
    }
}
