/*
 * Shows the about-us fragment inside the shared home layout, with no opening transition and the
 * search menu item switched off.
 */
package com.meldatix.Activities;

import android.os.Bundle;

import com.meldatix.Fragments.AboutUsFragment;
import com.meldatix.R;

public class AboutUsActivity extends HomeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        overridePendingTransition(0, 0);

        getSupportFragmentManager().beginTransaction().replace(R.id.container, new AboutUsFragment()).commit();
        setbShowSearchMenuItem(false);
        // Rebuilds the options menu so the cleared search flag takes effect.
        invalidateOptionsMenu();
    }

}
