/*
 * Shows the edit-profile fragment in the shared home layout with no opening transition, and turns
 * the search item off before rebuilding the options menu.
 */
package com.meldatix.Activities;

import android.os.Bundle;

import com.meldatix.Fragments.EditProfileFragment;
import com.meldatix.R;

public class EditProfileActivity extends HomeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        overridePendingTransition(0, 0);

        getSupportFragmentManager().beginTransaction().replace(R.id.container, new EditProfileFragment()).commit();
        setbShowSearchMenuItem(false);
        invalidateOptionsMenu();

    }

}
