/*
 * Shows the help fragment inside the shared home layout with no opening transition; it does not
 * change the search menu flag.
 */
package com.meldatix.Activities;

import android.os.Bundle;

import com.meldatix.Fragments.HelpFragment;
import com.meldatix.R;

public class HelpActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        overridePendingTransition(0, 0);

        getSupportFragmentManager().beginTransaction().replace(R.id.container, new HelpFragment()).commit();

    }

}
