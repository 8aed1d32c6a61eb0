/*
 * Robolectric tests drive HomeActivity's category screen: the All, Favourites and Most Visited
 * grids, their tabs, starring and edit-mode removal, guest handling, the drawer, search, and the
 * places screen a tap opens. setUp runs before every test: it points the Google API base at a
 * freshly started stub server, clears the DataManager singleton by reflection and the static
 * session preferences, and grants location with a fixed GPS fix. start() builds the activity and
 * blocks until the All grid shows 13 tiles and no progress dialog is up. The other helpers find a
 * page's grid, read its labels or the newest dialog's message, and write favourites and visit
 * counts straight into the database. The waiting helpers pump the main looper between sleeps so
 * that results delivered by background work get applied.
 */
package com.meldatix.Fragments;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.meldatix.Activities.HomeActivity;
import com.meldatix.R;
import com.meldatix.Utils.AppSession;
import com.meldatix.Utils.Constants;
import com.meldatix.Utils.DataBaseHelper;
import com.meldatix.Utils.DataManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The qualifier fixes a tall 360 by 1000 dp screen; the checks on getChildCount, such as 13, count
 * only tiles that are laid out, so they depend on how many fit.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class HomeTest {

    private Application app;
    /**
     * Started in setUp and stopped in tearDown, so each test gets its own stub server.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = StubServer.start();
        // GOOGLE_API_URL is a static field, so it is overwritten for every test to send requests
        // to this test's stub.
        Constants.GOOGLE_API_URL = server.getGoogleApiUrl();
        // Sets the singleton's static "instance" field to null so the next getInstance() builds a
        // fresh DataManager. Without this, flags such as setIsFavrem or the saved search set by
        // one test would carry into the next.
        Field instance = DataManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Cleared so no test reuses the preferences reference an earlier test left behind, for
        // example one where setisGuest(true) was stored.
        AppSession.sharedPreferences = null;
        // The permission and the enabled provider let the home screen read a position.
        // openingACategoryCountsItForMostVisited switches the provider off again for its own case.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        // tappingACategoryOpensItsPlaces expects this latitude, 51.5, in the places screen's
        // "latval" argument.
        here.setLatitude(51.5);
        here.setLongitude(-0.12);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void tearDown() {
        server.stop();
        // Cleared again so the guest flag set by the guest tests does not outlive them.
        AppSession.sharedPreferences = null;
    }

    /**
     * Polls for at most 200 rounds of 50 ms, about 10 seconds, and throws AssertionError when time
     * runs out. Each round first idles the main looper, so results that background work posted to
     * the main thread are applied before the condition is checked. The sleep lets background
     * threads move on between rounds.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /**
     * setup() takes the activity through create, start, resume and visible. The grid fills only
     * after loading, so the method polls until all 13 tiles exist. It then waits for any progress
     * dialog to close, so later dialog checks see only the dialogs the test itself causes.
     */
    private HomeActivity start() throws Exception {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        final GridView all = grid(activity, AllFragment.class);
        waitFor(() -> all.getChildCount() == 13);
        waitForNoProgress();
        return activity;
    }

    /**
     * Looks two levels deep: the activity's own fragments, then each one's child fragments, which
     * hold the tab pages. It returns the grid_view of the first page of the given type. If no such
     * page is attached, it throws AssertionError.
     */
    private static GridView grid(HomeActivity activity, Class<? extends Fragment> type) {
        for (Fragment home : activity.getSupportFragmentManager().getFragments()) {
            for (Fragment f : home.getChildFragmentManager().getFragments()) {
                if (type.isInstance(f)) {
                    return (GridView) f.getView().findViewById(R.id.grid_view);
                }
            }
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    /**
     * Reads only the tiles that are laid out, in on-screen order. This can differ from the
     * adapter's count, which is why some tests check getAdapter().getCount() instead.
     */
    private static List<String> labels(GridView grid) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            labels.add(((TextView) grid.getChildAt(i).findViewById(R.id.tvText)).getText().toString());
        }
        return labels;
    }

    /**
     * The condition holds once no ProgressDialog in the shown list is still showing. It also holds
     * at once if no progress dialog was ever shown.
     */
    private static void waitForNoProgress() throws Exception {
        waitFor(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d instanceof ProgressDialog && d.isShowing()) return false;
            }
            return true;
        });
    }

    /**
     * A depth-first, pre-order search that returns the first view of the type and null if there is
     * none. The search view is found this way, from the decor view, because it sits in the action
     * bar rather than in the content view.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void selectTab(HomeActivity activity, int position) {
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tab_layout);
        // Idling afterwards runs whatever work the tab listener posted, such as a page reload or a
        // guest dialog.
        tabs.getTabAt(position).select();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The message of the latest dialog that is not a progress dialog. */
    private static String latestMessage() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walks from the newest shown dialog back to the oldest, so a progress dialog that opened
        // later does not hide the message. It returns null if every shown dialog is a progress
        // dialog.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (!(shown.get(i) instanceof ProgressDialog)) {
                return ((TextView) shown.get(i).findViewById(android.R.id.message)).getText().toString();
            }
        }
        return null;
    }

    /**
     * Presses the positive button of the newest dialog, whatever it is, so it must come right
     * after the confirmation opens. The idle then runs the work the click posted.
     */
    private static void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> favourites() {
        DataBaseHelper db = new DataBaseHelper(app);
        List<String> names = new ArrayList<>();
        // The loop reads from the cursor's current position and makes no move before the first
        // read.
        Cursor c = db.fetchdefault();
        while (!c.isAfterLast()) {
            names.add(c.getString(c.getColumnIndex("CATEGORIES")));
            c.moveToNext();
        }
        c.close();
        db.close();
        return names;
    }

    private void favourite(String name) {
        DataBaseHelper db = new DataBaseHelper(app);
        // The value 1 puts the name among the favourites. For example, favourite("Cafe") makes the
        // Favourites grid read "[Cafe, Add]".
        db.updateDefault(name, 1);
        db.close();
    }

    private void visited(String name) {
        DataBaseHelper db = new DataBaseHelper(app);
        // Gives the name a visit count, so it appears on the Most Visited page.
        db.updatecount(1, name);
        db.close();
    }

    /** Waits for the background work queued so far (AsyncTask's serial executor runs it in turn); the main thread runs nothing meanwhile. */
    private static void waitForBackground() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // The latch task queues behind everything already on the serial executor, so its countdown
        // means all earlier background work has finished. Because the main looper is not idled
        // here, results posted back to the main thread stay pending, and the caller can see the
        // grid before it takes them.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    /**
     * Before the main thread takes the reloaded rows, each grid's adapter still shows the old
     * list. Favourites goes from 2 to 3 tiles (Cafe, then Bar, plus Add), Most Visited from 1 to
     * 2, and All from 0 back to 13 after setIsFavrem(true).
     */
    @Test
    public void theGridsTakeReloadedCategoriesOnTheMainThread() throws Exception {
        // Seeded before start() so that both pages have Cafe on their first load: Favourites has 2
        // tiles (Cafe plus the Add tile) and Most Visited has 1.
        favourite("Cafe");
        visited("Cafe");
        HomeActivity activity = start();
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tab_layout);
        selectTab(activity, 1);
        final GridView fav = grid(activity, FavoriteFragment.class), most = grid(activity, MostVisitedFragment.class);
        waitFor(() -> fav.getAdapter().getCount() == 2 && most.getAdapter().getCount() == 1);

        // Each tab reloads when shown; its grid's list changes only when the main thread takes the new rows.
        visited("Bar");
        tabs.getTabAt(2).select();
        waitForBackground();
        // The background reload is done, but its rows are not yet delivered, so the count is still
        // the old 1. It reaches 2 only once waitFor idles the main looper.
        assertEquals(1, most.getAdapter().getCount());
        waitFor(() -> most.getAdapter().getCount() == 2);

        favourite("Bar");
        tabs.getTabAt(1).select();
        waitForBackground();
        assertEquals(2, fav.getAdapter().getCount());
        waitFor(() -> fav.getAdapter().getCount() == 3);
        waitForNoProgress();

        final GridView all = grid(activity, AllFragment.class);
        DataManager.getInstance().setIsFavrem(true);
        tabs.getTabAt(0).select();
        waitForBackground();
        // With the flag set, selecting All reloads it; its adapter reads 0 until the main thread
        // takes the 13 rows.
        assertEquals(0, all.getAdapter().getCount());
        waitFor(() -> all.getAdapter().getCount() == 13);
    }

    /**
     * The second tile (index 1) is Bank. Its star adds it, then removes it, and the favourites
     * table goes from one row to empty. Once the session is a guest, the same tap only shows the
     * guest message and the table stays empty.
     */
    @Test
    public void allListsCategoriesAndTheStarTogglesAFavourite() throws Exception {
        HomeActivity activity = start();
        GridView all = grid(activity, AllFragment.class);
        assertEquals("ATM", labels(all).get(0));
        assertTrue(labels(all).contains("Movie"));

        all.getChildAt(1).findViewById(R.id.ivSelect).performClick();
        assertEquals("Bank is added to Favourites.", latestMessage());
        assertEquals(1, favourites().size());
        all.getChildAt(1).findViewById(R.id.ivSelect).performClick();
        assertEquals("Bank is removed from Favourites.", latestMessage());
        assertTrue(favourites().isEmpty());

        // Set on the running activity's session mid-test, so the next tap sees a guest without a
        // restart.
        AppSession.getInstance(activity).setisGuest(true);
        all.getChildAt(1).findViewById(R.id.ivSelect).performClick();
        assertEquals(activity.getString(R.string.guest_user_msg), latestMessage());
        assertTrue(favourites().isEmpty());
    }

    /**
     * In edit mode each tile shows its ivSelect remove button. Confirming with yes() deletes Cafe
     * from the database and leaves only the Add tile. Leaving the page and coming back then shows
     * the dialog saying there are no favourites.
     */
    @Test
    public void favouritesShowsTilesAndRemovesOneInEditMode() throws Exception {
        favourite("Cafe");
        HomeActivity activity = start();
        selectTab(activity, 1);
        final GridView fav = grid(activity, FavoriteFragment.class);
        waitFor(() -> fav.getChildCount() == 2);
        assertEquals("[Cafe, Add]", labels(fav).toString());

        shadowOf(activity).clickMenuItem(R.id.id_menu_edit);
        shadowOf(Looper.getMainLooper()).idle();
        View remove = fav.getChildAt(0).findViewById(R.id.ivSelect);
        assertEquals(View.VISIBLE, remove.getVisibility());
        remove.performClick();
        assertEquals(activity.getString(R.string.do_u_want_to_remove_categories_from_favourites), latestMessage());
        yes();
        waitFor(() -> fav.getChildCount() == 1);
        assertEquals("[Add]", labels(fav).toString());
        assertTrue(favourites().isEmpty());

        selectTab(activity, 0);
        selectTab(activity, 1);
        // The dialog appears after the page reloads, so the test polls for it rather than checking
        // right away.
        waitFor(() -> ShadowDialog.getLatestDialog().isShowing()
                && latestMessage().equals(activity.getString(R.string.you_havent_added_any_categories_to_favorites)));
    }

    /**
     * Bar is a favourite, and GPS is switched off before start().
     */
    @Test
    public void openingACategoryCountsItForMostVisited() throws Exception {
        favourite("Bar");
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        HomeActivity activity = start();
        selectTab(activity, 1);
        final GridView fav = grid(activity, FavoriteFragment.class);
        waitFor(() -> fav.getChildCount() == 2);
        fav.getChildAt(0).performClick();
        // With GPS off the places list is not opened, but the tap is counted and the task's
        // progress dialog goes away.
        waitForNoProgress();
        assertEquals(activity.getString(R.string.LocationAlert), latestMessage());

        selectTab(activity, 2);
        final GridView most = grid(activity, MostVisitedFragment.class);
        waitFor(() -> most.getChildCount() == 1);
        // The tap on Bar gave it a visit count, so it is the only Most Visited tile.
        assertEquals("[Bar]", labels(most).toString());

        shadowOf(activity).clickMenuItem(R.id.id_menu_edit);
        shadowOf(Looper.getMainLooper()).idle();
        most.getChildAt(0).findViewById(R.id.ivSelect).performClick();
        assertEquals(activity.getString(R.string.do_u_want_to_remove_categories_from_most_visited), latestMessage());
        yes();
        // Most Visited has no Add tile, so removing its one category leaves the adapter at 0
        // rather than 1.
        waitFor(() -> most.getAdapter().getCount() == 0);
    }

    /**
     * Guest mode is set before start(), so the first selection of Favourites is refused at once.
     * Both the tab and the pager must end up back on position 0.
     */
    @Test
    public void aGuestTappingFavouritesGetsTheMessage() throws Exception {
        AppSession.getInstance(app).setisGuest(true);
        HomeActivity activity = start();
        selectTab(activity, 1);
        assertEquals(activity.getString(R.string.guest_user_msg), latestMessage());
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) activity.findViewById(R.id.pager);
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tab_layout);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(0, tabs.getSelectedTabPosition());

        // A swipe to Favourites gets the message too and goes back to All.
        pager.setCurrentItem(1);
        waitForNoProgress();
        assertEquals(activity.getString(R.string.guest_user_msg), latestMessage());
        assertEquals(0, pager.getCurrentItem());
        assertEquals(0, tabs.getSelectedTabPosition());
    }

    /**
     * The first half checks a back-stack return on the same activity. The second half uses a
     * separate activity that recreate() destroys and rebuilds from saved state, and checks that
     * its restored pages still respond to tab selection.
     */
    @Test
    public void theTabsWorkAfterTheCategoriesComeBack() throws Exception {
        HomeActivity activity = start();
        // Another screen in their place, then Back: the pages come back.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, new AboutUsFragment()).addToBackStack("").commit();
        shadowOf(Looper.getMainLooper()).idle();
        activity.onBackPressed();
        final GridView all = grid(activity, AllFragment.class);
        // isShown is polled as well as the count, because the grid must be back on screen and not
        // merely still attached.
        waitFor(() -> all.isShown() && all.getChildCount() == 13);

        // The pages restored with the screen still hear their tab: Favourites tells there are none.
        ActivityController<HomeActivity> recreated = Robolectric.buildActivity(HomeActivity.class).setup();
        // Recreating rebuilds the pages from saved state rather than creating them anew.
        recreated.recreate();
        selectTab(recreated.get(), 1);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && activity.getString(R.string.you_havent_added_any_categories_to_favorites).equals(latestMessage()));
    }

    @Test
    public void tappingACategoryOpensItsPlaces() throws Exception {
        HomeActivity activity = start();
        GridView all = grid(activity, AllFragment.class);
        // Index 1 is Bank. Its arguments carry the lower-case keyword "bank", the label "Bank" and
        // the latitude 51.5 set in setUp.
        all.getChildAt(1).performClick();
        waitForNoProgress();
        Fragment top = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(top instanceof ShowingPlacesFragment);
        assertEquals("bank", top.getArguments().getString("categoryKeyword"));
        assertEquals("Bank", top.getArguments().getString("categorytosend"));
        assertEquals(51.5, top.getArguments().getDouble("latval"), 0);
        shadowOf(activity).clickMenuItem(android.R.id.home); // the back arrow
        shadowOf(Looper.getMainLooper()).idle();
        // After the back arrow the container holds HomeFragment again.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HomeFragment);
    }

    @Test
    public void backFromMyBusinessShowsTheCategories() throws Exception {
        HomeActivity activity = start();
        ((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(null, 3, 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("My Business", activity.getSupportActionBar().getTitle());
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // The title returns to "Categories", and the All grid is visible with all 13 tiles laid
        // out.
        assertEquals("Categories", activity.getSupportActionBar().getTitle());
        GridView all = grid(activity, AllFragment.class);
        assertTrue(all.isShown());
        assertEquals(13, all.getChildCount());
    }

    @Test
    public void aSearchedTextOpensPlacesToSave() throws Exception {
        HomeActivity activity = start();
        SearchView search = find(activity.getWindow().getDecorView(), SearchView.class);
        // The second argument, true, submits the query as if the user pressed search, which opens
        // the places screen in textSearch mode. It also records the text and the saved-search flag
        // 1 in DataManager.
        search.setQuery("coffee shop", true);
        waitForNoProgress();
        Fragment top = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(top instanceof ShowingPlacesFragment);
        assertEquals("textSearch", top.getArguments().getString("SearchType"));
        assertEquals("coffee shop", top.getArguments().getString("categoryKeyword"));
        assertEquals("coffee shop", DataManager.getInstance().getSaveSearch());
        assertEquals(1, DataManager.getInstance().getSavedSearch());
    }
}
