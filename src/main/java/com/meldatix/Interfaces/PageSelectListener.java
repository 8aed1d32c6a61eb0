/*
 * Callback receiving a selected page index and its support-library Fragment.
 */
package com.meldatix.Interfaces;

import android.support.v4.app.Fragment;

public interface PageSelectListener {
    void onPageSelected(int selectedPage , Fragment fragment);
}
