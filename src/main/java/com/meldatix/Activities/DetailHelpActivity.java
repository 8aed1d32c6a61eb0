/*
 * Shows the detail help layout under an action bar titled "Details", with the home icon hidden and
 * no opening transition.
 */
package com.meldatix.Activities;

import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.meldatix.R;

public class DetailHelpActivity extends BaseActivity {
    TextView tvHeading,tvDetails;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, so this call has to stay above
        // it.
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR);
        setContentView(R.layout.detailhelp);
        overridePendingTransition(0, 0);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setTitle("Details");


    }


}
