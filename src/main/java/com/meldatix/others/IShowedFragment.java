/*
 * Hook a fragment implements to load or refresh its list when shown.
 */
package com.meldatix.others;

public interface IShowedFragment {
    void onFragmentShown(boolean shown);
}
