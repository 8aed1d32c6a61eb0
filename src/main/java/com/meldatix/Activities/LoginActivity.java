/*
 * Puts either the sign-up or the log-in fragment into R.id.container, choosing by the page number
 * DataManager holds when the activity is first created.
 */
package com.meldatix.Activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.meldatix.Fragments.LoginFragment;
import com.meldatix.Fragments.SignUpFragment;
import com.meldatix.R;
import com.meldatix.Utils.DataManager;

/**
 * Log in (page 0) or sign up (page 1); opens on the page chosen before it was started.
 */
public class LoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Only on a fresh start, because after recreation the fragment manager restores the
        // fragment already shown.
        if (savedInstanceState == null) {
            selectFragment(DataManager.getInstance().getSignUpselected());
        }
    }

    public void selectFragment(int position) {
        // Any value other than 1, including the default 0, gives the log-in page.
        Fragment fragment = position == 1 ? new SignUpFragment() : new LoginFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }
}
