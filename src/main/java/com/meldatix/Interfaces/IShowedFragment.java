/*
 * Callback handing a fragment one boolean flag about whether it is shown.
 */
package com.meldatix.Interfaces;

public interface IShowedFragment {
    public void onFragmentShown(boolean shown);
}
