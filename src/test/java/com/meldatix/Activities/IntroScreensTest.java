/*
 * Tests ViewPagerActivity's three-page intro, which advances by itself and moves its radio
 * indicator, and its guest, log-in and sign-up buttons; also AppIntroductionActivity's bullets and
 * skip link. Each ViewPagerActivity built through start is recorded so stopTimers can cancel its
 * swipeTimer after the test; the guest test builds its own controller and stops the timer by
 * destroying the activity. Tests idle the main looper after a change so posted page and indicator
 * updates apply before the asserts.
 */
package com.meldatix.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.meldatix.R;
import com.meldatix.Utils.AppSession;
import com.meldatix.Utils.DataManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
public class IntroScreensTest {

    private final List<ViewPagerActivity> started = new ArrayList<>();

    @Before
    public void freshSession() {
        AppSession.sharedPreferences = null; // AppSession keeps the first test's preferences otherwise
    }

    @After
    public void stopTimers() {
        // The intro's timer runs until the activity is destroyed; stop it so it posts nothing into later tests.
        for (ViewPagerActivity a : started) {
            // Cancelling a Timer that is already cancelled has no effect.
            a.swipeTimer.cancel();
        }
    }

    private ViewPagerActivity start() {
        ViewPagerActivity a = Robolectric.buildActivity(ViewPagerActivity.class).setup().get();
        started.add(a);
        return a;
    }

    private static void idle() {
        // Runs everything posted to the main looper, including the page changes the timer posts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Only pages the ViewPager has created are children; with the default offscreen limit of one,
     * page 0 holds pages 0 and 1, so callers test membership rather than position.
     */
    private static List<String> pageTexts(ViewPager pager) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            texts.add(((TextView) pager.getChildAt(i).findViewById(R.id.tv_step_description)).getText().toString());
        }
        return texts;
    }

    /**
     * Exactly one button must be checked: for page2, page1 and page3 must be unchecked and page2
     * checked.
     */
    private static void assertChecked(ViewPagerActivity a, int checkedId) {
        for (int id : new int[] {R.id.page1, R.id.page2, R.id.page3}) {
            assertEquals(id == checkedId, ((RadioButton) a.findViewById(id)).isChecked());
        }
    }

    @Test
    public void pagesAdvanceByThemselvesAndTheIndicatorFollows() throws Exception {
        ViewPagerActivity a = start();
        idle();
        ViewPager pager = (ViewPager) a.findViewById(R.id.threepanelpager);
        assertEquals(3, pager.getAdapter().getCount());
        assertTrue(pageTexts(pager).contains("Finding Places 'Nearby' has never been this Easier and Faster"));
        assertChecked(a, R.id.page1);

        // The timer shows page 0 at 1 s and moves to page 1 at 4 s.
        for (int i = 0; i < 140 && pager.getCurrentItem() != 1; i++) {
            // Up to 140 polls of 50 ms, 7 s in all, give margin over the 4 s move; real sleeping
            // is needed because the Timer runs on its own thread and its posts apply only when
            // idle runs.
            Thread.sleep(50);
            idle();
        }
        assertEquals(1, pager.getCurrentItem());
        assertChecked(a, R.id.page2);

        // A manual page change must move the indicator too.
        pager.setCurrentItem(2);
        idle();
        assertChecked(a, R.id.page3);
        // Page 2's view exists only after the move, so its text is checked here.
        assertTrue(pageTexts(pager).contains("Near me quickly identifies your position and allow you to choose nearest Bank,Bar,Malls,Bus stations etc."));
    }

    @Test
    public void guestClearsTheAccountAndOpensHome() {
        ActivityController<ViewPagerActivity> intro = Robolectric.buildActivity(ViewPagerActivity.class).setup();
        ViewPagerActivity a = intro.get();
        AppSession session = AppSession.getInstance(a);
        // Non-empty values, so the asserts below show the guest button cleared them.
        session.setUserProfile("{\"name\":\"Ann\"}");
        session.setPassword("secret");
        a.findViewById(R.id.btnLoginAsGuest).performClick();

        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals("com.meldatix.Activities.HomeActivity", started.getComponent().getClassName());
        assertTrue(session.isGuest());
        assertEquals("", session.getUserProfile());
        assertEquals("", session.getPassword());
        assertTrue(a.isFinishing());

        // Destroyed, the intro's timer is stopped: it takes no more tasks.
        intro.destroy();
        // java.util.Timer throws IllegalStateException when scheduling on a cancelled timer, so
        // this proves destroy cancelled it.
        assertThrows(IllegalStateException.class, () -> a.swipeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 0));
    }

    @Test
    public void logInAndSignUpOpenLoginWithTheStoredChoice() {
        // Indexed by choice: 0 is the log-in button, 1 the sign-up button.
        int[] buttons = {R.id.llLogIn, R.id.llSignUp};
        for (int choice = 0; choice < 2; choice++) {
            // The stored value starts opposite to the expected one, so the assert shows the click
            // wrote it: choice 0 starts at 1, clicks llLogIn and must end at 0.
            DataManager.getInstance().setSignUpselected(1 - choice);
            ViewPagerActivity a = start();
            a.findViewById(buttons[choice]).performClick();

            Intent started = shadowOf(a).getNextStartedActivity();
            assertEquals("com.meldatix.Activities.LoginActivity", started.getComponent().getClassName());
            assertEquals(choice, DataManager.getInstance().getSignUpselected());
            assertTrue(a.isFinishing());
            assertFalse(AppSession.getInstance(a).isGuest());
        }
    }

    @Test
    public void appIntroductionBulletsFollowThePagesAndSkipOpensLogin() {
        AppIntroductionActivity a = Robolectric.buildActivity(AppIntroductionActivity.class).setup().get();
        idle();
        ViewPager pager = (ViewPager) a.findViewById(R.id.hicvp);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("Find where you are on the map", ((TextView) ((ViewGroup) pager.getChildAt(0)).findViewById(R.id.tvDetail)).getText().toString());

        // false skips the smooth scroll, so the page is selected at once.
        pager.setCurrentItem(2, false);
        idle();
        int[] bullets = {R.id.ivBullet1, R.id.ivBullet2, R.id.ivBullet3};
        for (int i = 0; i < 3; i++) {
            ImageView bullet = (ImageView) a.findViewById(bullets[i]);
            // Compares the resource each bullet's drawable came from: only the third bullet, for
            // page 2, is active.
            assertEquals(i == 2 ? R.mipmap.bullet_active : R.mipmap.bullet, shadowOf(bullet.getDrawable()).getCreatedFromResId());
        }

        a.findViewById(R.id.tvSkip).performClick();
        // Skip goes straight to the login screen and closes the introduction.
        assertEquals("com.meldatix.Activities.LoginActivity", shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }
}
