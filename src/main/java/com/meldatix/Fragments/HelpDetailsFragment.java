/*
 * Shows one help entry whose heading and body come from the fragment arguments, with an up arrow
 * that pops the back stack and action-bar titles that switch between the help-details and
 * how-to-use strings as the screen resumes and stops.
 */
package com.meldatix.Fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meldatix.Activities.BaseActivity;
import com.meldatix.R;

public class HelpDetailsFragment extends Fragment {

    TextView tvHeading, tvDetails;
    public HelpDetailsFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_help_details, container, false);

        init(view);
        ((BaseActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Arguments must be set before display; "value" falls back to an empty string, while
        // "heading" has no default.
        Bundle bundle = getArguments();
        String data = bundle.getString("value", "");
        String heading = bundle.getString("heading");


        tvHeading.setText(heading);
        tvDetails.setText(data);

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Pops this entry off the back stack, then still returns the base class result.
                getFragmentManager().popBackStack();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public void init(View view){
        tvHeading = (TextView)view.findViewById(R.id.txtheading);
        tvDetails = (TextView)view.findViewById(R.id.detailcontents);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((BaseActivity) getActivity()).setActionbarTitle(getString(R.string.help_details));
    }

    @Override
    public void onStop() {
        // When stopped, the title is set back to the how-to-use string, so it does not keep
        // showing help-details.
        super.onStop();
        ((BaseActivity) getActivity()).setActionbarTitle(getString(R.string.howToUse));

    }
}
