/*
 * Settings page that loads the message-filter options from the AppData preferences into its views
 * and writes changes back. onCreateView fills the captured-text field, the your-message field, the
 * position spinner, the offset field and the vibration box, then attaches text watchers and a
 * selection listener built around this fragment. Each save method writes one key with apply(), so
 * the write to disk happens asynchronously. The filtering service reads CapturedMessage from the
 * same file. Position is clamped to 0..2 on both read and write, and an offset that cannot be
 * parsed is stored as 0.
 */
package com.torlalor.toastfilter;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

public class MessageSettingsFragment extends Fragment {

    /**
     * Factory that attaches an empty argument bundle; none of the shown code reads any arguments
     * back.
     */
    public static MessageSettingsFragment newInstance() {
        MessageSettingsFragment fragment = new MessageSettingsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Stores the text the filter looks for under CapturedMessage. An empty string is stored as is,
     * and both this fragment and the service replace it with the default text when reading.
     */
    void saveCapturedMessage(String newVal) {
        CallUtils.log(MessageSettingsFragment.class.getSimpleName(), "New text:" + newVal);
        SharedPreferences prefs = getActivity().getSharedPreferences("AppData", Context.MODE_PRIVATE);
        prefs.edit().putString("CapturedMessage", newVal).apply();
    }

    void saveMessagePosition(int newVal) {
        CallUtils.log(MessageSettingsFragment.class.getSimpleName(), "New pos:" + newVal);

        // Out-of-range indexes are clamped to the three spinner entries, so -1 becomes 0 and 5
        // becomes 2.
        if (newVal < 0)
            newVal = 0;
        if (newVal > 2)
            newVal = 2;

        SharedPreferences prefs = getActivity().getSharedPreferences("AppData", Context.MODE_PRIVATE);
        prefs.edit().putInt("YourMessagePos", newVal).apply();
    }

    final void saveYourMessage(String newVal) {
        CallUtils.log(MessageSettingsFragment.class.getSimpleName(), "New text:" + newVal);
        SharedPreferences prefs = getActivity().getSharedPreferences("AppData", Context.MODE_PRIVATE);
        prefs.edit().putString("YourMessage", newVal).apply();
    }

    final void saveYourMessageOffset(String newValStr) {
        CallUtils.log(MessageSettingsFragment.class.getSimpleName(), "New offset:" + newValStr);

        // Null or empty text stores 0. Text that is not an integer, such as "12a" or a number
        // beyond int range, also stores 0 because the parse exception is swallowed.
        int newVal = 0;
        try {
            if (newValStr != null && newValStr.length() > 0)
                newVal = Integer.parseInt(newValStr);
        } catch (NumberFormatException ex) {
        }
        SharedPreferences prefs = getActivity().getSharedPreferences("AppData", Context.MODE_PRIVATE);
        prefs.edit().putInt("YourMessageOffset", newVal).apply();
    }

    /**
     * Each text watcher is added after its setText, so filling a field with the stored value does
     * not fire a save straight back.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        String capturedText, yourMessageText;

        view = inflater.inflate(R.layout.fragment_settings, container, false);

        SharedPreferences prefs = getActivity().getSharedPreferences("AppData", Context.MODE_PRIVATE);

        capturedText = prefs.getString("CapturedMessage", "");
        // An empty stored value shows the default captured text, the same fallback the service
        // applies when matching.
        if (capturedText.isEmpty())
            capturedText = getString(R.string.captured_message_default);
        EditText editCapturedMessage = view.findViewById(R.id.editCapturedMessage);
        editCapturedMessage.setText(capturedText);
        editCapturedMessage.addTextChangedListener(new CapturedMessageWatcher(this));

        yourMessageText = prefs.getString("YourMessage", "");
        if (yourMessageText.isEmpty())
            yourMessageText = getString(R.string.your_message_default);
        EditText editYourMessage = view.findViewById(R.id.editYourMessage);
        editYourMessage.setText(yourMessageText);
        editYourMessage.addTextChangedListener(new YourMessageWatcher(this));

        // Array order defines the stored position: 0 is top, 1 is middle and 2 is bottom.
        String[] positions = new String[3];
        positions[0] = getString(R.string.position_top);
        positions[1] = getString(R.string.position_middle);
        positions[2] = getString(R.string.position_bottom);

        Spinner spinner = view.findViewById(R.id.spinnerPosition);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, positions);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        // Defaults to 1 (middle) when nothing is stored. A stored value outside 0..2 is clamped
        // before selecting it.
        int yourMessagePos = prefs.getInt("YourMessagePos", 1);
        if (yourMessagePos < 0)
            yourMessagePos = 0;
        if (yourMessagePos > 2)
            yourMessagePos = 2;
        spinner.setSelection(yourMessagePos);
        spinner.setOnItemSelectedListener(new MessagePositionSelectedListener(this));

        int yourMessageOffset = prefs.getInt("YourMessageOffset", 0);

        EditText editOffset = view.findViewById(R.id.editOffset);
        // Shown as plain decimal text, so a stored -20 appears as "-20" and is parsed back by
        // saveYourMessageOffset.
        editOffset.setText(Integer.toString(yourMessageOffset));
        editOffset.addTextChangedListener(new OffsetWatcher(this));

        boolean useVibration = prefs.getBoolean("UseVibration", false);
        CheckBox cb = view.findViewById(R.id.cbVibrate);
        // The box is only set if the layout contains it. No change listener is attached to it
        // here, so this method never saves its state.
        if (cb != null)
            cb.setChecked(useVibration);

        return view;
    }

}
