/*
 * Stand-in for Google Maps' CameraUpdate (Google Play services), written from this app's calls: a
 * move to a point, a zoom level, or bounds fitted into a size in pixels less a padding.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    private final LatLng target;
    private final Float zoom;
    private final LatLngBounds bounds;
    private final int width, height, padding;

    CameraUpdate(LatLng target, Float zoom, LatLngBounds bounds, int width, int height, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.width = width;
        this.height = height;
        this.padding = padding;
    }

    /** The camera after this update, from the camera before it on a map of the given size. */
    CameraPosition apply(CameraPosition from, int mapWidth, int mapHeight) {
        if (bounds == null) {
            return new CameraPosition(target != null ? target : from.target, zoom != null ? zoom : from.zoom);
        }
        // The largest zoom at which the bounds fit, with a world 256 pixels wide at zoom 0 and a
        // degree of latitude 1/cos(latitude) times as tall as one of longitude.
        int w = Math.max(1, (width > 0 ? width : mapWidth) - 2 * padding);
        int h = Math.max(1, (height > 0 ? height : mapHeight) - 2 * padding);
        double lngSpan = Math.max(1e-9, bounds.northeast.longitude - bounds.southwest.longitude);
        double latSpan = Math.max(1e-9, bounds.northeast.latitude - bounds.southwest.latitude);
        double cos = Math.cos(Math.toRadians(bounds.getCenter().latitude));
        double fit = Math.min(Math.log(w * 360 / (256 * lngSpan)), Math.log(h * 360 * cos / (256 * latSpan))) / Math.log(2);
        return new CameraPosition(bounds.getCenter(), (float) Math.max(2, Math.min(21, fit)));
    }
}
