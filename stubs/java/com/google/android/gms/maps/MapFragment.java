/*
 * Stand-in for Google Maps' MapFragment (Google Play services), written from this app's calls: a
 * framework fragment whose view is a stand-in MapView.
 */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new MapView(inflater.getContext());
    }

    /** The map, or null before the fragment's view exists. */
    public GoogleMap getMap() {
        return getView() == null ? null : ((MapView) getView()).getMap();
    }
}
