/*
 * Gives the BookmarkActivity base the reminder list fragment and its title from a string resource.
 */
package com.meldatix.Activities;

import android.support.v4.app.Fragment;

import com.meldatix.Fragments.RemindMeFragment;
import com.meldatix.R;

/**
 * Hosts RemindMeFragment.
 */
public class RemindMeActivity extends BookmarkActivity {

    @Override
    protected Fragment createFragment() {
        return new RemindMeFragment();
    }

    @Override
    protected String getListTitle() {
        return getString(R.string.remindmeplaces);
    }
}
