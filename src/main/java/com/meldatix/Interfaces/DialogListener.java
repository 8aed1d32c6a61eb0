/*
 * Callback receiving an int named which when a dialog button is clicked.
 */
package com.meldatix.Interfaces;

public interface DialogListener {
    public void onButtonClicked(int which);
}
