/*
 * Robolectric tests cover ShowingPlacesFragment hosted on HomeActivity and fed by a stub server:
 * list order, distance, arrows, paging, pull-to-refresh, text and saved searches, sorting, the
 * map, the AR hand-off, saving a search, and the no-places and failure cases. setUp points both
 * the Google and web base URLs at the stub, fixes one location in both LocationManager and
 * LocationHelper, resets the DataManager sort and saved-search fields, and builds HomeActivity.
 * open() adds the fragment to the back stack with the arguments a category tap or a search passes.
 * The list helpers read the inner ListView of the PullToRefreshListView, whose adapter position 0
 * is not a place, so place i is at position i + 1. waitFor pumps the main looper in 20 ms steps
 * between 50 ms sleeps.
 */
package com.meldatix.Fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.meldatix.Activities.HomeActivity;
import com.meldatix.Activities.PlacesDetailsActivity;
import com.meldatix.Activities.SavedSearchActivity;
import com.meldatix.Activities.SortActivity;
import com.meldatix.Pojo.BeanPlace;
import com.meldatix.R;
import com.meldatix.Utils.AppSession;
import com.meldatix.Utils.Constants;
import com.meldatix.Utils.DataBaseHelper;
import com.meldatix.Utils.DataManager;
import com.meldatix.Utils.LocationHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import jwetherell.augmented_reality.augmented_reality.activity.Demo;
import stubserver.StubServer;

/** The nearby places screen, on HomeActivity, against the stub server from the town centre. */
@RunWith(RobolectricTestRunner.class)
public class ShowingPlacesFragmentTest {

    /**
     * Kept final and shared, so the bearings computed in the test use the exact fix that setUp
     * gave the app.
     */
    private final Location here = new Location(LocationManager.GPS_PROVIDER);
    private StubServer server;
    private ActivityController<HomeActivity> home;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        Constants.GOOGLE_API_URL = server.getGoogleApiUrl();
        // The web base URL is redirected too, because saved searches and other web calls must also
        // reach the stub.
        Constants.WEB_BASE_URL = server.getWebBaseUrl();
        AppSession.sharedPreferences = null;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        here.setLatitude(40.7128);
        here.setLongitude(-74.006);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // The same fix also goes into LocationHelper, so code that reads either source sees one
        // position.
        LocationHelper.setCurrentLocation(here);
        // DataManager is a singleton that outlives each test and is not rebuilt here, so every
        // sort and saved-search field the tests rely on is reset explicitly.
        DataManager dm = DataManager.getInstance();
        dm.setSortItem(0);
        dm.setSortItemSelected(0);
        dm.setSavedSearch(0);
        dm.setTitleToCategory(1);
        // The activity is built last, so it starts with the redirected URLs, the location and the
        // reset fields already in place.
        home = Robolectric.buildActivity(HomeActivity.class).setup();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Opens establishment with the default sort and expects the nearest place first. After that,
     * distances may tie but never fall. The list pages from 20 to 40 to 42 rows as the end is
     * reached, then a pull from the top reloads just the first 20.
     */
    @Test
    public void aCategoryListsItsNearestPlacesPagesOnAndRefreshes() {
        open("establishment", "");
        waitFor(() -> rows() == 20);
        List<BeanPlace> places = places();
        assertEquals("Little Wren Café", places.get(0).getPlaceName());
        for (int i = 1; i < places.size(); i++) {
            assertTrue(places.get(i - 1).getDist() <= places.get(i).getDist());
        }
        // Adapter position 1 holds places.get(0), so this reads the first place's distance and
        // address lines.
        assertEquals("0.15 Km", text(list().getAdapter().getView(1, null, list()), R.id.dist));
        assertEquals("200 Tanner's Row, Harrowby\nClosed", text(list().getAdapter().getView(1, null, list()), R.id.address));
        // Each row's arrow points its own way from here.
        for (int i = 0; i < 3; i++) {
            View row = list().getAdapter().getView(i + 1, null, list());
            assertEquals(places.get(i).getPlaceName(), text(row, R.id.title));
            // bearingTo gives degrees in -180 to 180, and the row's rotation is compared within 1
            // degree after mapping into 0 to 360. For example, -90 becomes (-90 + 360) % 360 =
            // 270.
            assertEquals((bearing(places.get(i)) + 360) % 360, row.findViewById(R.id.arrow).getRotation(), 1);
        }

        scrollToEnd();
        waitFor(() -> rows() == 40);
        scrollToEnd();
        // The second page is full at 40 rows, and the third adds only 2.
        waitFor(() -> rows() == 42);

        // The pull gesture only refreshes from the top, so the list is first scrolled back to row
        // 0.
        list().setSelection(0);
        idle();
        pull();
        waitFor(() -> rows() == 20);
    }

