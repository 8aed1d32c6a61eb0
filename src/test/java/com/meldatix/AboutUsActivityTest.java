/*
 * Checks that tapping drawer row 7 in HomeActivity starts AboutUsActivity and that the screen
 * shows the app name, the version and the "About Us" title. The About screen is built from the
 * exact intent Home recorded, so any extras Home adds reach it as they would on a device.
 */
package com.meldatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.meldatix.Activities.AboutUsActivity;
import com.meldatix.Activities.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutUsActivityTest {

    /**
     * Depth-first search for a TextView whose text equals the given string exactly; isShown also
     * requires the view and all its ancestors to be visible.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    @Test
    public void showsTheAppNameAndVersion() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((ListView) home.findViewById(R.id.left_drawer)).performItemClick(null, 7, 7);
        // Robolectric records the intent instead of launching it; a click that started nothing
        // returns null and fails at getComponent.
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(AboutUsActivity.class.getName(), started.getComponent().getClassName());
        AboutUsActivity activity = Robolectric.buildActivity(AboutUsActivity.class, started).setup().get();
        // Runs work posted during setup so the views hold their final text before they are
        // searched.
        shadowOf(Looper.getMainLooper()).idle();
        View container = activity.findViewById(R.id.container);
        assertTrue(shows(container, "Meldatix"));
        assertTrue(shows(container, "Version 1.0"));
        assertEquals("About Us", activity.getSupportActionBar().getTitle().toString());
    }
}
