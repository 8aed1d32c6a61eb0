/*
 * Drives the sign-up, code, log-in and forgot-password screens through Robolectric against a
 * StubServer started fresh for each test, so accounts never carry over between tests.
 * server.lastCode gives the code the stub mailed to an address, and null proves nothing was sent.
 * The private helpers fill and submit forms as a user would; signUp is the shared setup for tests
 * that need an existing, still unverified account. DataManager's sign-up selection picks the page
 * LoginActivity opens on: 0 for log-in, 1 for sign-up.
 */
package com.meldatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.meldatix.Screens.*;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;

import com.meldatix.Activities.ActivityVerifyOTP;
import com.meldatix.Activities.ChangeForgotPasswordActivity;
import com.meldatix.Activities.ForgotPasswordActivity;
import com.meldatix.Activities.HomeActivity;
import com.meldatix.Activities.LoginActivity;
import com.meldatix.Utils.AppSession;
import com.meldatix.Utils.Constants;
import com.meldatix.Utils.DataManager;
import com.meldatix.Utils.PasswordEncryptionHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;


import stubserver.StubServer;

/** Sign up, verify the code, log in and forgot password, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    /**
     * Nine characters with letters and digits, so it meets PasswordHelper's rule; "secret124"
     * elsewhere differs only in its last digit.
     */
    private static final String PWD = "secret123";
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start();
        // Set before any activity is built, so every request the screens make in this test goes to
        // this server.
        Constants.WEB_BASE_URL = server.getWebBaseUrl();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void signUpMailsACodeAndOpensTheCodeScreen() {
        LoginActivity a = openLogin(1);
        // The confirm value differs from PWD, so the form's mismatch check fires.
        fillSignUp(a, "ann", "ann@example.com", "secret124");
        click(a, R.id.btnSignUp);
        assertEquals(a.getString(R.string.plz_enter_correct_confirm_password), dialogMessage());
        // The mismatch is caught before any request, so no code is recorded for the address.
        assertNull(server.lastCode("ann@example.com"));

        // Only the confirm field changes; the rest of the form stays as filled.
        type(a, R.id.etConfirm_password, PWD);
        Intent otp = submitSignUp(a);
        assertEquals(ActivityVerifyOTP.class.getName(), otp.getComponent().getClassName());
        assertEquals("ann@example.com", otp.getStringExtra("email"));
        // The login screen finishes once the code screen has opened.
        assertTrue(server.lastCode("ann@example.com") != null && a.isFinishing());
    }

    @Test
    public void aTakenUserNameIsRefusedAndNothingIsSent() {
        // The account must exist before the second form reuses its user name.
        signUp("dan", "dan@example.com");
        LoginActivity a = openLogin(1);
        fillSignUp(a, "dan", "dan2@example.com", PWD);
        // Leaving the user name field already asks the server and shows the taken message, before
        // any submit.
        assertEquals(a.getString(R.string.str_user_name_already_exist), dialogMessage());
        click(a, R.id.btnSignUp);
        // Submitting anyway shows the server's own refusal text.
        assertEquals("Username or Email already exist", dialogMessage());
        // No code is mailed to the second address.
        assertNull(server.lastCode("dan2@example.com"));
    }

    @Test
    public void theMailedCodeVerifiesTheAccount() {
        Intent otp = signUp("eve", "eve@example.com");
        ActivityVerifyOTP v = Robolectric.buildActivity(ActivityVerifyOTP.class, otp).setup().get();
        submitCode(v, "12345");
        // A code the stub did not mail is refused, and the screen stays open for the retry below.
        waitForDialog("Invalid OTP");

        submitCode(v, server.lastCode("eve@example.com"));
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        // After verification the login screen is set to open on its log-in page.
        assertEquals(0, DataManager.getInstance().getSignUpselected());
    }

    @Test
    public void logInReachesHomeWithTheSessionAndRemembersTheUser() {
        signUp("bob", "bob@example.com");
        logIn("bob", PWD, true);
        Intent otp = nextStarted();
        // The account was never verified, so logging in leads to the code screen instead of Home.
        assertEquals(ActivityVerifyOTP.class.getName(), otp.getComponent().getClassName());
        submitCode(Robolectric.buildActivity(ActivityVerifyOTP.class, otp).setup().get(), server.lastCode("bob@example.com"));
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());

        logIn("bob", "wrongpass1", false);
        waitForDialog("Incorrect password");

        AppSession session = AppSession.getInstance(RuntimeEnvironment.getApplication());
        // Sentinel values, so the asserts below prove the successful login wrote the session.
        session.setUserID(-1);
        session.setCity("");
        logIn("bob", PWD, true);
        assertEquals(HomeActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The account is the only one on this test's fresh server and is expected to have ID 1.
        assertEquals(1, session.getUserID());
        // Lyon is the city fillSignUp typed at sign-up.
        assertEquals("Lyon", session.getCity());
        assertEquals("bob", session.getUserProfile());
        // The session keeps the SHA-512 hex of the password, not its text.
        assertEquals(PasswordEncryptionHelper.get_SHA_512_SecurePassword(PWD), session.getPassword());

        // With remember ticked, reopening the login page refills the user name and the plain
        // password and ticks the box again.
        LoginActivity again = openLogin(0);
        assertEquals("bob", text(again, R.id.edit_username));
        assertEquals(PWD, text(again, R.id.edit_password));
        assertTrue(((CheckBox) again.findViewById(R.id.cb_remember_me)).isChecked());
    }

    @Test
    public void forgotPasswordSetsANewPasswordWithTheMailedCode() {
        signUp("cid", "cid@example.com");
        ForgotPasswordActivity f = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        type(f, R.id.etEmailForgot, "cid@example.com");
        click(f, R.id.btnSubmit);
        Intent change = nextStarted();
        assertEquals(ChangeForgotPasswordActivity.class.getName(), change.getComponent().getClassName());
        assertEquals("cid@example.com", change.getStringExtra("email"));

        ChangeForgotPasswordActivity c = Robolectric.buildActivity(ChangeForgotPasswordActivity.class, change).setup().get();
        // The mailed code goes into the old-password field.
        type(c, R.id.etOldPassword, server.lastCode("cid@example.com"));
        type(c, R.id.etNewPassword, "newpass456");
        type(c, R.id.etConfirmPassword, "newpass456");
        click(c, R.id.btnSave);
        // Waits until the server has accepted the change and the screen has closed, before any
        // login is tried.
        waitFor(c::isFinishing);

        // The sign-up password no longer works.
        logIn("cid", PWD, false);
        waitForDialog("Incorrect password");
        logIn("cid", "newpass456", false);
        assertEquals(HomeActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void turningThePhoneBeforeTheAnswerCrashesNothing() {
        // Each block clicks and turns the screen with the request still pending; with no
        // assertions, the test passes when nothing throws.
        DataManager.getInstance().setSignUpselected(1);
        ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).setup();
        fillSignUp(c.get(), "fay", "fay@example.com", PWD);
        clickAndTurn(c, R.id.btnSignUp);

        DataManager.getInstance().setSignUpselected(0);
        c = Robolectric.buildActivity(LoginActivity.class).setup();
        type(c.get(), R.id.edit_username, "fay");
        type(c.get(), R.id.edit_password, PWD);
        clickAndTurn(c, R.id.btnLogin);

        // Built with the email extra the forgot-password screen would pass.
        ActivityController<ChangeForgotPasswordActivity> f = Robolectric.buildActivity(ChangeForgotPasswordActivity.class,
                new Intent().putExtra("email", "fay@example.com")).setup();
        type(f.get(), R.id.etOldPassword, "123456");
        type(f.get(), R.id.etNewPassword, "newpass456");
        type(f.get(), R.id.etConfirmPassword, "newpass456");
        clickAndTurn(f, R.id.btnSave);
        server.stop();   // no answer but an error
        // With the server gone, this save can only end in the error path, which must also survive
        // the turn.
        clickAndTurn(f, R.id.btnSave);
    }

    // ---- the screens, as a user drives them ----

    private LoginActivity openLogin(int page) {
        // 0 opens the log-in page, 1 the sign-up page.
        DataManager.getInstance().setSignUpselected(page);
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Lets work posted during setup finish before fields are typed into.
        idle();
        return a;
    }

    /** Fills the sign-up form; leaving the email and user name fields runs their checks. */
    private void fillSignUp(Activity a, String user, String email, String confirm) {
        type(a, R.id.etFName, "Ann");
        type(a, R.id.etLName, "Lee");
        // Focus moves to the phone field afterwards, which runs the email check.
        leave(a, R.id.etEmail, email, R.id.etPhone);
        type(a, R.id.etPhone, "5551234567");
        // Focus moves to the country field afterwards, which runs the user name check.
        leave(a, R.id.etUserName, user, R.id.etCountry);
        type(a, R.id.etCountry, "France");
        type(a, R.id.etState, "Rhone");
        type(a, R.id.etCity, "Lyon");
        type(a, R.id.etPassword, PWD);
        // Taken as a parameter so a test can make it differ from PWD.
        type(a, R.id.etConfirm_password, confirm);
        ((CheckBox) a.findViewById(R.id.cbterms_conditions)).setChecked(true);
    }

    private Intent submitSignUp(Activity a) {
        click(a, R.id.btnSignUp);
        // The answer arrives asynchronously, so the success dialog has to be waited for before its
        // button is pressed.
        waitForDialog(a.getString(R.string.str_sign_up_successfully));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Pressing OK starts the code screen, whose intent is returned.
        return nextStarted();
    }

    private Intent signUp(String user, String email) {
        LoginActivity a = openLogin(1);
        fillSignUp(a, user, email, PWD);
        // The code is never entered here, so the account is left unverified.
        return submitSignUp(a);
    }

    private void logIn(String user, String password, boolean remember) {
        // Log-in page.
        LoginActivity a = openLogin(0);
        type(a, R.id.edit_username, user);
        type(a, R.id.edit_password, password);
        ((CheckBox) a.findViewById(R.id.cb_remember_me)).setChecked(remember);
        // The result is not awaited here; callers wait through nextStarted or waitForDialog.
        click(a, R.id.btnLogin);
    }

    private void submitCode(Activity v, String code) {
        type(v, R.id.etVerifyOtp, code);
        click(v, R.id.btnSubmit);
    }

    private void leave(Activity a, int id, String text, int nextId) {
        // The field takes focus first, so moving focus away afterwards counts as leaving it.
        a.findViewById(id).requestFocus();
        type(a, id, text);
        a.findViewById(nextId).requestFocus();
        // Waits until no progress dialog is showing, which means the check's request has been
        // answered; no dialog at all also passes.
        waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return !(d instanceof ProgressDialog && d.isShowing());
        });
    }
}
