/*
 * Shows the change-password fragment in the shared home layout with no opening transition, then
 * turns off the search item and rebuilds the options menu so the item is gone.
 */
package com.meldatix.Activities;

import android.os.Bundle;

import com.meldatix.Fragments.ChangePasswordFragment;
import com.meldatix.R;

public class ChangePasswordActivity extends HomeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        overridePendingTransition(0, 0);

        getSupportFragmentManager().beginTransaction().replace(R.id.container, new ChangePasswordFragment()).commit();

        setbShowSearchMenuItem(false);
        invalidateOptionsMenu();

    }

}
