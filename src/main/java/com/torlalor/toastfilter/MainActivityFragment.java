/*
 * Status page of the main pager: inflates fragment_main and hides the buy button when the full
 * version is already held. The check happens only when the view is created;
 * MainActivity.updateVersionDetails hides the button later on.
 */
package com.torlalor.toastfilter;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MainActivityFragment extends Fragment {

    public MainActivityFragment() {
    }

    public static MainActivityFragment newInstance() {
        MainActivityFragment fragment = new MainActivityFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the pager adds the returned view itself.
        View view = inflater.inflate(R.layout.fragment_main, container,
                false);
        if (CallUtils.hasFullVersion(getActivity(), true) == true) {
            View buyButton = view.findViewById(R.id.btnBuyFullVersion);
            if (buyButton != null) {
                buyButton.setVisibility(View.GONE);
            }
        }
        return view;
    }
}
