/*
 * Exercises the app's older detail and listing screens, the root ShowingPlacesActivity and
 * MapDisplay, their counterparts in the Activities package, and the old category tabs, against the
 * stub server under Robolectric. Setup points the Google API base URL at the server, fixes the
 * current location at one point, clears the recorded alerts of the shadow taken from
 * PlaceDetailsTest, and grants location and call permissions. Tests drive screens through menus,
 * dialogs and list clicks, then check the places shown, intents started, database rows and alerts.
 * Local helpers build the category and place intents, read list rows, rebuild menus and count
 * reminders, and a polling waitFor idles the main looper until a condition holds.
 */
package com.meldatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.meldatix.Activities.MapDisplayActivity;
import com.meldatix.Adapters.GridviewAdapter;
import com.meldatix.Pojo.BeanPlace;
import com.meldatix.Pojo.Category;
import com.meldatix.Pojo.Select;
import com.meldatix.Utils.Constants;
import com.meldatix.Utils.DataBaseHelper;
import com.meldatix.Utils.LocationHelper;
import com.meldatix.tabfragments.AllCategoriesFragment;
import com.meldatix.tabfragments.FavoriteCategoriesFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** The other versions' screens: root places list and MapDisplay, their ports, the old category tabs. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaceDetailsTest.AlertsShadow.class)
public class VersionsTest {