    @Test
    public void aSearchedTextListsThePlacesThatMatchIt() {
        search("kestrel");
        waitFor(() -> rows() == 7);
        for (BeanPlace p : places()) {
            // Name and address are joined and lower-cased, so a match in either field and in any
            // case passes.
            assertTrue(p.getPlaceName(), (p.getPlaceName() + p.getPlaceAddress()).toLowerCase().contains("kestrel"));
        }
        // The whole phrase is sent, '&' and all.
        home.get().getSupportFragmentManager().popBackStack();
        search("Bramble & Bean");
        waitFor(() -> rows() == 1);
        assertEquals("Bramble & Bean", places().get(0).getPlaceName());
    }

    @Test
    public void aSavedSearchsWordsFilterItsCategoryWhateverTheirCase() {
        // SavedSearchFragment passes "Millbrook bank" as the type bank and the words as typed.
        open("bank", "", "Millbrook");
        waitFor(() -> rows() == 1);
        assertEquals("Millbrook Bank", places().get(0).getPlaceName());
    }

    @Test
    public void sortActivityReordersTheList() {
        open("food", "");
        waitFor(() -> rows() == 9);
        for (int box : new int[]{R.id.cbAZ, R.id.cbZA, R.id.cbNPF, R.id.cbNPL}) {
            clickMenuItem(R.id.action_filter);
            Intent intent = shadowOf(home.get()).getNextStartedActivity();
            assertEquals(SortActivity.class.getName(), intent.getComponent().getClassName());
            SortActivity sort = Robolectric.buildActivity(SortActivity.class, intent).setup().get();
            sort.findViewById(box).performClick();
            sort.onBackPressed();
            // Closing SortActivity takes some time, so the clock is advanced 300 ms before
            // checking that it is finishing.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            assertTrue(sort.isFinishing());
            // Pausing and resuming HomeActivity stands in for returning from SortActivity, so the
            // fragment applies the chosen order.
            home.pause().resume();
            idle();
            List<BeanPlace> places = places();
            for (int i = 1; i < places.size(); i++) {
                BeanPlace a = places.get(i - 1), b = places.get(i);
                int byName = a.getPlaceName().compareToIgnoreCase(b.getPlaceName());
                int byDist = Double.compare(a.getDist(), b.getDist());
                // cbAZ needs names in ascending order, ignoring case, and cbZA descending. cbNPF
                // needs distances ascending, and the remaining box, cbNPL, descending.
                assertTrue(box == R.id.cbAZ ? byName <= 0 : box == R.id.cbZA ? byName >= 0 : box == R.id.cbNPF ? byDist <= 0 : byDist >= 0);
            }
        }
        // This checks the order left by the last box, cbNPL.
        assertEquals("Mama Orsola's Trattoria", places().get(0).getPlaceName());
    }

