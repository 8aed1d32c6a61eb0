/*
 * Shows Sort_Fragment as the whole screen with its open and close transitions turned off. The
 * inherited isSort flag stays true from creation until onDestroy clears it.
 */
package com.meldatix.Activities;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatDelegate;

import com.meldatix.Fragments.Sort_Fragment;
import com.meldatix.R;
import com.meldatix.Utils.CustomDialogManager;

public class SortActivity extends BaseActivity {

    Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        isSort = true;
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        // Zero animation ids remove the transition; onPause does the same for leaving.
        overridePendingTransition(0, 0);

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, new Sort_Fragment()).addToBackStack("").commit();
    }

    @Override
    public void onBackPressed() {
        // The fragment sits on the back stack, so this first pops it; the activity finishes 300 ms
        // later behind a progress dialog, which is dismissed as it finishes.
        super.onBackPressed();
        dialog = CustomDialogManager.showProgressDialog(SortActivity.this);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs 300 ms after the back press. The dialog is dismissed before finish, while
                // its activity is still alive.
                dialog.dismiss();
                finish();
            }
        }, 300);
    }

    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isSort = false;
    }
}
