/*
 * Checks two utility classes against Robolectric's emulated device: the bundled category database,
 * built once and counted per category, and the saved location, taken from the device's last
 * network fix or the one kept in preferences when there is none.
 */
package com.meldatix.Utils;

import android.Manifest;
import android.app.Application;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void theDatabaseIsBuiltOnceAndCursorsStartOnTheFirstRow() throws Exception {
        DataBaseHelper db = new DataBaseHelper(RuntimeEnvironment.getApplication());
        // No database exists yet; createDataBase builds it, after which the check passes.
        assertFalse(db.checkDataBase());
        db.createDataBase();
        assertTrue(db.checkDataBase());
        db.openDataBase();
        // With no counts stored the cursor holds no rows and is already past the end.
        Cursor empty = db.getCatname();
        assertTrue(empty.isAfterLast());
        empty.close();

        // Counts 1 for Bank and 5 for Cafe give two rows, and the cursor, read without any move,
        // sits on Cafe, the higher count.
        db.updatecount(1, "Bank");
        db.updatecount(5, "Cafe");
        Cursor most = db.getCatname();
        assertEquals(2, most.getCount());
        assertEquals("Cafe", most.getString(most.getColumnIndex("CATEGORIES")));
        most.close();
        db.close();
    }

    @Test
    public void theSavedLocationIsTheDevicesLastFixOrTheOneKept() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = LocationHelper.getLocationManager(app);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(48.85);
        fix.setLongitude(2.35);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        // With a network fix known, that fix is what comes back.
        Location saved = LocationHelper.getSavedLocation(new Location(LocationManager.GPS_PROVIDER), prefs);
        assertEquals(48.85, saved.getLatitude(), 0);

        // With no fix known any more, the location kept from the previous call comes back: 2.35 is
        // that fix's longitude.
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
        Location kept = LocationHelper.getSavedLocation(new Location(LocationManager.GPS_PROVIDER), prefs);
        assertEquals(2.35, kept.getLongitude(), 0);
    }
}
