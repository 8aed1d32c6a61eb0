/*
 * Stand-in for Google Maps' BitmapDescriptor (Google Play services): the image resource of a marker.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    /** The resource id (not in Google's API: the stand-in's record). */
    public int getResourceId() {
        return resourceId;
    }
}
