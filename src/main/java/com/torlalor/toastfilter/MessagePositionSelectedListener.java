/*
 * Spinner listener that passes each chosen index straight to the fragment, which clamps it to 0..2
 * and stores it. Clearing the selection stores nothing.
 */
package com.torlalor.toastfilter;

import android.view.View;
import android.widget.AdapterView;

class MessagePositionSelectedListener implements AdapterView.OnItemSelectedListener {

    private final MessageSettingsFragment fragment;

    MessagePositionSelectedListener(MessageSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        fragment.saveMessagePosition(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

}
