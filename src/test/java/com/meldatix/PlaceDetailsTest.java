/*
 * Opens PlacesDetailsActivity with the same extras the places list sends, then checks what it
 * shows and does against the stub server, whose address goes into Constants.GOOGLE_API_URL before
 * each test. The current position is fixed through both the shadow LocationManager and
 * LocationHelper. AlertsShadow records proximity alerts so tests can see which ones are added and
 * removed. Each open first destroys the previous screen through the shared controller, leaving one
 * live details screen at a time. Menu state is read by running the activity's own menu callbacks
 * on a fresh RoboMenu, and some tests hold AsyncTask work to interleave it with lifecycle steps.
 */
package com.meldatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.meldatix.Screens.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ImageView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.meldatix.Activities.PlacesDetailsActivity;
import com.meldatix.Pojo.BeanPlace;
import com.meldatix.Utils.AppSession;
import com.meldatix.Utils.Constants;
import com.meldatix.Utils.DataBaseHelper;
import com.meldatix.Utils.DataManager;
import com.meldatix.Utils.GPSTracker;
import com.meldatix.Utils.LocationHelper;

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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** The place details screen as the places list opens it, against the stub server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaceDetailsTest.AlertsShadow.class)
public class PlaceDetailsTest {

    /** Keeps the proximity alerts, which Robolectric's LocationManager drops. */
    @Implements(LocationManager.class)
    public static class AlertsShadow extends ShadowLocationManager {
        /**
         * Static, so every shadow instance appends to one list, and setUp clears it because it
         * outlives a test. Each entry is a "lat,lon" string plus its PendingIntent.
         */
        static final List<Object[]> alerts = new ArrayList<>();

        @Implementation
        protected void addProximityAlert(double lat, double lon, float radius, long expiration, PendingIntent pi) {
            // Keeps only the position and the PendingIntent; the radius and expiration are
            // dropped.
            alerts.add(new Object[]{lat + "," + lon, pi});
        }

        @Implementation
        protected void removeProximityAlert(PendingIntent pi) {
            // Removes every entry whose PendingIntent equals the given one, so alerts for other
            // places stay.
            alerts.removeIf(a -> a[1].equals(pi));
        }
    }

    // Two places of the stub's data, as the list builds them (distance in km from "here").
    private static final BeanPlace KETTLE = place("HRB-REF-001", "Copper Kettle Bistro", "168 Mill Lane, Harrowby", 40.705049, -74.025552, 1.86);
    /**
     * start formats these km values to two decimals for the dist extra, so 2.02 becomes "2.02 Km".
     */
    private static final BeanPlace LANTERN = place("HRB-REF-002", "Saffron Lantern", "234 Quarry Road, Harrowby", 40.694942, -74.001364, 2.02);

