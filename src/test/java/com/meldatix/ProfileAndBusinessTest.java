/*
 * Drives the edit-profile, change-password and My Business screens under Robolectric against a
 * local stub server, checking both what each screen shows and what the server then holds. Each
 * test starts its own server, points the app's static web and Google API base URLs at it, and
 * binds the session to this test's application. An account is then registered and verified
 * directly over HTTP and logged in through the real login screen. Screens are reached the way a
 * user reaches them, through rows of the home screen's drawer, and are driven with the shared
 * Screens helpers. Server state is read back through the same small JSON-over-HTTP helper the
 * setup uses.
 */
package com.meldatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.meldatix.Screens.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.meldatix.Activities.ChangePasswordActivity;
import com.meldatix.Activities.EditProfileActivity;
import com.meldatix.Activities.HomeActivity;
import com.meldatix.Activities.LoginActivity;
import com.meldatix.Utils.AppSession;
import com.meldatix.Utils.Constants;
import com.meldatix.Utils.DataManager;
import com.meldatix.Utils.PasswordEncryptionHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Scanner;

import stubserver.StubServer;

/** Edit profile, change password and My Business, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class ProfileAndBusinessTest {

    /**
     * The one password every account here is registered with: registerAndLogIn sends its SHA-512
     * hash to the server, while logIn types it in plain into the login screen.
     */
    private static final String PWD = "secret123";
    private StubServer server;
    /**
     * Bound in start to the test application, so assertions on it read what the screens just wrote
     * there.
     */
    private AppSession session;

    @Before
    public void start() throws Exception {
        server = StubServer.start();
        // The static base URLs are pointed at this test's server before any screen is built, so
        // the requests of screens built afterwards reach it.
        Constants.WEB_BASE_URL = server.getWebBaseUrl();
        Constants.GOOGLE_API_URL = server.getGoogleApiUrl();
        AppSession.sharedPreferences = null;   // the session of this test's application
        session = AppSession.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void stop() {
        // Each test starts its own server in start, so the server is stopped after every test,
        // including a failing one.
        server.stop();
    }

    @Test
    public void editProfileSavesNameAndPhoneOnTheServerAndInTheSession() throws Exception {
        registerAndLogIn("ann");
        EditProfileActivity a = Robolectric.buildActivity(EditProfileActivity.class, fromDrawer(4, EditProfileActivity.class)).setup().get();
        // Six digits fail the screen's phone-length check, so the update is refused with the
        // phone-length message, read right after the click.
        type(a, R.id.etPhone, "555123");
        click(a, R.id.btnUpdateProfile);
        assertEquals(a.getString(R.string.str_enter_phn_nub_lmt), dialogMessage());

        type(a, R.id.etFName, "Annie");
        type(a, R.id.etPhone, "5559876543");
        click(a, R.id.btnUpdateProfile);
        // The success message appears only once the server has answered, hence waitForDialog here
        // rather than an immediate read as above.
        waitForDialog(a.getString(R.string.str_profile_updated));
        pressOk();
        // Pressing OK on the success dialog closes the screen.
        assertTrue(a.isFinishing());
        assertEquals("Annie", session.getFname());

        // The session's copies are blanked, so the name and phone seen after the next log-in can
        // only come from the server's answer.
        session.setFname("");
        session.setPhoneNumber("");
        logIn("ann", PWD);
        assertEquals(HomeActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("Annie", session.getFname());
        assertEquals("5559876543", session.getPhoneNumber());
    }

    @Test
    public void changePasswordChecksTheOldOneLogsOutAndTheNewOneLogsIn() throws Exception {
        registerAndLogIn("bob");
        ChangePasswordActivity a = Robolectric.buildActivity(ChangePasswordActivity.class, fromDrawer(5, ChangePasswordActivity.class)).setup().get();
        type(a, R.id.etOldPassword, "wrongpass1");
        type(a, R.id.etNewPassword, "newpass456");
        type(a, R.id.etConfirmPassword, "newpass456");
        click(a, R.id.btnSave);
        // A wrong old password is refused with its own message and the screen stays open, so the
        // same fields can be corrected below.
        assertEquals(a.getString(R.string.plz_enter_currect_old_password), dialogMessage());

        // Only the old password is retyped; the new and confirm fields keep the values typed
        // above.
        type(a, R.id.etOldPassword, PWD);
        click(a, R.id.btnSave);
        // A successful change sends the user to the login screen and sets the session's user id to
        // -1.
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(-1, session.getUserID());

        // The old password is now refused by the server with its message, and only the new one
        // reaches the home screen.
        logIn("bob", PWD);
        waitForDialog("Incorrect password");
        logIn("bob", "newpass456");
        assertEquals(HomeActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void myBusinessIsRegisteredShownReadOnlyAndUpdated() throws Exception {
        registerAndLogIn("cat");
        // Permission plus a last GPS fix give the new business its coordinates; the nearby search
        // further down queries the same point to find it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(40.7128);
        here.setLongitude(-74.0060);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        // My Business opens as a fragment inside the home screen, so its views are found through
        // this activity.
        HomeActivity a = Robolectric.buildActivity(HomeActivity.class).setup().get();
        openMyBusiness(a);
        click(a, R.id.btnRegister);
        // With every field empty the logo message is the one shown, so the logo is checked before
        // the other fields.
        assertEquals(a.getString(R.string.str_add_business_icon), dialogMessage());

        pickLogo(a);
        type(a, R.id.etBusinessName, "Cafe Uno");
        type(a, R.id.etAddress, "1 Main St, New York");
        type(a, R.id.tvBusinessCategory, "Cafe");
        type(a, R.id.etWebsite, "http://cafeuno.example.com");
        type(a, R.id.etPhoneNumberOne, "5551112222");
        // Times are set through the real time picker; 9:05 is stored as "9:5", unpadded, while
        // 18:30 later reads back as "18:30".
        setTime(a, R.id.tvOpeningTime, 9, 5);
        setTime(a, R.id.tvClosingTime, 18, 30);
        click(a, R.id.btnRegister);
        // Every field is filled except the second work phone, so its message is the one shown.
        assertEquals(a.getString(R.string.str_enter_wrk_phn_nu2), dialogMessage());

        type(a, R.id.etPhoneNumberTwo, "5553334444");
        click(a, R.id.btnRegister);
        // Two dialogs come in turn: the business-added one is awaited only after the map one has
        // been dismissed.
        waitForDialog(a.getString(R.string.str_added_business_on_google_map));
        pressOk();
        waitForDialog(a.getString(R.string.str_added_business));
        JSONObject stored = business();
        // The category was typed as "Cafe" and is stored lowercased.
        assertEquals("cafe", stored.getString("bus_category"));
        assertEquals("9:5", stored.getString("open_time_from"));
        // The stub's nearby search at the business's point with type cafe lists it first, which
        // shows it was also added on the map side.
        JSONObject nearby = http(server.getGoogleApiUrl() + "place/nearbysearch/json?location=40.7128,-74.0060&rankby=distance&types=cafe", null);
        assertEquals("Cafe Uno", nearby.getJSONArray("results").getJSONObject(0).getString("name"));

        // Reopening loads the saved business; the logo arrives after a delay, so both the name and
        // the image are awaited before checking.
        openMyBusiness(a);
        waitFor(() -> text(a, R.id.etBusinessName).equals("Cafe Uno")
                && ((ImageView) a.findViewById(R.id.ivBusinessLogo)).getDrawable() != null);
        assertEquals("18:30", text(a, R.id.tvClosingTime));
        // The fields are read-only until the edit menu item is clicked, which enables them and
        // shows the update button.
        assertFalse(a.findViewById(R.id.etBusinessName).isEnabled());
        assertTrue(shadowOf(a).clickMenuItem(R.id.id_menu_edit));
        idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnUpdate).getVisibility());
        // Only the name changes and no logo is picked again before updating.
        type(a, R.id.etBusinessName, "Cafe Uno Deli");
        click(a, R.id.btnUpdate);
        waitForDialog(a.getString(R.string.str_updated_business));
        JSONObject updated = business();
        assertEquals("Cafe Uno Deli", updated.getString("bus_title"));
        assertTrue(updated.getString("bus_image").endsWith("?v=1"));   // the logo kept, not sent again
        assertEquals("Cafe Uno Deli", session.getBusinessTitle());
    }

    @Test
    public void turningThePhoneBeforeTheAnswerCrashesNothing() throws Exception {
        registerAndLogIn("dee");
        // Each screen is clicked and then recreated while its request is still pending; the test
        // passes when the old instance's progress dialog closes and nothing throws meanwhile.
        ActivityController<EditProfileActivity> e = Robolectric.buildActivity(EditProfileActivity.class, fromDrawer(4, EditProfileActivity.class)).setup();
        type(e.get(), R.id.etPhone, "5559876543");
        clickAndTurn(e, R.id.btnUpdateProfile);

        ActivityController<ChangePasswordActivity> p = Robolectric.buildActivity(ChangePasswordActivity.class, fromDrawer(5, ChangePasswordActivity.class)).setup();
        type(p.get(), R.id.etOldPassword, PWD);
        type(p.get(), R.id.etNewPassword, "newpass456");
        type(p.get(), R.id.etConfirmPassword, "newpass456");
        clickAndTurn(p, R.id.btnSave);

        // A business is posted directly, and the id of the first busDetails entry in the answer
        // goes into the session, so My Business fetches it as soon as it opens.
        session.setBusinessID(http(server.getWebBaseUrl() + "pbusiness/postbusiness", new JSONObject()
                .put("user_id", session.getUserID()).put("bus_title", "Cafe Uno")).getJSONArray("busDetails").getJSONObject(0).getInt("id"));
        ActivityController<HomeActivity> h = Robolectric.buildActivity(HomeActivity.class).setup();
        ((ListView) h.get().findViewById(R.id.left_drawer)).performItemClick(null, 3, 3);
        h.get().getSupportFragmentManager().executePendingTransactions();   // My Business asks for the business
        // Right after the transaction the latest dialog is the fetching one; after the recreate
        // the test waits until it is no longer showing.
        Dialog fetching = ShadowDialog.getLatestDialog();
        h.recreate();
        waitFor(() -> !fetching.isShowing());
    }

    // ---- the screens, as a user drives them ----

    /** A verified account made on the stub server, then logged in through the log-in screen. */
    private void registerAndLogIn(String user) throws Exception {
        String email = user + "@example.com";
        // The server receives the SHA-512 hash of PWD, while logIn types PWD in plain; the log-in
        // below succeeds only if the two agree on the server.
        http(server.getWebBaseUrl() + "user/registration", new JSONObject().put("userID", "0")
                .put("userName", user).put("email", email).put("firstName", "First")
                .put("mobileNumber", "5550000000").put("userPWD", PasswordEncryptionHelper.get_SHA_512_SecurePassword(PWD)));
        // The account is verified with the code the stub server last issued for this email.
        http(server.getWebBaseUrl() + "user/verifyOTPFirstTime", new JSONObject().put("email", email).put("otp", server.lastCode(email)));
        logIn(user, PWD);
        // Reaching the home screen is the proof that the log-in succeeded.
        assertEquals(HomeActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    private void logIn(String user, String password) {
        // DataManager is a shared instance, so its sign-up selection is set to 0 before each login
        // screen is set up.
        DataManager.getInstance().setSignUpselected(0);
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Runs the work the screen posted during setup before the fields are typed into.
        idle();
        type(a, R.id.edit_username, user);
        type(a, R.id.edit_password, password);
        click(a, R.id.btnLogin);
    }

    /** My Business from the drawer, in HomeActivity's container. */
    private static void openMyBusiness(HomeActivity a) {
        ((ListView) a.findViewById(R.id.left_drawer)).performItemClick(null, 3, 3);
        // Row 3 of the drawer; idling lets the fragment transaction that shows My Business run.
        idle();
    }

    /** The screen a drawer row of the home screen starts. */
    private static Intent fromDrawer(int row, Class<?> screen) {
        // A separate home screen is built only to learn the Intent its drawer row starts; callers
        // build the target screen from that Intent, so any extras it carries are kept.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((ListView) home.findViewById(R.id.left_drawer)).performItemClick(null, row, row);
        Intent started = nextStarted();
        // If the drawer's row order changes, the test fails here rather than later in an unrelated
        // screen.
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return started;
    }

    private void pickLogo(Activity a) throws Exception {
        File logo = File.createTempFile("logo", ".png");
        // The source path is relative, so the test depends on being run with the module directory
        // as its working directory.
        Files.copy(Paths.get("src/main/res/mipmap/ic_map_pin.png"), logo.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Set before the provider is registered, so the first query already answers with this
        // file.
        Gallery.path = logo.getPath();
        // Registers Gallery under the authority "gallery", the one named by the content URI handed
        // back below.
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        click(a, R.id.ivBusinessLogo);
        // Clicking the logo must start a pick activity for a result; the test answers it itself
        // instead of opening a gallery.
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/1")));
        idle();
    }

    /** The picked image's row, as the gallery's provider answers it. */
    public static class Gallery extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself; the test passes the
         * file path in through this field.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // The row holds one value, so the caller must ask for exactly one column: MatrixCursor
            // rejects a row whose length differs from its column count.
            MatrixCursor cursor = new MatrixCursor(columns);
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private static void setTime(Activity a, int id, int hour, int minute) {
        click(a, id);
        // The click opens a time picker, which is the latest dialog; its positive button applies
        // the updated time.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The business of the session's id, as the server holds it. */
    private JSONObject business() throws Exception {
        // Looks the business up by the id kept in the session and returns the first busDetails
        // entry of the answer.
        return http(server.getWebBaseUrl() + "pbusiness/fatchBusData", new JSONObject().put("bus_id", session.getBusinessID()))
                .getJSONArray("busDetails").getJSONObject(0);
    }

    private static JSONObject http(String url, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // A null body sends no content; with a body, turning output on makes HttpURLConnection
        // send a POST.
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        // The \A delimiter makes the whole answer a single token; a non-success status makes
        // getInputStream throw, and an empty answer makes next throw.
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
            return new JSONObject(in.useDelimiter("\\A").next());
        }
    }
}
