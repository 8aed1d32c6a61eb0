/*
 * Callback receiving the chosen View and its int position on selection.
 */
package com.meldatix.Interfaces;

import android.view.View;

public interface SelectListener {
    public void onSelect(View v,int position);
}
