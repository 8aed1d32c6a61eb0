/*
 * Hosts a PlacesDetailsFragment, hides the search menu item, changes the navigation icon, and on
 * back shows a short progress dialog before finishing. Pending transitions are turned off on
 * create and on pause.
 */
package com.meldatix.Activities;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;

import com.meldatix.Fragments.PlacesDetailsFragment;
import com.meldatix.R;
import com.meldatix.Utils.CustomDialogManager;

public class PlacesDetailsActivity extends BaseActivity {

	Dialog dialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
	
		android.support.v4.app.FragmentManager sfm = getSupportFragmentManager();
		
		// The fragment is added to the back stack under an empty name, which the delayed back
		// handler pops.
		sfm.beginTransaction().replace(R.id.container, new PlacesDetailsFragment()).addToBackStack("").commit();
		
		overridePendingTransition(0,0);
		setbShowSearchMenuItem(false); 
		invalidateOptionsMenu();
		changeNavIcon(); 
		  
}	
	@Override
	public void onBackPressed() {
	    super.onBackPressed();
	    // After the default back handling, a progress dialog is shown and the activity finishes,
	    // dismissing it, 500 ms later.
	    dialog = CustomDialogManager.showProgressDialog(PlacesDetailsActivity.this);
	    
	    new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				getSupportFragmentManager().popBackStack();
				dialog.dismiss();
				finish();
					
			}
		}, 500);
	}

	@Override
	protected void onPause() {
		super.onPause();
		overridePendingTransition(0,0);
	}
	
}