    private StubServer server;
    /**
     * The fixed current position: passed to LocationHelper in setUp, put into each place intent,
     * and used to recompute the expected bearings.
     */
    private final Location here = new Location(LocationManager.GPS_PROVIDER);

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        Constants.GOOGLE_API_URL = server.getGoogleApiUrl();
        here.setLatitude(40.7128);
        here.setLongitude(-74.0060);
        LocationHelper.setCurrentLocation(here);
        // The alerts list is static on the shadow class, so it is emptied before every test.
        PlaceDetailsTest.AlertsShadow.alerts.clear();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void rootPlacesListSortsShowsTheMapAndOpensMapDisplay() {
        ShowingPlacesActivity a = Robolectric.buildActivity(ShowingPlacesActivity.class,
                categoryIntent(ShowingPlacesActivity.class, "Cafe", "cafe")).setup().get();
        ListView list = ((PullToRefreshListView) a.findViewById(R.id.list)).getRefreshableView();
        // The adapter counts one row beyond the places, so four places give 5 and places start at
        // position 1.
        waitFor(() -> list.getAdapter().getCount() == 1 + 4);
        assertEquals("Nearby \"Cafe\"s", a.getSupportActionBar().getTitle().toString());
        assertEquals("Little Wren Café", place(list, 1).getPlaceName());
        // The address row adds the opening state on a second line.
        assertEquals("200 Tanner's Row, Harrowby\nClosed",
                ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.address)).getText().toString());
        assertOwnBearings(list);

        // The ordering dialog's first choice reorders the list, bringing a different place to the
        // top.
        shadowOf(a).clickMenuItem(R.id.menu_order);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("Bramble & Bean", place(list, 1).getPlaceName());

        // Navigation item 1 switches to the map, which carries one marker per place; item 0 below
        // switches back to the list.
        a.getSupportActionBar().setSelectedNavigationItem(1);
        idle();
        MapView map = (MapView) a.findViewById(R.id.map);
        assertTrue(map.isShown());
        assertEquals(4, map.getMap().getMarkers().size());
        shadowOf(a).clickMenuItem(R.id.menu_style);
        // The style dialog's third choice sets the satellite map type.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMap().getMapType());

        a.getSupportActionBar().setSelectedNavigationItem(0);
        idle();
        // Position 1 is the first place, which is sent to MapDisplay as a parcelable extra.
        shadowOf(list).performItemClick(1);
        Intent details = shadowOf(a).getNextStartedActivity();
        assertEquals(MapDisplay.class.getName(), details.getComponent().getClassName());
        assertEquals("Little Wren Café", ((BeanPlace) details.getParcelableExtra("place")).getPlaceName());
    }

    @Test
    public void rootPlacesListClosesAfterTheNoPlacesMessage() {
        ShowingPlacesActivity a = Robolectric.buildActivity(ShowingPlacesActivity.class,
                categoryIntent(ShowingPlacesActivity.class, "Zoo", "zoo")).setup().get();
        // The stub finds no zoo nearby, so a message dialog appears; pressing its positive button
        // finishes the screen.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sorry No Near by Places available", shadowOf(d).getMessage().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void rootPlacesListSaysWhenThePlacesCannotBeLoaded() {
        // Under this prefix the stub answers with a failure, so the list's empty view shows the
        // try-again message.
        Constants.GOOGLE_API_URL = server.getGoogleApiUrl() + "down/";
        ShowingPlacesActivity a = Robolectric.buildActivity(ShowingPlacesActivity.class,
                categoryIntent(ShowingPlacesActivity.class, "Cafe", "cafe")).setup().get();
        TextView footer = (TextView) ((PullToRefreshListView) a.findViewById(R.id.list)).getRefreshableView().getEmptyView();
        waitFor(() -> a.getString(R.string.str_something_went_wrong_try_again).equals(footer.getText().toString()));
    }

    @Test
    public void mapDisplayShowsTheRouteContactsThePlaceAndKeepsAReminder() {
        MapDisplay a = Robolectric.buildActivity(MapDisplay.class, placeIntent(MapDisplay.class)).setup().get();
        View contact = a.findViewById(R.id.btnphone);
        // The contact button becomes visible only once the place details have arrived, so it marks
        // the end of loading.
        waitFor(() -> contact.getVisibility() == View.VISIBLE);
        // The address shown adds a postal code to the one passed in the place.
        assertEquals("118 Linden Avenue, Harrowby 40110", text(a, R.id.address));
        assertEquals("1 min", text(a, R.id.txttime));
        Fragment plotter = a.getSupportFragmentManager().findFragmentById(R.id.fragmentsFrameLayout);
        assertNotNull(plotter);
        MapView route = (MapView) plotter.getView().findViewById(R.id.map);
        // The route fragment draws a single polyline once its answer arrives.
        waitFor(() -> route.getMap().getPolylines().size() == 1);

        contact.performClick();
        // The contact dialog's first item starts a call to the place's phone; its second item
        // opens the place's website.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent call = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+1 555-013-2126", call.getData().toString());
        contact.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("https://www.harrowbysavingsatm.example.com/",
                shadowOf(a).getNextStartedActivity().getData().toString());

        // Confirming a reminder stores one row for this place and registers one alert, and the
        // menu then offers forget instead of add.
        shadowOf(a).clickMenuItem(R.id.menu_reminder);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, reminders(a));
        assertEquals(1, PlaceDetailsTest.AlertsShadow.alerts.size());
        assertNotNull(menu(a).findItem(R.id.menu_reminder_forget));
        assertNull(menu(a).findItem(R.id.menu_reminder));

        // Forgetting removes both the row and the alert and brings the add item back.
        shadowOf(a).clickMenuItem(R.id.menu_reminder_forget);
        assertEquals(0, reminders(a));
        assertTrue(PlaceDetailsTest.AlertsShadow.alerts.isEmpty());
        assertNotNull(menu(a).findItem(R.id.menu_reminder));
    }

    @Test
    public void theOldDetailScreensWithNoRouteStillShowTheAddressDistanceAndContact() {
        // Both screens are given 0,0 as the current position and an atm category image; the
        // address, distance and contact must still appear.
        for (Class<? extends AppCompatActivity> screen : Arrays.asList(MapDisplay.class, MapDisplayActivity.class)) {
            // No position yet: no road leads from 0,0.
            AppCompatActivity a = Robolectric.buildActivity(screen, placeIntent(screen).putExtra("curlat", 0.0)
                    .putExtra("curlon", 0.0).putExtra("catImage", "atm")).setup().get();
            waitFor(() -> a.findViewById(R.id.btnphone).getVisibility() == View.VISIBLE);
            assertEquals("118 Linden Avenue, Harrowby 40110", text(a, R.id.address));
            assertTrue(a.findViewById(R.id.txtdistance).isShown());
        }
    }

    @Test
    public void theOldDetailScreensLeftBeforeTheirAnswersStopGpsAndDismissTheirDialogs() {
        // AsyncTasks are queued but not run, so each screen is torn down before any answer comes.
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        for (Class<? extends AppCompatActivity> screen : Arrays.asList(MapDisplay.class, MapDisplayActivity.class)) {
            Robolectric.buildActivity(screen, placeIntent(screen)).setup().pause().stop().destroy();
            // After destroy no location listener stays registered and no dialog is still showing.
            assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                assertFalse(d.isShowing());
            }
        }
    }

    @Test
    public void theOldDetailScreensWithNoAnswerFromGoogleStillOpen() {
        // Port 1 on the loopback address is expected to refuse connections, so every request fails
        // quickly; each screen must close its dialogs and still show the place's name.
        Constants.GOOGLE_API_URL = "http://127.0.0.1:1/maps/api/"; // offline: nothing answers
        for (Class<? extends AppCompatActivity> screen : Arrays.asList(MapDisplay.class, MapDisplayActivity.class)) {
            AppCompatActivity a = Robolectric.buildActivity(screen, placeIntent(screen)).setup().get();
            waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
            assertEquals("Harrowby Savings ATM", text(a, R.id.ttl));
        }
    }

    @Test
    public void theOldDetailScreensWithoutLocationPermissionAskNoUpdatesOrAlertButKeepTheReminder() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        List<Class<? extends AppCompatActivity>> screens = Arrays.asList(MapDisplay.class, MapDisplayActivity.class);
        // Both screens share the database and the same place name and address, so the reminder
        // count grows by one per screen: 1, then 2.
        for (int i = 0; i < 2; i++) {
            AppCompatActivity a = Robolectric.buildActivity(screens.get(i), placeIntent(screens.get(i))).setup().get();
            assertEquals("Harrowby Savings ATM", text(a, R.id.ttl));
            shadowOf(a).clickMenuItem(R.id.menu_reminder);
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            int added = i + 1;
            waitFor(() -> reminders(a) == added);
            // Without location permission no alert is registered and no location updates are
            // requested, yet the reminder row is still stored.
            assertTrue(PlaceDetailsTest.AlertsShadow.alerts.isEmpty());
            assertTrue(shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty());
        }
    }

    @Test
    public void thePortsShowTheCategoryAndThePlaceTheyAreStartedWith() {
        com.meldatix.Activities.ShowingPlacesActivity places = Robolectric.buildActivity(
                com.meldatix.Activities.ShowingPlacesActivity.class,
                categoryIntent(com.meldatix.Activities.ShowingPlacesActivity.class, "ATM", "atm")).setup().get();
        ListView list = ((PullToRefreshListView) places.findViewById(R.id.list)).getRefreshableView();
        // Five ATMs plus the extra row, with the first place at position 1.
        waitFor(() -> list.getAdapter().getCount() == 1 + 5);
        assertEquals("Harrowby Savings ATM", place(list, 1).getPlaceName());
        assertOwnBearings(list);

        MapDisplayActivity details = Robolectric.buildActivity(MapDisplayActivity.class,
                placeIntent(MapDisplayActivity.class).putExtra("catImage", "atm")).setup().get();
        assertEquals("Harrowby Savings ATM", text(details, R.id.ttl));
        waitFor(() -> details.findViewById(R.id.btnphone).getVisibility() == View.VISIBLE);
        assertEquals("118 Linden Avenue, Harrowby 40110", text(details, R.id.address));
        assertEquals("1 min", text(details, R.id.txttime));

        shadowOf(details).clickMenuItem(R.id.menu_reminder);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> PlaceDetailsTest.AlertsShadow.alerts.size() == 1);
        // A second instance of the same screen must find the stored reminder by the place's name
        // and offer the forget item.
        MapDisplayActivity again = Robolectric.buildActivity(MapDisplayActivity.class,
                placeIntent(MapDisplayActivity.class).putExtra("catImage", "atm")).setup().get();
        RoboMenu menu = new RoboMenu(again); // found by the place's name, the forget item shows
        // onPrepareOptionsMenu is called again on each poll because the lookup may finish after
        // setup.
        waitFor(() -> again.onPrepareOptionsMenu(menu) && menu.findItem(R.id.menu_reminder_forget) != null);
        // Forgetting from the first instance clears the alert the second one found.
        shadowOf(details).clickMenuItem(R.id.menu_reminder_forget);
        waitFor(() -> PlaceDetailsTest.AlertsShadow.alerts.isEmpty());
    }

    @Test
    public void theOldTabsListCategoriesAndFavouritesAndOpenTheRootList() {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        AllCategoriesFragment all = new AllCategoriesFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, all).commitNow();
        // The tab loads its categories when told it is shown; idling lets that finish.
        all.onFragmentShown(true);
        idle();
        ListAdapter rows = all.getListAdapter();
        // Thirteen categories, with ATM first and Cafe at row 4.
        assertEquals(13, rows.getCount());
        assertEquals("ATM", ((Category) rows.getItem(0)).getCategoryName());
        View cafe = row(all, 4);
        assertEquals("Cafe", ((TextView) cafe.findViewById(R.id.tvCategoryName)).getText().toString());
        // The row's add button makes Cafe a favourite, which the favourites tab lists next.
        cafe.findViewById(R.id.ivCategoryAdd).performClick();

        FavoriteCategoriesFragment favourites = new FavoriteCategoriesFragment(host);
        host.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, favourites).commitNow();
        idle();
        assertEquals(1, favourites.getListAdapter().getCount());
        View favourite = row(favourites, 0);
        assertEquals("Cafe", ((TextView) favourite.findViewById(R.id.tvCategoryName)).getText().toString());

        // With GPS off the row only asks to turn it on; the category is counted either way.
        LocationManager lm = (LocationManager) host.getSystemService(Context.LOCATION_SERVICE);
        // The first click is counted but starts nothing and shows an alert instead; the second,
        // with GPS on, opens the root list with the category's name and keyword.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        favourite.performClick();
        assertNull(shadowOf(host).getNextStartedActivity());
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        favourite.performClick();
        Intent open = shadowOf(host).getNextStartedActivity();
        assertEquals(ShowingPlacesActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Cafe", open.getStringExtra("categorytosend"));
        assertEquals("cafe", open.getStringExtra("categoryKeyword"));
        DataBaseHelper db = new DataBaseHelper(host);
        Cursor count = db.getcount("Cafe");
        // Two clicks gave Cafe a count of 2, read from the first column of the cursor without any
        // move.
        assertEquals(2, count.getInt(0));
        count.close();
        db.close();
    }

    @Test
    public void theOldFavouritesComeBackWithTheirScreen() {
        ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class).setup();
        DataBaseHelper db = new DataBaseHelper(host.get());
        // Marks Cafe as a favourite in the database before the tab exists.
        db.updateDefault("Cafe", 1);
        db.close();
        host.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new FavoriteCategoriesFragment(host.get())).commitNow();
        // Recreating rebuilds the activity and its fragments, and the restored favourites tab must
        // list Cafe again.
        host.recreate();
        idle();
        ListFragment favourites = (ListFragment) host.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertEquals(1, favourites.getListAdapter().getCount());
    }

    @Test
    public void theOldGridMarksTheRowsChosen() {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The adapter writes each row's choice into these Select objects, so the test reads the
        // state straight from the list.
        ArrayList<Select> chosen = new ArrayList<>(Arrays.asList(new Select(false), new Select(false)));
        GridviewAdapter adapter = new GridviewAdapter(host, new ArrayList<>(Arrays.asList("Bank", "Bar")), new ArrayList<Integer>(), chosen);
        GridView grid = new GridView(host);
        // A click on the row's item marks Bank as chosen and shows its tick.
        View row = adapter.getView(0, null, grid);
        row.findViewById(R.id.llItem).performClick();
        assertTrue(chosen.get(0).getSelect());
        assertEquals(View.VISIBLE, row.findViewById(R.id.ivSelect).getVisibility());
        // The row, reused for Bar, shows Bar's state: not chosen.
        row = adapter.getView(1, row, grid);
        // The reused row must show Bar's own state, not Bank's tick.
        assertEquals(View.INVISIBLE, row.findViewById(R.id.ivSelect).getVisibility());
    }

    private static Intent categoryIntent(Class<?> screen, String name, String keyword) {
        // The keyword is sent both as the category image and as the keyword, and the search type
        // is left empty.
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("categorytosend", name)
                .putExtra("categoryimage", keyword).putExtra("categoryKeyword", keyword)
                .putExtra("SearchType", "");
    }

    /**
     * Builds a fixed ATM place with a distance of 0.6, plus the current position from here and
     * distance mode on; callers add or override extras.
     */
    private Intent placeIntent(Class<?> screen) {
        BeanPlace p = new BeanPlace();
        p.setPlaceName("Harrowby Savings ATM");
        p.setPlaceAddress("118 Linden Avenue, Harrowby");
        p.setReference("HRB-REF-013");
        p.setLatitude(40.716952);
        p.setLongitude(-74.001526);
        p.setDist(0.6);
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("place", p)
                .putExtra("curlat", here.getLatitude()).putExtra("curlon", here.getLongitude())
                .putExtra("distancemode", true);
    }

    /** Each arrow points at its own place (the bearings do not add up row after row). */
    private void assertOwnBearings(ListView list) {
        // Starts at position 1 to skip the extra row; each expected angle comes from here alone,
        // not from the previous place.
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            BeanPlace p = place(list, i);
            Location there = new Location("");
            there.setLatitude(p.getLatitude());
            there.setLongitude(p.getLongitude());
            // bearingTo ranges from -180 to 180, so adding 360 and taking the remainder maps it
            // into 0 to 360: -45 gives 315, and the int cast drops the fraction.
            assertEquals((int) ((here.bearingTo(there) + 360) % 360), p.getAngle());
        }
    }

    private static BeanPlace place(ListView list, int position) {
        return (BeanPlace) list.getAdapter().getItem(position);
    }

    private static View row(ListFragment f, int position) {
        // Idling first lets the list lay out its rows; getChildAt counts the rows on screen, not
        // adapter positions.
        idle();
        return f.getListView().getChildAt(position);
    }

    private static String text(AppCompatActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static RoboMenu menu(AppCompatActivity a) {
        // A fresh menu is created and then prepared each time, so the reminder items reflect the
        // screen's state now.
        RoboMenu m = new RoboMenu(a);
        a.onCreateOptionsMenu(m);
        a.onPrepareOptionsMenu(m);
        return m;
    }

    private static int reminders(Context c) {
        DataBaseHelper db = new DataBaseHelper(c);
        // Counts the stored reminders for the fixed place's name and address; closing both the
        // cursor and the helper keeps later opens from finding them still in use.
        Cursor cursor = db.getReminddetail("Harrowby Savings ATM", "118 Linden Avenue, Harrowby");
        int n = cursor.getCount();
        cursor.close();
        db.close();
        return n;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier done) {
        // The condition is checked before each round; up to 200 rounds of idling and a 50 ms sleep
        // give roughly ten seconds.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // One last idle and check, so a timeout fails as an assertion instead of returning
        // quietly.
        idle();
        assertTrue(done.getAsBoolean());
    }
}
