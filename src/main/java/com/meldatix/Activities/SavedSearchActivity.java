/*
 * Gives the BookmarkActivity base the saved-search list fragment and a fixed title that is not a
 * string resource.
 */
package com.meldatix.Activities;

import android.support.v4.app.Fragment;

import com.meldatix.Fragments.SavedSearchFragment;

/**
 * Hosts SavedSearchFragment.
 */
public class SavedSearchActivity extends BookmarkActivity {

    @Override
    protected Fragment createFragment() {
        return new SavedSearchFragment();
    }

    @Override
    protected String getListTitle() {
        return "Saved Search";
    }
}
