/*
 * Shows the advanced-settings floating button only while the main pager sits on page 1 and hides
 * it on every other page. Scroll callbacks are ignored.
 */
package com.torlalor.toastfilter;

import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewPager;

class MainPageChangeListener implements ViewPager.OnPageChangeListener {

    private final MainActivity activity;

    MainPageChangeListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageSelected(int position) {
        FloatingActionButton fabAdvanced;

        fabAdvanced = (FloatingActionButton) activity.findViewById(R.id.fabAdvanced);
        // Pager positions start at 0, so position 1 is the second page.
        if (position == 1)
            fabAdvanced.show();
        else
            fabAdvanced.hide();
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {
    }

    @Override
    public void onPageScrollStateChanged(int i) {
    }
}