    @Test
    public void theMapShowsAMarkerPerPlaceItsTypeAndOpensDetails() {
        // With "KMS" false, distances are shown in miles, as the "%.2f Miles" checks below expect.
        PreferenceManager.getDefaultSharedPreferences(home.get()).edit().putBoolean("KMS", false).commit();
        open("restaurant", "");
        waitFor(() -> rows() == 5);
        selectTab(1);
        MapView mapView = home.get().findViewById(R.id.map);
        GoogleMap map = mapView.getMap();
        assertEquals(5, map.getMarkers().size());

        int[][] choices = {{R.id.tvSatellite, GoogleMap.MAP_TYPE_SATELLITE}, {R.id.tvHybrid, GoogleMap.MAP_TYPE_HYBRID},
                {R.id.tvNormal, GoogleMap.MAP_TYPE_NORMAL}};
        // Each pass opens the panel from the menu, picks a map type, and expects the type set and
        // the panel hidden again.
        for (int[] choice : choices) {
            clickMenuItem(R.id.action_map);
            View panel = home.get().findViewById(R.id.llMap);
            assertEquals(View.VISIBLE, panel.getVisibility());
            home.get().findViewById(choice[0]).performClick();
            assertEquals(choice[1], map.getMapType());
            assertEquals(View.GONE, panel.getVisibility());
        }

        // Marker 1 is expected to belong to places().get(1), whose name and distance fill the info
        // window.
        map.getMarkers().get(1).showInfoWindow();
        BeanPlace place = places().get(1);
        TextView name = mapView.findViewById(R.id.tvName);
        assertEquals(place.getPlaceName(), name.getText().toString());
        // String.format uses the default locale; for example, a distance of 1.234 gives "1.23
        // Miles".
        assertEquals(String.format("%.2f Miles", place.getDist()), text(mapView, R.id.tvDistance));
        ((View) name.getParent()).performClick();
        Intent details = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(PlacesDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(place.getPlaceName(), ((BeanPlace) details.getParcelableExtra("place")).getPlaceName());
        assertEquals(40.7128, details.getDoubleExtra("curlat", 0), 1e-9);
        assertFalse(details.getBooleanExtra("distancemode", true));
        assertEquals("restaurant", details.getStringExtra("catImage"));
        assertEquals(R.mipmap.restaurant, details.getIntExtra("img", 0));
        assertEquals(String.format("%.2f Miles", place.getDist()), details.getStringExtra("dist"));
    }

    @Test
    public void theArIconOpensDemoWithThePlaces() {
        open("cafe", "");
        waitFor(() -> rows() == 4);
        // The test switches to the map tab and back to the list before using the AR item.
        selectTab(1);
        selectTab(0);
        clickMenuItem(R.id.action_ar);
        Intent intent = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(Demo.class.getName(), intent.getComponent().getClassName());
        Demo demo = Robolectric.buildActivity(Demo.class, intent).setup().get();
        // Demo's content view is expected to have a ListView as its first child, listing each
        // place name as a String item.
        ListAdapter shown = ((ListView) ((ViewGroup) demo.findViewById(android.R.id.content)).getChildAt(0)).getAdapter();
        assertEquals(4, shown.getCount());
        assertEquals(places().get(0).getPlaceName(), shown.getItem(0));
    }

    /**
     * Saving "kestrel" stores it once. Saving "Kestrel" is refused as a query already added, so
     * the duplicate check ignores case. As a guest, saving "bank" shows the guest message. The
     * table holds only "kestrel;" throughout.
     */
    @Test
    public void saveThisSearchStoresItOnceAndRefusesAGuest() {
        search("kestrel");
        waitFor(() -> rows() == 7);
        clickSave();
        assertEquals(home.get().getString(R.string.You_have_added_this_query_into_saved_search), dialogMessage());
        assertEquals("kestrel;", savedSearches());

        search("Kestrel");
        waitFor(() -> rows() == 7);
        clickSave();
        assertEquals(home.get().getString(R.string.You_have_already_added_this_query_into_saved_search), dialogMessage());
        assertEquals("kestrel;", savedSearches());

        AppSession.getInstance(home.get()).setisGuest(true);
        search("bank");
        waitFor(() -> rows() > 0);
        clickSave();
        assertEquals(home.get().getString(R.string.guest_user_msg), dialogMessage());
        assertEquals("kestrel;", savedSearches());
    }

    @Test
    public void aCategorysSavedSearchRerunsItFromSavedSearch() {
        GridView all = null;
        // The All page sits among the child fragments of the fragment in the container; the loop
        // keeps the last AllFragment it finds.
        for (android.support.v4.app.Fragment f : home.get().getSupportFragmentManager().findFragmentById(R.id.container).getChildFragmentManager().getFragments()) {
            if (f instanceof AllFragment) all = f.getView().findViewById(R.id.grid_view);
        }
        // The grid is copied into a new variable because the lambdas below can only capture
        // effectively final locals, and all is reassigned in the loop.
        GridView grid = all;
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 13);
        grid.getChildAt(1).performClick(); // Bank
        waitFor(() -> rows() == 3);
        List<BeanPlace> banks = places();
        clickSave();
        assertEquals("bank;", savedSearches());

        SavedSearchActivity saved = Robolectric.buildActivity(SavedSearchActivity.class).setup().get();
        ListView searches = saved.findViewById(R.id.lvData);
        waitFor(() -> searches.getAdapter() != null && searches.getAdapter().getCount() == 1);
        View row = searches.getAdapter().getView(0, null, searches);
        assertEquals("bank", text(row, R.id.tvCategoryName));
        row.performClick();
        waitFor(() -> saved.findViewById(R.id.list) != null);
        ListView found = ((PullToRefreshListView) saved.findViewById(R.id.list)).getRefreshableView();
        // The rerun must list the same banks in the same order, with adapter position 0 again not
        // a place.
        waitFor(() -> found.getAdapter().getCount() - 1 == banks.size());
        for (int i = 0; i < banks.size(); i++) {
            assertEquals(banks.get(i).getPlaceName(), ((BeanPlace) found.getAdapter().getItem(i + 1)).getPlaceName());
        }
        shadowOf(saved).clickMenuItem(android.R.id.home);
        idle();
        // The home arrow removes the rerun's places list from SavedSearchActivity.
        assertNull(saved.findViewById(R.id.list));
    }

