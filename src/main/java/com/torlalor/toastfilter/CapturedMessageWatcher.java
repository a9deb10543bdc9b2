/*
 * Hands the whole text to the fragment's saveCapturedMessage after each edit, so every keystroke
 * is stored at once; the two earlier callbacks have nothing to do.
 */
package com.torlalor.toastfilter;

import android.text.Editable;
import android.text.TextWatcher;

class CapturedMessageWatcher implements TextWatcher {

    private final MessageSettingsFragment fragment;

    CapturedMessageWatcher(MessageSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        fragment.saveCapturedMessage(editable.toString());
    }
}
