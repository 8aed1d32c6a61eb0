/*
 * Shares one mutable Location through static state and keeps the last position in
 * SharedPreferences as strings. getLocationManager must run first, because it stores the
 * application context that getLastKnownLocation needs. Until then the device is never asked, and
 * only the saved values or 0 are used.
 */
package com.meldatix.Utils;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.content.ContextCompat;

/**
 * The position the screens share. It starts at 0, 0 (unknown); the screens fill it from
 * getSavedLocation, which takes the device's last known position (GPS first, then network) and
 * keeps it in the preferences, or gives the one kept there when the device has none.
 */
public class LocationHelper {

    private static final String KEY_LAT = "saved_latitude";
    private static final String KEY_LON = "saved_longitude";

    private static Context context;
    private static Location currentLocation = new Location(LocationManager.GPS_PROVIDER);

    public static LocationManager getLocationManager(Context ctx) {
        context = ctx.getApplicationContext();
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static Location getCurrentLocation() {
        return currentLocation;
    }

    /**
     * Replaces the shared object, while getSavedLocation changes whichever Location it is handed,
     * and changes this one only when it is passed in.
     */
    public static void setCurrentLocation(Location location) {
        currentLocation = location;
    }

    /**
     * Fills in and returns the Location passed in. For example, a fix at 51.5, -0.12 is saved as
     * "51.5" and "-0.12" and copied over; with no fix and nothing saved, the default "0" parses to
     * 0, 0.
     */
    public static Location getSavedLocation(Location location, SharedPreferences prefs) {
        Location last = getLastKnownLocation();
        if (last != null) {
            // apply writes the preferences in the background, so the call returns before they
            // reach disk.
            prefs.edit().putString(KEY_LAT, String.valueOf(last.getLatitude()))
                    .putString(KEY_LON, String.valueOf(last.getLongitude())).apply();
            location.setLatitude(last.getLatitude());
            location.setLongitude(last.getLongitude());
        } else {
            location.setLatitude(Double.parseDouble(prefs.getString(KEY_LAT, "0")));
            location.setLongitude(Double.parseDouble(prefs.getString(KEY_LON, "0")));
        }
        return location;
    }

    private static Location getLastKnownLocation() {
        if (context == null
                || (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            return null;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) {
            location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        return location;
    }
}
