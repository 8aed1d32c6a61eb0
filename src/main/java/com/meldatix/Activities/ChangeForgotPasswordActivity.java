package com.meldatix.Activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.meldatix.Fragments.ChangeFogotPasswordFragment;

/**
 * Resets a forgotten password with the mailed code; the "email" extra is handed to the fragment.
 */
public class ChangeForgotPasswordActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            ChangeFogotPasswordFragment fragment = new ChangeFogotPasswordFragment();
            Bundle args = new Bundle();
            args.putString("email", getIntent().getStringExtra("email"));
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        }
    }
}
