package com.meldatix.Activities;

import android.os.Bundle;

import com.meldatix.R;

/**
 * The home screen: the categories in activity_home's container. Subclasses (About Us, Edit
 * Profile, Change Password, the map display) set their own content after super.onCreate, so only
 * HomeActivity itself installs activity_home here.
 */
public class HomeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getClass() == HomeActivity.class) {
            setContentView(R.layout.activity_home);
            setbShowSearchMenuItem(true);
        }
    }
}
