/*
 * Tests HomeActivity's drawer for a guest and for log out. Each test starts from a fresh session,
 * builds Home, opens the drawer and taps rows by position. Row 0 shows a guest the guest message
 * and starts nothing. Row 8 is Log out, which clears the login flag and profile, opens the intro
 * pager and finishes Home.
 */
package com.meldatix.Activities;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.widget.ListView;
import android.widget.TextView;

import com.meldatix.R;
import com.meldatix.Utils.AppSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tall w360dp-h1000dp screen lets the ListView lay out every row; ListView makes child views
 * only for visible rows, and getChildAt(8) needs the Log out row to exist.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class HomeActivityTest {

    private HomeActivity activity;
    private ListView drawer;

    @Before
    public void setUp() {
        // Forces AppSession to reload its preferences, so no session state from an earlier test
        // leaks in.
        AppSession.sharedPreferences = null;
        activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START);
        // Lets the drawer settle open before any row is tapped, as it would be for a user.
        shadowOf(Looper.getMainLooper()).idle();
        drawer = (ListView) activity.findViewById(R.id.left_drawer);
    }

    @After
    public void tearDown() {
        AppSession.sharedPreferences = null;
    }

    private void tapRow(int position) {
        // Passes the row's own view, its position, and an id equal to the position.
        drawer.performItemClick(drawer.getChildAt(position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aGuestGetsTheMessageForAccountRows() {
        // The guest flag is set after Home is built, so the test depends on Home reading it at tap
        // time.
        AppSession.getInstance(activity).setisGuest(true);
        tapRow(0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.guest_user_msg),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The refusal starts no activity.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void logOutClearsTheSessionAndReturnsToTheIntro() {
        // Set beforehand so the asserts below show that log out cleared them.
        AppSession.getInstance(activity).setisLogin(true);
        AppSession.getInstance(activity).setUserProfile("ann");
        // Checks that row 8 really is Log out before tapping it.
        assertEquals(activity.getString(R.string.drawer_log_out),
                ((TextView) drawer.getChildAt(8).findViewById(R.id.tvDrawerItem)).getText().toString());
        tapRow(8);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewPagerActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertFalse(AppSession.getInstance(activity).isLogin());
        assertEquals("", AppSession.getInstance(activity).getUserProfile());
    }
}
