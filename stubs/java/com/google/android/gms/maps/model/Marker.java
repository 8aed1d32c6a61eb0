/*
 * Stand-in for Google Maps' Marker (Google Play services), written from this app's calls: a marker on
 * a stand-in GoogleMap. showInfoWindow stands for the user's tap on the marker.
 */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {

    private final GoogleMap map;
    private final MarkerOptions options;

    /** Made by GoogleMap.addMarker. */
    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        this.options = options;
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public String getTitle() {
        return options.getTitle();
    }

    public String getSnippet() {
        return options.getSnippet();
    }

    /** The marker's icon (not in Google's API: the stand-in's record). */
    public BitmapDescriptor getIcon() {
        return options.getIcon();
    }

    /** Opens this marker's info window on the map. */
    public void showInfoWindow() {
        map.showInfoWindow(this);
    }
}
