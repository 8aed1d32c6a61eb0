/*
 * Single no-argument callback that implementers receive for a share-icon click.
 */
package com.meldatix.Interfaces;

public interface CustomSearchIconClickListener {
    void onShareIconClick();
}