    private StubServer server;
    private Application app;
    /**
     * Holds the current screen; start destroys the previous screen before building the next one.
     */
    private ActivityController<PlacesDetailsActivity> screen;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        Constants.GOOGLE_API_URL = server.getGoogleApiUrl();
        app = RuntimeEnvironment.getApplication();
        AlertsShadow.alerts.clear();
        AppSession.getInstance(app).setisGuest(false); // the session outlives a test
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(40.7128);
        here.setLongitude(-74.006);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        LocationHelper.setCurrentLocation(here); // as the home screen sets it before the list
    }

    @After
    public void tearDown() {
        server.stop();
        // Reset again so a test that switched to guest leaves no guest session behind.
        AppSession.getInstance(app).setisGuest(false);
    }

    @Test
    public void openingAPlaceShowsItsDetailsTravelAndRouteMap() {
        grantLocation();
        Activity a = open(KETTLE);
        assertEquals("168 Mill Lane, Harrowby 40110", text(a, R.id.address));
        assertEquals("+1 555-001-1791", text(a, R.id.tvphone_detail));
        assertEquals("https://www.copperkettlebistro.example.com/", text(a, R.id.tvLink_detail));
        assertEquals("Monday: 11:30 AM – 10:00 PM", text(a, R.id.tvOpenCloseTime_mon));
        assertEquals("restaurant", text(a, R.id.tvType));
        assertEquals("556 Customer Reviews", text(a, R.id.tvreviewrate));
        assertEquals("1.9 km", text(a, R.id.txtdistance));
        assertEquals("3 mins", text(a, R.id.txttime));
        ImageView photo = a.findViewById(R.id.ivPhoto);
        waitFor(() -> photo.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 64); // the stub's photo, not na

        GoogleMap map = ((MapView) a.findViewById(R.id.map)).getMap();
        // The route polyline arrives through its own load, so the test waits for it before reading
        // the marker.
        waitFor(() -> map.getPolylines().size() == 1);
        Marker marker = map.getMarkers().get(0);
        assertEquals("Copper Kettle Bistro", marker.getTitle());
        assertEquals("Distance: 1.86 Km", marker.getSnippet());
        assertEquals("40.705049,-74.025552", at(marker.getPosition()));
        List<LatLng> route = map.getPolylines().get(0).getPoints();
        // The route runs from the fixed current position set in setUp to the place's coordinates.
        assertEquals("40.7128,-74.006", at(route.get(0)));
        assertEquals("40.705049,-74.025552", at(route.get(route.size() - 1)));
    }

    @Test
    public void bookmarkAddsOffersRemovalOnTheSamePlaceAndAddOnAnother() {
        Activity a = open(KETTLE);
        tapBookmark(a, R.string.do_u_want_to_add_to_bookmark);
        yes();
        // Adding a bookmark swaps in the filled bookmark icon and writes the place's name to the
        // bookmarks table.
        waitFor(() -> bookmarkFilled(a));
        assertEquals("Copper Kettle Bistro", titles(true));

        Activity other = open(LANTERN); // the last screen's bookmarked state doesn't carry over
        // The prompt is left unanswered, so Saffron Lantern is never bookmarked.
        tapBookmark(other, R.string.do_u_want_to_add_to_bookmark);

        Activity again = open(KETTLE);
        // Reopening the bookmarked place has to show the filled icon again, which is why removal
        // is offered.
        waitFor(() -> bookmarkFilled(again));
        tapBookmark(again, R.string.do_u_want_to_remove_from_bookmark);
        yes();
        waitFor(() -> titles(true).isEmpty());
        assertFalse(bookmarkFilled(again));

        AppSession.getInstance(app).setisGuest(true);
        // As a guest, the bookmark tap shows the guest message instead of the add or remove
        // prompt.
        tapBookmark(again, R.string.guest_user_msg);
    }

    @Test
    public void remindMeAddsAnAlertThatNotifiesAndForgetRemovesItsOwn() throws Exception {
        grantLocation();
        remind(open(LANTERN));
        Activity a = open(KETTLE);
        remind(a);
        // Both reminders are stored in the order they were added.
        assertEquals("Saffron Lantern,Copper Kettle Bistro", titles(false));
        // Index 1 is Copper Kettle's alert because it was registered second.
        Object[] alert = AlertsShadow.alerts.get(1);
        assertEquals("40.705049,-74.025552", alert[0]);
        // The Remind Me list removes an alert with this PendingIntent.
        assertEquals(PendingIntent.getBroadcast(app, "HRB-REF-001".hashCode(), new Intent(Constants.PROX_ALERT_INTENT), PendingIntent.FLAG_NO_CREATE), alert[1]);

        ((PendingIntent) alert[1]).send(app, 0, new Intent().putExtra(LocationManager.KEY_PROXIMITY_ENTERING, true));
        idle();
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals("You are near Copper Kettle Bistro", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        Activity again = open(KETTLE); // the reminder is found again by the place's name
        waitFor(() -> offers(again, R.id.menu_forgot_me));
        select(again, R.id.menu_forgot_me);
        // Forget asks for confirmation, then removes only this place's alert, matched by
        // PendingIntent in AlertsShadow.
        ok(R.string.remove_reminder);
        waitFor(() -> AlertsShadow.alerts.size() == 1);
        assertEquals("40.694942,-74.001364", AlertsShadow.alerts.get(0)[0]); // Saffron Lantern's alert stays
        assertEquals("Saffron Lantern", titles(false));
        // After forgetting, the menu offers Remind Me again and hides Forget.
        assertTrue(offers(again, R.id.menu_remind_me));
    }

    @Test
    public void withoutLocationPermissionNoUpdatesOrAlertButTheReminderIsKept() {
        // Location is never granted here, so the reminder row is stored but no alert or location
        // listener is registered.
        Activity a = open(KETTLE);
        remind(a);
        assertEquals("Copper Kettle Bistro", titles(false));
        assertTrue(AlertsShadow.alerts.isEmpty());
        assertTrue(shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void shareSendsTheLinkAndNavigationGoesToThePlace() {
        Activity a = open(KETTLE);
        a.findViewById(R.id.ivShare).performClick();
        // The started intent wraps the actual send intent in EXTRA_INTENT, as a chooser does.
        Intent send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Link of place\nhttps://maps.google.com/?cid=7300001", send.getStringExtra(Intent.EXTRA_TEXT));

        int[] buttons = {R.id.ivModeCar, R.id.ivModeWalking, R.id.ivModeBicycle};
        // Button i uses the mode letter at index i of "dwb": car uses d, walking uses w and
        // bicycle uses b. Each launch is pinned to the maps package.
        for (int i = 0; i < 3; i++) {
            a.findViewById(buttons[i]).performClick();
            Intent nav = nextStarted();
            assertEquals("google.navigation:q=40.705049,-74.025552&mode=" + "dwb".charAt(i), nav.getDataString());
            assertEquals("com.google.android.apps.maps", nav.getPackage());
        }
        select(a, R.id.menu_google_maps);
        // The menu's maps item starts a directions URL with the place's coordinates as the
        // destination address.
        assertEquals("http://maps.google.com/maps?f=d&daddr=40.705049,-74.025552", nextStarted().getDataString());
    }

    @Test
    public void aPlaceWithNoRouteStillShowsItsDetails() {
        grantLocation();
        // As the Remind Me list opens it, with no position: no road leads to 0,0.
        Activity a = open(place("HRB-REF-001", "Copper Kettle Bistro", "168 Mill Lane, Harrowby", 0, 0, 0));
        // The details come from the reference, so they still load even though no route is found.
        assertEquals("168 Mill Lane, Harrowby 40110", text(a, R.id.address));
        assertEquals("Monday: 11:30 AM – 10:00 PM", text(a, R.id.tvOpenCloseTime_mon));
    }

    @Test
    public void aPlaceWithNoOpeningHoursShowsItsPhoto() {
        Activity a = open(place("HRB-REF-042", "Harrowby Public Library", "121 Quarry Road, Harrowby", 40.692012, -74.000915, 2.3));
        ImageView photo = a.findViewById(R.id.ivPhoto);
        waitFor(() -> photo.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 64); // the stub's photo, not na
    }

    @Test
    public void withNoAnswerFromGoogleTheScreenStillOpens() {
        Constants.GOOGLE_API_URL = "http://127.0.0.1:1/maps/api/"; // offline: nothing answers
        Activity a = start(KETTLE);
        // Every shown dialog has to close after the failed loads. The name still appears because
        // it comes from the place in the intent.
        waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        assertEquals("Copper Kettle Bistro", text(a, R.id.tvPlacename));
    }

    @Test
    public void theScreenStoppedWhileItLoadsStillKnowsItsPlace() {
        Activity a = open(KETTLE);
        tapBookmark(a, R.string.do_u_want_to_add_to_bookmark);
        yes();
        waitFor(() -> bookmarkFilled(a));
        PausedExecutorService tasks = new PausedExecutorService();
        // Loads are held, so the screen can be stopped before they run and the bookmark lookup
        // still has to work afterwards.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        start(KETTLE);
        screen.pause().stop(); // the phone's Home key, before the loads have run
        tasks.runAll();
        idle();
        assertEquals(1, DataManager.getInstance().getCustomDialogSelection()); // the load found the bookmark
    }

    @Test
    public void leavingTheScreenBeforeItsAnswersStopsGpsAndDropsThemWithTheirDialogs() {
        grantLocation();
        PausedExecutorService tasks = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        start(KETTLE);
        // With the loads still held, destroying the screen has to unregister its GPS listeners and
        // close its dialogs at once.
        screen.pause().stop().destroy();
        assertTrue(shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty());
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse(d.isShowing());
        }
        // Running the held loads after destroy must not throw on the screen that is gone.
        tasks.runAll();
        idle(); // the answers come in after the screen has gone
    }

    @Test
    public void backFromDetailsReturnsToTheList() {
        Activity a = open(KETTLE);
        a.onBackPressed();
        // Advances the looper clock 500 ms so any delayed work posted by the back press runs
        // before isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(a.isFinishing());
    }

    // ---- the screen ----

    private static String at(LatLng p) {
        // Uses Double's default string form, so 40.7128 stays "40.7128", and the coordinate
        // assertions depend on that.
        return p.latitude + "," + p.longitude;
    }

    private static BeanPlace place(String reference, String name, String vicinity, double lat, double lon, double km) {
        BeanPlace p = new BeanPlace();
        p.setReference(reference);
        p.setPlaceName(name);
        p.setPlaceAddress(vicinity);
        p.setLatitude(lat);
        p.setLongitude(lon);
        p.setDist(km);
        return p;
    }

    /** Opens the place and waits for its loads. */
    private Activity open(BeanPlace place) {
        Activity a = start(place);
        // Waits until the type field is filled and the latest dialog is closed, which the comment
        // ties to the route load as well.
        waitFor(() -> !text(a, R.id.tvType).isEmpty() && !ShadowDialog.getLatestDialog().isShowing()); // and the route
        return a;
    }

    /** Leaves the last screen, opens this one as ShowingPlacesFragment.viewDetails does. */
    private Activity start(BeanPlace place) {
        if (screen != null) {
            // Destroying the previous screen first stops its listeners and dialogs from affecting
            // the next one.
            screen.pause().stop().destroy();
        }
        Boolean distancemode = true;
        Intent intent = new Intent(app, PlacesDetailsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        intent.putExtra("curlat", new GPSTracker(app).getLatitude());
        intent.putExtra("curlon", new GPSTracker(app).getLongitude());
        intent.putExtra("place", place);
        intent.putExtra("distancemode", distancemode);
        intent.putExtra("catImage", "restaurant");
        // The resource id is looked up by name, and getIdentifier returns 0 when no such mipmap
        // exists.
        intent.putExtra("img", app.getResources().getIdentifier("restaurant", "mipmap", app.getPackageName()));
        // Formatted with the default locale, so 1.86 becomes "1.86 Km".
        intent.putExtra("dist", String.format("%.2f", place.getDist()) + " Km");
        // setup runs create, start and resume, so the loads begin before this returns.
        screen = Robolectric.buildActivity(PlacesDetailsActivity.class, intent).setup();
        return screen.get();
    }

    private void grantLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Confirms the AlertMessage dialog, then waits until the menu shows Forget in place of Remind
     * Me.
     */
    private void remind(Activity a) {
        select(a, R.id.menu_remind_me);
        ok(R.string.AlertMessage);
        waitFor(() -> offers(a, R.id.menu_forgot_me));
    }

    private static Menu menu(Activity a) {
        // A fresh RoboMenu filled by the activity's own create and prepare callbacks gives the
        // menu as it would be shown right now.
        Menu menu = new RoboMenu(a);
        a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    private static boolean offers(Activity a, int id) {
        Menu menu = menu(a);
        // True only when the requested item is visible and its counterpart is hidden, so a menu
        // that shows both fails.
        int other = id == R.id.menu_remind_me ? R.id.menu_forgot_me : R.id.menu_remind_me;
        return menu.findItem(id).isVisible() && !menu.findItem(other).isVisible();
    }

    private static void select(Activity a, int id) {
        // Dispatches the item through the options panel as a real selection would, then idles so
        // posted dialogs appear.
        a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu(a).findItem(id));
        idle();
    }

    private static boolean bookmarkFilled(Activity a) {
        MenuItem item = menu(a).findItem(R.id.action_bookmark);
        // Compares the resource id the icon was created from, so the filled and plain bookmark
        // icons can be told apart.
        return item.isVisible() && shadowOf(item.getIcon()).getCreatedFromResId() == R.mipmap.ic_action_bookmark_filled;
    }

    private static void tapBookmark(Activity a, int message) {
        select(a, R.id.action_bookmark);
        assertEquals(a.getString(message), dialogMessage());
    }

    private static void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles after the click so the work it posts runs before the next check.
        idle();
    }

    private void ok(int message) {
        assertEquals(app.getString(message), dialogMessage());
        yes();
    }

    /** The names in the bookmarks or reminders table, which My Bookmarks and Remind Me list. */
    private String titles(boolean bookmarks) {
        DataBaseHelper db = new DataBaseHelper(app);
        Cursor c = bookmarks ? db.fetchBookmarkRecords() : db.fetchReminderRecords();
        StringBuilder s = new StringBuilder();
        for (; !c.isAfterLast(); c.moveToNext()) {
            // Looks up the "TITTLE" column by name and joins the names with commas; an empty table
            // gives "".
            s.append(s.length() == 0 ? "" : ",").append(c.getString(c.getColumnIndex("TITTLE")));
        }
        c.close();
        db.close();
        return s.toString();
    }

    private Intent nextStarted() {
        // Reads the application's record of started activities, which includes starts from any
        // screen.
        return shadowOf(app).getNextStartedActivity();
    }
}
