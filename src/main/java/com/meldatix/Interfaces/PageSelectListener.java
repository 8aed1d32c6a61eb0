package com.meldatix.Interfaces;

import android.support.v4.app.Fragment;

public abstract interface PageSelectListener {
    void onPageSelected(int selectedPage , Fragment fragment);
}