    @Test
    public void noPlacesShowsTheMessageAndGoesBack() {
        open("zoo", "");
        // Zoo returns no places, so the fragment shows the NoPlaces dialog.
        waitFor(() -> home.get().getString(R.string.NoPlaces).equals(dialogMessage()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(home.get().findViewById(R.id.list));
        // The dialog's OK pops the places screen, leaving an empty back stack.
        assertEquals(0, home.get().getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void aFailedLoadAsksToTryAgain() {
        // Adding "down/" to the base URL makes the stub's requests fail. The empty view then shows
        // the try-again text instead of any rows.
        Constants.GOOGLE_API_URL = server.getGoogleApiUrl() + "down/";
        open("cafe", "");
        waitFor(() -> home.get().getString(R.string.str_something_went_wrong_try_again).equals(((TextView) list().getEmptyView()).getText().toString()));
    }

    // ---- helpers ----

    /** What a category tap passes (AllFragment, FavoriteFragment, MostVisitedFragment). */
    private void open(String keyword, String searchType) {
        // An empty cat means no extra words filter the category.
        open(keyword, searchType, "");
    }

    /**
     * The one keyword fills the label, image and keyword arguments alike. add() keeps the home
     * screen underneath, and the back-stack entry lets popBackStack or the OK on the no-places
     * dialog remove the fragment.
     */
    private void open(String keyword, String searchType, String cat) {
        Bundle args = new Bundle();
        args.putString("categorytosend", keyword);
        args.putString("categoryimage", keyword);
        args.putString("categoryKeyword", keyword);
        args.putString("SearchType", searchType);
        args.putString("cat", cat);
        ShowingPlacesFragment f = new ShowingPlacesFragment();
        f.setArguments(args);
        home.get().getSupportFragmentManager().beginTransaction().add(R.id.container, f).addToBackStack("").commit();
        idle();
    }

    /** What HomeActivity's search item does with a submitted text. */
    private void search(String text) {
        // Set before open(), so the fragment finds the text and the flag 1 already in place when
        // it starts.
        DataManager.getInstance().setSaveSearch(text);
        DataManager.getInstance().setSavedSearch(1);
        open(text, "textSearch");
    }

    private void clickSave() {
        View save = home.get().findViewById(R.id.btnSavedSearch);
        // Asserting visibility first makes a hidden button fail the test, instead of being clicked
        // without effect.
        assertEquals(View.VISIBLE, save.getVisibility());
        save.performClick();
        idle();
    }

    private String savedSearches() {
        DataBaseHelper db = new DataBaseHelper(home.get());
        Cursor c = db.fetchSavedSearchRecords();
        StringBuilder out = new StringBuilder();
        // Column 0 of each row is followed by ';'. An empty table gives "" and a single entry
        // gives "kestrel;".
        for (; !c.isAfterLast(); c.moveToNext()) out.append(c.getString(0)).append(';');
        c.close();
        db.close();
        return out.toString();
    }

    private ListView list() {
        // Looked up afresh on every call, because the fragment showing the list can be replaced or
        // popped between calls.
        return ((PullToRefreshListView) home.get().findViewById(R.id.list)).getRefreshableView();
    }

    private int rows() {
        // The adapter's count minus 1, since position 0 is not a place. Twenty places give an
        // adapter count of 21.
        return list().getAdapter().getCount() - 1;
    }

    private List<BeanPlace> places() {
        List<BeanPlace> out = new ArrayList<>();
        // Runs from 1 to rows() inclusive, the adapter positions that hold places.
        for (int i = 1; i <= rows(); i++) {
            out.add((BeanPlace) list().getAdapter().getItem(i));
        }
        return out;
    }

    private float bearing(BeanPlace p) {
        Location there = new Location("");
        there.setLatitude(p.getLatitude());
        there.setLongitude(p.getLongitude());
        return here.bearingTo(there);
    }

    private void scrollToEnd() {
        // Selecting the last adapter position brings the list's end into view, which is what loads
        // the next page.
        list().setSelection(list().getCount() - 1);
        idle();
    }

    /** A finger drags the list down from its top and lets go. */
    private void pull() {
        PullToRefreshListView view = home.get().findViewById(R.id.list);
        long t = SystemClock.uptimeMillis();
        // The finger goes down at y = 10 near the top, moves to 150 and then 300, and lifts at
        // 300. That is a 290-pixel pull over 150 ms.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, 150, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 50, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 50, 300, 0));
        idle();
    }

    private void selectTab(int index) {
        ((TabLayout) home.get().findViewById(R.id.tab_)).getTabAt(index).select();
        idle();
    }

    /** The action bar's item, or null when it is not shown. */
    private View menuItem(int id) {
        View item = home.get().getWindow().getDecorView().findViewById(id);
        // isShown is checked, not just presence, because an item that exists but is hidden must
        // not count as shown.
        return item != null && item.isShown() ? item : null;
    }

    private void clickMenuItem(int id) {
        View item = menuItem(id);
        assertTrue("menu item not shown", item != null);
        item.performClick();
        idle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String dialogMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        // This returns null unless the newest dialog is a showing AlertDialog, so while a progress
        // dialog is newest, waitFor keeps polling.
        if (!(d instanceof AlertDialog) || !d.isShowing()) return null;
        TextView message = d.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    private static void idle() {
        // Advances the main looper's clock by 20 ms, running posted work and any delayed work that
        // falls due in that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private static void waitFor(BooleanSupplier condition) {
        // Up to 200 rounds of 20 ms of idling and 50 ms of sleep before failing with "timed out".
        // An interrupt while sleeping is rethrown unchecked.
        for (int i = 0; i < 200; i++) {
            idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }
}
