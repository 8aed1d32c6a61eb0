/*
 * Tests the How to use screen the way a user reaches it. Each test opens the home screen and taps
 * the drawer row that starts HelpActivity. It builds that activity from the captured intent, reads
 * list rows through the adapter, and taps one to read the dialog it shows. The tests change the
 * JVM default locale, so restoreLocale puts the saved value back after every test; otherwise later
 * tests would inherit English or Spanish.
 */
package com.meldatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.meldatix.Activities.HelpActivity;
import com.meldatix.Activities.HomeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    /**
     * Captured when the test instance is created, before the test body runs, so it holds the
     * locale that was in force when the test started.
     */
    private final Locale original = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(original);
    }

    /** Opens How to use from the home screen's drawer row. */
    private ListView openHelp() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((ListView) home.findViewById(R.id.left_drawer)).performItemClick(null, 6, 6);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), started.getComponent().getClassName());
        HelpActivity activity = Robolectric.buildActivity(HelpActivity.class, started).setup().get();
        // Runs the work the activity posted during setup before the title and list are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("How to use", activity.getSupportActionBar().getTitle().toString());
        return (ListView) activity.findViewById(R.id.lv1);
    }

    private String rowTitle(ListView lv, int position, String number) {
        // Builds a fresh row from the adapter with no recycled view, so the check does not depend
        // on which children the ListView has laid out. Step numbers start at 1, so position 3
        // shows "4".
        View row = lv.getAdapter().getView(position, null, lv);
        assertEquals(number, ((TextView) row.findViewById(R.id.tv_step_count)).getText().toString());
        return ((TextView) row.findViewById(R.id.helpcontents)).getText().toString();
    }

    /** Taps the topic at position and returns the dialog's title and message. */
    private String[] tap(ListView lv, int position) {
        // Passes a freshly built row view and the adapter's id for that position, the same
        // arguments a real tap would supply to the item click listener.
        lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, lv.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
        // ShadowDialog keeps the most recently shown dialog, and the cast expects the support
        // library AlertDialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return new String[]{
                ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString(),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString()};
    }

    @Test
    public void listsElevenNumberedTopicsAndTheFourthShowsItsText() {
        Locale.setDefault(Locale.ENGLISH);
        ListView lv = openHelp();
        ListAdapter adapter = lv.getAdapter();
        assertEquals(11, adapter.getCount());
        assertEquals("How to use Amazing 3D map", rowTitle(lv, 0, "1"));
        assertEquals("How To Search", rowTitle(lv, 3, "4"));
        assertEquals("See Results in Either List or Map", rowTitle(lv, 10, "11"));

        String[] shown = tap(lv, 3);
        assertEquals("How To Search", shown[0]);
        // The dialog text is passed as the assertion message, so a failure prints what the dialog
        // actually said.
        assertTrue(shown[1], shown[1].startsWith("Tap a category on the Home page"));
    }

    @Test
    @Config(qualifiers = "es")
    public void spanishDeviceGetsSpanishTitlesAndText() {
        // The Config qualifier selects Spanish resources, and this line also sets the JVM default,
        // so code that reads Locale.getDefault sees Spanish too.
        Locale.setDefault(new Locale("es"));
        ListView lv = openHelp();
        assertEquals("C\u00f3mo utilizar un mapa Amazing 3D", rowTitle(lv, 0, "1"));
        assertEquals("Mapa con la ruta m\u00e1s corta", rowTitle(lv, 9, "10"));

        String[] shown = tap(lv, 3);
        assertEquals("C\u00f3mo buscar", shown[0]);
        assertTrue(shown[1], shown[1].startsWith("Toque una categor"));
        assertTrue(shown[1], shown[1].contains("de ese tipo cerca de su"));
    }
}
