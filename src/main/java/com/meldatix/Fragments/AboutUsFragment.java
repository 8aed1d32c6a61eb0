/*
 * Shows a static about page from a layout and sets the host's action bar title.
 */
package com.meldatix.Fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meldatix.Activities.BaseActivity;
import com.meldatix.R;

public class AboutUsFragment extends Fragment {

    public AboutUsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_about_us, container, false);
    }

    @Override
    public void onResume() {
        // Set in onResume so the title is restored whenever this fragment shows again; the host
        // must be a BaseActivity or the cast throws.
        super.onResume();
        ((BaseActivity) getActivity()).setActionbarTitle(getString(R.string.about_us));
    }
}
