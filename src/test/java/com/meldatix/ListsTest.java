/*
 * Tests the three saved-list screens (bookmarks, reminders and saved searches) against the SQLite
 * tables that DataBaseHelper writes before each screen starts. Each test seeds rows and builds the
 * activity, then polls until the asynchronous load fills the adapter. It then filters through the
 * screen's SearchView, deletes through edit mode and a confirmation dialog, or taps a row and
 * inspects the started intent or fragment. Some tests hold AsyncTask background work so that
 * lifecycle steps and clicks land while a reload is still in flight. The stub server runs only in
 * the test that needs it.
 */
package com.meldatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.meldatix.Activities.BookmarkActivity;
import com.meldatix.Activities.HomeActivity;
import com.meldatix.Activities.PlacesDetailsActivity;
import com.meldatix.Activities.RemindMeActivity;
import com.meldatix.Activities.SavedSearchActivity;
import com.meldatix.Fragments.ShowingPlacesFragment;
import com.meldatix.Pojo.BeanPlace;
import com.meldatix.Utils.AppSession;
import com.meldatix.Utils.Constants;
import com.meldatix.Utils.DataBaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ListsTest {

    private Application app;
    private DataBaseHelper db;
    /**
     * Set only by a test that calls StubServer.start; tearDown stops it only when it is set.
     */
    private StubServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        db = new DataBaseHelper(app);
        // Both location permissions are granted before any activity is built, so every screen
        // starts with location access already allowed.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void bookmarksListFilterAndOpenDetails() throws Exception {
        db.addBookmark("Main Street Cafe", "1 Main St", 0, "0.40 Km", 40.71, -74.0, true, "ref-cafe");
        db.addBookmark("City Bank", "2 High St", 0, "1.20 Km", 40.72, -74.1, true, "ref-bank");
        db.close();
        // The rows are written before the activity is built, so its first load already sees both.
        BookmarkActivity activity = Robolectric.buildActivity(BookmarkActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.lvData);
        // The load finishes off the main thread, so the count is polled instead of read right
        // after setup.
        waitFor(() -> list.getAdapter().getCount() == 2);
        // Row 1 holds the second bookmark inserted, so this expects the list in insertion order.
        View row = row(list, 1);
        assertEquals("City Bank", text(row, R.id.title));
        assertEquals("2 High St", text(row, R.id.address));
        assertEquals("1.20 Km", text(row, R.id.dist));

        // "bank" matches only "City Bank", so matching ignores case.
        search(activity, "bank");
        waitFor(() -> list.getAdapter().getCount() == 1);
        // After filtering, position 0 is the bank, so the click has to resolve the filtered row
        // and not the first stored row, which is the cafe.
        row(list, 0).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlacesDetailsActivity.class.getName(), intent.getComponent().getClassName());
        BeanPlace place = intent.getParcelableExtra("place");
        assertEquals("City Bank", place.getPlaceName());
        assertEquals("ref-bank", place.getReference());
        // The distance string travels as its own extra, exactly as it was stored.
        assertEquals("1.20 Km", intent.getStringExtra("dist"));
    }

    @Test
    public void bookmarksTappedWhileTheyReloadOpenTheTappedRow() throws Exception {
        db.addBookmark("Main Street Cafe", "1 Main St", 0, "0.40 Km", 40.71, -74.0, true, "ref-cafe");
        db.addBookmark("City Bank", "2 High St", 0, "1.20 Km", 40.72, -74.1, true, "ref-bank");
        db.close();
        ActivityController<BookmarkActivity> screen = Robolectric.buildActivity(BookmarkActivity.class).setup();
        ListView list = screen.get().findViewById(R.id.lvData);
        // Waits on laid-out child views rather than the adapter count, because the click below
        // uses getChildAt, which needs real children.
        waitFor(() -> list.getChildCount() == 2);
        // The cafe's bookmark is removed on its details screen; back here, the reload reads the rest.
        db.remove("Main Street Cafe", "1 Main St", 0, "0.40 Km", 40.71, -74.0, true);
        db.close();
        // From here each AsyncTask's background step is captured instead of run, so the reload
        // that resume starts can be released by hand.
        List<Runnable> background = heldBackgroundWork();
        screen.pause().resume();
        // Running the held work without idling the main looper leaves the reload's result queued.
        // The click below therefore lands on the old second row while the one-row result still
        // waits to be handed over.
        background.forEach(Runnable::run);
        list.getChildAt(1).performClick();
        BeanPlace place = shadowOf(screen.get()).getNextStartedActivity().getParcelableExtra("place");
        assertEquals("City Bank", place.getPlaceName());
    }

    @Test
    public void remindMeDeletesFilteredRowWithItsAlertAndOpensDetails() throws Exception {
        db.addRemindrecord("Central Pharmacy", "5 Oak Rd", "ref-pharmacy");
        db.addRemindrecord("City Bank", "2 High St", "ref-bank");
        db.addRemindrecord("Bank of the Hills", "9 Hill Rd", "ref-hills");
        db.close();
        // The alerts as the details screen registers them: one per reminder, under its reference's hash code.
        PendingIntent bankAlert = alert("ref-bank");
        PendingIntent hillsAlert = alert("ref-hills");
        // Both PendingIntents exist before the screen loads, so the test can later tell which one
        // the delete cancelled.
        RemindMeActivity activity = Robolectric.buildActivity(RemindMeActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.lvData);
        waitFor(() -> list.getAdapter().getCount() == 3);

        search(activity, "bank");
        waitFor(() -> list.getAdapter().getCount() == 2);
        // Edit mode shows delete icons. Row 1 here is the filtered row "Bank of the Hills", not
        // the second stored reminder.
        shadowOf(activity).clickMenuItem(R.id.id_menu_edit);
        View row = row(list, 1);
        assertEquals("Bank of the Hills", text(row, R.id.tvCategoryName));
        row.findViewById(R.id.ivCategoryDelete).performClick();
        clickYes();
        // Only the hills alert is cancelled and the bank alert stays live. This shows the delete
        // found the alert through the deleted row's own reference, using the same hashCode request
        // code that alert builds.
        waitFor(() -> shadowOf(hillsAlert).isCanceled());
        assertFalse(shadowOf(bankAlert).isCanceled());
        assertEquals(Arrays.asList("Central Pharmacy", "City Bank"), titles(db.fetchReminderRecords()));

        // The name check ensures the two rows are the reloaded unfiltered list, Central Pharmacy
        // and then City Bank. That rules out the earlier filtered list, which also had two rows.
        search(activity, "");
        waitFor(() -> list.getAdapter().getCount() == 2 && text(row(list, 0), R.id.tvCategoryName).equals("Central Pharmacy"));
        // The tapped reminder's name, address and reference all travel inside the parcelled
        // BeanPlace.
        row(list, 1).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlacesDetailsActivity.class.getName(), intent.getComponent().getClassName());
        BeanPlace place = intent.getParcelableExtra("place");
        assertEquals("City Bank", place.getPlaceName());
        assertEquals("2 High St", place.getPlaceAddress());
        assertEquals("ref-bank", place.getReference());
    }

    @Test
    public void remindMeDropsAReminderForgottenOnItsDetailsScreen() throws Exception {
        db.addRemindrecord("City Bank", "2 High St", "ref-bank");
        db.addRemindrecord("Bank of the Hills", "9 Hill Rd", "ref-hills");
        db.close();
        ActivityController<RemindMeActivity> screen = Robolectric.buildActivity(RemindMeActivity.class).setup();
        ListView list = screen.get().findViewById(R.id.lvData);
        waitFor(() -> list.getAdapter().getCount() == 2);
        // The bank's row opens its details screen, whose Forget reminder deletes it.
        db.delete("City Bank", "2 High St");
        db.close();
        // The list has to reload somewhere in this stop, restart and resume cycle and drop the
        // deleted reminder.
        screen.pause().stop().restart().resume();
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("Bank of the Hills", text(row(list, 0), R.id.tvCategoryName));
    }

    @Test
    public void savedSearchDeletesWhileFilteredAndRerunsSplitByCategory() throws Exception {
        db.addSavedSearchrecord("late cafe");
        db.addSavedSearchrecord("quiet bar");
        db.addSavedSearchrecord("cafe near park");
        db.close();
        server = StubServer.start();
        // GOOGLE_API_URL is static, so this address applies to every later request in the JVM
        // until something sets it again.
        Constants.GOOGLE_API_URL = server.getGoogleApiUrl();
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(40.7128);
        here.setLongitude(-74.006);
        // With GPS enabled and a last known position, tapping a saved search goes on to results
        // instead of the location settings dialog that
        // savedSearchWithGpsOffAsksForLocationSettings covers.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        SavedSearchActivity activity = Robolectric.buildActivity(SavedSearchActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.lvData);
        waitFor(() -> list.getAdapter().getCount() == 3);

        // "cafe" matches "late cafe" and "cafe near park", which leaves two rows.
        search(activity, "cafe");
        waitFor(() -> list.getAdapter().getCount() == 2);
        shadowOf(activity).clickMenuItem(R.id.id_menu_edit);
        View row = row(list, 0);
        assertEquals("late cafe", text(row, R.id.tvCategoryName));
        row.findViewById(R.id.ivCategoryDelete).performClick();
        clickYes();
        waitFor(() -> list.getAdapter().getCount() == 1);
        // The delete removed "late cafe" from the table, not just from the view, and the remaining
        // rows keep their insertion order.
        assertEquals(Arrays.asList("quiet bar", "cafe near park"), titles(db.fetchSavedSearchRecords()));

        // The only row left is "cafe near park".
        row(list, 0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(shown instanceof ShowingPlacesFragment);
        Bundle args = shown.getArguments();
        // The saved query "cafe near park" reaches the fragment in two parts: "cafe" as
        // categorytosend and "near park" as cat.
        assertEquals("cafe", args.getString("categorytosend"));
        assertEquals("near park", args.getString("cat"));
    }

    @Test
    public void remindMeAndSavedSearchKeepTheirRowsWhileTheyReloadAfterADelete() throws Exception {
        db.addRemindrecord("City Bank", "2 High St", "ref-bank");
        db.addRemindrecord("Bank of the Hills", "9 Hill Rd", "ref-hills");
        db.addSavedSearchrecord("late cafe");
        db.addSavedSearchrecord("quiet bar");
        db.close();
        // The same delete-then-reload sequence is checked on both screens that offer an edit-mode
        // delete.
        for (Class<? extends AppCompatActivity> screen : Arrays.asList(RemindMeActivity.class, SavedSearchActivity.class)) {
            AppCompatActivity activity = Robolectric.buildActivity(screen).setup().get();
            ListView list = activity.findViewById(R.id.lvData);
            waitFor(() -> list.getAdapter().getCount() == 2);
            shadowOf(activity).clickMenuItem(R.id.id_menu_edit);
            row(list, 0).findViewById(R.id.ivCategoryDelete).performClick();
            // The executor is held before the confirmation, so index 0 receives the delete task
            // and index 1 receives the reload it starts.
            List<Runnable> background = heldBackgroundWork();
            clickYes();
            // waitFor idles the main looper, which lets the Yes click's task reach the executor.
            waitFor(() -> background.size() == 1);
            background.get(0).run();   // the delete; its result starts the reload
            waitFor(() -> background.size() == 2);
            background.get(1).run();   // the reload, which has not handed over its rows yet
            // Until the reload hands over its rows, the list view and its adapter agree on their
            // count; a layout that finds them apart throws.
            assertEquals(screen.getSimpleName(), list.getCount(), list.getAdapter().getCount());
            // Clearing the override lets later tasks run normally. waitFor then delivers the
            // queued reload result, and the list settles on one row.
            ShadowPausedAsyncTask.overrideExecutor(null);
            waitFor(() -> list.getAdapter().getCount() == 1);
        }
    }

    @Test
    public void savedSearchWithGpsOffAsksForLocationSettings() throws Exception {
        db.addSavedSearchrecord("cafe near park");
        db.close();
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        SavedSearchActivity activity = Robolectric.buildActivity(SavedSearchActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.lvData);
        waitFor(() -> list.getAdapter().getCount() == 1);
        // GPS is off here, so the tap has to stop at the location dialog instead of opening
        // results.
        row(list, 0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.LocationAlert), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ShowingPlacesFragment);
        // The positive button leads to the system location settings screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void drawerOpensEachListWhichShowsItsEmptyViewWhenEmpty() throws Exception {
        AppSession.sharedPreferences = null;   // this test's session: logged in, not a guest
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        List<Class<? extends Activity>> screens = Arrays.asList(BookmarkActivity.class, RemindMeActivity.class, SavedSearchActivity.class);
        // Drawer rows 0, 1 and 2 start the three screens in list order.
        for (int row = 0; row < screens.size(); row++) {
            ((ListView) home.findViewById(R.id.left_drawer)).performItemClick(null, row, row);
            Intent started = shadowOf(home).getNextStartedActivity();
            assertEquals(screens.get(row).getName(), started.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(screens.get(row), started).setup().get();
            View empty = activity.findViewById(R.id.flEmpty);
            // The empty view appears only after the asynchronous load returns nothing, so its
            // visibility is polled.
            waitFor(() -> empty.getVisibility() == View.VISIBLE);
            assertEquals(View.VISIBLE, activity.findViewById(R.id.list_empty).getVisibility());
        }
    }

    /** Holds each AsyncTask's background work until the test runs it; its result then goes to the main looper. */
    private static List<Runnable> heldBackgroundWork() {
        List<Runnable> background = new ArrayList<>();
        // The list is live, so callers see each task as soon as it is submitted. The override
        // stays in place until something passes null.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        return background;
    }

    private PendingIntent alert(String reference) {
        // The request code is the reference's hashCode and the intent holds only the action, which
        // gives one PendingIntent per reference. FLAG_CANCEL_CURRENT replaces any earlier one, so
        // each test starts with a live alert.
        return PendingIntent.getBroadcast(app, reference.hashCode(), new Intent("com.places.ProximityAlert"), PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private void search(AppCompatActivity activity, String text) {
        // setQuery with submit false applies the text as typing would, through the query-text
        // listener, without submitting.
        searchView(activity.getWindow().getDecorView()).setQuery(text, false);
    }

    /**
     * Searches depth-first from the decor view and returns the first SearchView in child order, or
     * null when there is none.
     */
    private static SearchView searchView(View view) {
        if (view instanceof SearchView) {
            return (SearchView) view;
        }
        // Checking instanceof in the loop condition stops the ViewGroup cast from being applied to
        // a plain view.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            SearchView found = searchView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void clickYes() {
        // Idles first so the confirmation dialog that the delete click posted is showing before
        // its Yes button is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static View row(ListView list, int position) {
        // Builds a detached row from the adapter, independent of what the ListView has laid out.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Reads column 0 from the cursor's current position without calling moveToFirst, so it expects
     * the fetch methods to return a cursor already on its first row. An empty cursor reports
     * isAfterLast at once and gives an empty list.
     */
    private static List<String> titles(Cursor cursor) {
        List<String> titles = new ArrayList<>();
        for (; !cursor.isAfterLast(); cursor.moveToNext()) {
            titles.add(cursor.getString(0));
        }
        cursor.close();
        return titles;
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls up to 200 times at 50 ms intervals, about ten seconds in all, idling the main
        // looper each round so posted results arrive. The final check makes a timeout fail the
        // test.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }
}
