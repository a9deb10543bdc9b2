/*
 * Switches the main pager to page 1 with animation. It then focuses the given text field and puts
 * the cursor after its last character.
 */
package com.torlalor.toastfilter;

import android.widget.EditText;

class MainFocusEditRunnable implements Runnable {

    private final MainActivity activity;
    private final EditText editText;

    MainFocusEditRunnable(MainActivity activity, EditText editText) {
        this.activity = activity;
        this.editText = editText;
    }

    @Override
    public void run() {
        activity.viewPager.setCurrentItem(1, true);
        editText.requestFocus();
        editText.setSelection(editText.getText().length());
    }
}
