/*
 * Stand-in for Google Maps' MapView (a renderer inside Google Play services, whose served versions
 * no longer have getMap), written from this app's calls. A plain view in the map type's colour;
 * getMap returns its one GoogleMap, which keeps markers, polylines, map type, camera and listeners,
 * and shows the markers' labels and an open info window as children of this view.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    private GoogleMap map;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getMap();
    }

    /** The host's lifecycle calls: the stand-in has nothing to create, resume, pause or free. */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public GoogleMap getMap() {
        if (map == null) {
            map = new GoogleMap(this);
        }
        return map;
    }
}
