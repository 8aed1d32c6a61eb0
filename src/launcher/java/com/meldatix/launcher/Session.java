/*
 * Drives the app's launcher activity inside Robolectric from text commands on standard input and
 * prints what the screen holds. run prepares the location, permissions, language and stub server,
 * starts the launch intent, then dispatches each input line to command. After every command,
 * settle advances the main looper in 50 ms steps; each step calls follow to start the activities
 * the app asked for and pop finished ones, redraws the top window, and checks whether background
 * work is quiet. The shared state is the stack of activity controllers: its last entry is the
 * current activity, start pushes onto it, follow pops from it, and the input loop ends when it is
 * empty.
 */
package com.meldatix.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.TextView;

import com.android.volley.CacheDispatcher;
import com.android.volley.NetworkDispatcher;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.meldatix.Utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * The app on a stand-in phone: Robolectric builds the launcher activity named in the manifest,
 * with a GPS position (-Dlauncher.lat / -Dlauncher.lng), a language (-Dlauncher.lang) and the
 * location permissions granted, and the stub server as the app's servers. Commands are read from
 * standard input, one a line; after each the session waits (bounded) until the main looper,
 * AsyncTask, Volley and Picasso are idle, and follows the activities the app starts and finishes.
 * Not a test: its name is outside surefire's patterns, {@link Main} runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi", shadows = Session.Alerts.class)
public class Session {

    /** Keeps the proximity alerts (centre and radius) that the app adds and removes, which Robolectric's LocationManager drops. */
    @Implements(LocationManager.class)
    public static class Alerts extends ShadowLocationManager {
        /**
         * Keyed by the alert's PendingIntent; each value holds latitude, longitude and radius in
         * metres, which the move command reads to decide when to fire the alert. It is static so
         * the shadow instance and Session see the same map.
         */
        static final Map<PendingIntent, double[]> kept = new HashMap<>();

        /**
         * The expiration is ignored, and adding again with an equal PendingIntent replaces the
         * earlier centre and radius.
         */
        @Implementation
        protected void addProximityAlert(double lat, double lon, float radius, long expiration, PendingIntent pi) {
            kept.put(pi, new double[] {lat, lon, radius});
        }

        @Implementation
        protected void removeProximityAlert(PendingIntent pi) {
            // Drops any kept key equal to pi; a pi that was never added leaves the map unchanged.
            kept.keySet().removeIf(pi::equals);
        }
    }

    /**
     * Read once, when the class loads; dump uses it to decide which views that carry an id get
     * printed.
     */
    private static final Set<String> APP_IDS = appIds();
    /**
     * Activity back stack, oldest first; current() is the last element. When it becomes empty the
     * app has closed and the command loop stops.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private Application app;
    /**
     * The one simulated fix, changed in place by move and sent again with a fresh time each time
     * an activity starts.
     */
    private Location position;
    /**
     * How many toasts have already been reported; follow prints a toast only when ShadowToast's
     * count grows past this.
     */
    private int toasts;
    /**
     * Reused drawing buffer, reallocated only when the decor view's size changes.
     */
    private Bitmap frame;

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Started before any activity, so Constants already point at the stub server when the app
        // builds its first request.
        startStubServer();
        position = new Location(LocationManager.GPS_PROVIDER);
        // Falls back to 40.7128,-74.0060 when the property is absent; a non-numeric value throws
        // NumberFormatException before anything starts.
        position.setLatitude(Double.parseDouble(System.getProperty("launcher.lat", "40.7128")));
        position.setLongitude(Double.parseDouble(System.getProperty("launcher.lng", "-74.0060")));
        position.setTime(System.currentTimeMillis());
        // Granted before the activity is built, so permission checks in its onCreate succeed.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowLocationManager lm = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // Both providers report the same fix, so the app gets a last known location whichever
        // provider it asks.
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            lm.setLastKnownLocation(provider, position);
        }
        String lang = System.getProperty("launcher.lang", "en"); // the phone is en-US; "+en" would pick the pseudo-locale en-XC
        // A leading + adds the qualifier to the current configuration, e.g. launcher.lang=fr gives
        // "+fr"; a value equal to the default language changes nothing.
        if (!lang.equals(Locale.getDefault().getLanguage())) RuntimeEnvironment.setQualifiers("+" + lang);
        // Resolves the activity the manifest marks as the launcher.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("position " + position.getLatitude() + "," + position.getLongitude() + ", language " + Locale.getDefault().getLanguage() + "; starting " + launch.getComponent().getShortClassName());
        start(launch);
        // Runs once before any input is read, so the first screen has loaded before commands
        // arrive.
        settle();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // Stops at end of input, on quit, or once follow has emptied the stack.
        for (String line; !stack.isEmpty() && (line = in.readLine()) != null; ) {
            line = line.trim();
            // At most three parts, so type's text keeps its spaces: "type name John Smith" gives w
            // = [type, name, John Smith].
            String[] w = line.split("\\s+", 3);
            // Blank lines and lines starting with # are neither echoed nor run, so a command
            // script can hold comments.
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (w[0].equals("quit")) break;
            System.out.println("> " + line);
            try {
                // rest is everything after the command word, so one-argument commands such as
                // click on a button's text keep the argument's spaces.
                command(w, line.substring(w[0].length()).trim());
                settle();
            } catch (Throwable e) {
                // The error message names the class with slashes; replacing them gives the dotted
                // class name.
                if (e instanceof NoClassDefFoundError) System.out.println("the app needs " + e.getMessage().replace('/', '.') + ", which is not in the build yet");
                else System.out.println("the app threw: " + e);
                for (Throwable c = e.getCause(); c != null; c = c.getCause()) System.out.println("  caused by: " + c);
            }
        }
    }

    /** The stub server stands in for the app's server and Google's web APIs; the app's settings point at it. */
    private static void startStubServer() throws Exception {
        StubServer server = StubServer.start();
        Constants.WEB_BASE_URL = server.getWebBaseUrl();
        Constants.GOOGLE_API_URL = server.getGoogleApiUrl();
        System.out.println("stub server at " + Constants.WEB_BASE_URL);
    }

    /**
     * Acts on the current top activity. Each case prints a message instead of throwing when its
     * target is missing, and an unknown word prints the list of commands.
     */
    private void command(String[] w, String rest) throws Exception {
        Activity a = current();
        switch (w[0]) {
            case "show":
                show(a);
                break;
            case "click":
                click(a, rest);
                break;
            case "type": {
                // With fewer than three words there is no text to type, so v stays null and the
                // message below is printed.
                View v = w.length < 3 ? null : find(a, w[1], true);
                if (v instanceof TextView) {
                    // Focus comes first and then setText, so the field has focus before its text
                    // changes, as when a user taps it and types.
                    v.requestFocus();
                    ((TextView) v).setText(w[2]);
                } else System.out.println("no text field with id " + (w.length > 1 ? w[1] : "?"));
                break;
            }
            case "submit": {
                View v = find(a, rest, true);
                // Takes the action from the field's imeOptions. When that action is unspecified,
                // DONE is sent instead, so an editor-action listener still receives a concrete
                // action. When v is not a TextView, action is 0 and is not used.
                int action = v instanceof TextView ? ((TextView) v).getImeOptions() & EditorInfo.IME_MASK_ACTION : 0;
                if (v instanceof TextView) ((TextView) v).onEditorAction(action == EditorInfo.IME_ACTION_UNSPECIFIED ? EditorInfo.IME_ACTION_DONE : action);
                else System.out.println("no text field with id " + rest);
                break;
            }
            case "back": {
                // A dialog owned by this activity receives back before the activity does, as on a
                // phone.
                Dialog d = dialog(a);
                if (d != null) d.onBackPressed();
                else a.onBackPressed();
                break;
            }
            case "pick": {
                File file = new File(rest).getAbsoluteFile();
                // Only when the file exists is the pending startActivityForResult request taken;
                // taking it removes it from the shadow's queue.
                ShadowActivity.IntentForResult asked = file.isFile() ? shadowOf(a).getNextStartedActivityForResult() : null;
                Uri uri = Uri.parse("content://gallery/1"); // a gallery's own URI: Robolectric's MediaStore refuses a given DATA path
                // Any query of this URI returns a cursor whose DATA column (index 0) gives the
                // file's absolute path; every other column gives -1.
                shadowOf(app.getContentResolver()).setCursor(uri, new BaseCursor() {
                    @Override public boolean moveToFirst() { return true; }
                    @Override public int getColumnIndex(String column) { return column.equals(MediaStore.Images.Media.DATA) ? 0 : -1; }
                    @Override public String getString(int column) { return file.getPath(); }
                    @Override public void close() { }
                });
                // Only an ACTION_PICK request gets a result. The result intent carries the content
                // URI, and the app's lookup of that URI reaches the cursor above.
                if (asked != null && Intent.ACTION_PICK.equals(asked.intent.getAction())) shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(uri));
                else System.out.println(file.isFile() ? "the app is not asking for a picture" : "no file " + rest);
                break;
            }
            case "scroll": {
                View v = find(a, rest, true);
                // A pull-to-refresh wrapper is unwrapped to the list view inside it.
                if (v instanceof PullToRefreshBase) v = ((PullToRefreshBase<?>) v).getRefreshableView();
                // Targets the last item, count - 1; settle's per-step drawing lets the smooth
                // scroll advance.
                if (v instanceof AbsListView) ((AbsListView) v).smoothScrollToPosition(((AbsListView) v).getCount() - 1);
                else System.out.println("no list with id " + rest);
                break;
            }
            case "pull": {
                View v = find(a, rest, true);
                // All three events share one down time t, which makes them a single gesture.
                long t = SystemClock.uptimeMillis();
                if (v == null) System.out.println("no view with id " + rest);
                else for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
                    // DOWN at y 0, then MOVE and UP at the view's full height, all at its
                    // horizontal centre. For a view 640 px tall this is a drag from 0 to 640.
                    v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, v.getWidth() / 2f, action == MotionEvent.ACTION_DOWN ? 0 : v.getHeight(), 0));
                }
                break;
            }
            case "move": {
                // Copy of the previous fix, needed below to tell whether a move crossed into an
                // alert's circle.
                Location was = new Location(position);
                position.setLatitude(Double.parseDouble(w[1]));
                position.setLongitude(Double.parseDouble(w[2]));
                position.setTime(System.currentTimeMillis());
                shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(position);
                for (Map.Entry<PendingIntent, double[]> alert : Alerts.kept.entrySet()) {
                    double[] c = alert.getValue();
                    float[] now = new float[1], before = new float[1];
                    Location.distanceBetween(c[0], c[1], position.getLatitude(), position.getLongitude(), now);
                    Location.distanceBetween(c[0], c[1], was.getLatitude(), was.getLongitude(), before);
                    // Fires only on entry: now inside (distance <= radius) and before outside.
                    // With a 100 m alert, moving from 250 m to 80 m fires it; moving from 80 m to
                    // 50 m does not, and leaving sends nothing.
                    if (now[0] <= c[2] && before[0] > c[2]) alert.getKey().send(app, 0, new Intent().putExtra(LocationManager.KEY_PROXIMITY_ENTERING, true));
                }
                break;
            }
            case "shot": {
                // rest is the output path; try-with-resources closes the file even when
                // compressing fails.
                try (OutputStream out = new FileOutputStream(rest)) {
                    // Renders only the activity's decor view; a dialog has a window of its own,
                    // hence the note printed below.
                    draw(a.getWindow().getDecorView()).compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("wrote " + rest + (dialog(a) != null ? " (the dialog is not in the picture: see show)" : ""));
                break;
            }
            default:
                System.out.println("commands: show, click <id name or text>, type <id name> <text>, submit <id name>, back, pick <image file>, scroll <id name>, pull <id name>, move <lat> <lng>, shot <file.png>, quit");
        }
    }

    /**
     * Valid only while the stack is non-empty; command runs only inside the loop that checks this,
     * and follow checks before calling it.
     */
    private Activity current() {
        return stack.get(stack.size() - 1).get();
    }

    /**
     * Follows one intent the app started, applying CLEAR_TASK, CLEAR_TOP and finish-on-start
     * roughly as Android's task stack does, then pushes a fully set-up controller for the target
     * class.
     */
    private void start(Intent intent) {
        ComponentName cn = intent.getComponent();
        // Intents without an explicit component, or aimed at another package, are printed and not
        // followed.
        if (cn == null || !cn.getPackageName().equals(app.getPackageName())) {
            System.out.println("the app asked the phone for: " + intent + " (outside the app; not followed)");
            return;
        }
        Class<? extends Activity> cls;
        try {
            // The class is loaded from its name; asSubclass throws ClassCastException for a class
            // that is not an Activity, and that reaches the command loop.
            cls = Class.forName(cn.getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            System.out.println("the app started " + cn.getClassName() + ", which is not in the build yet" + (stack.isEmpty() ? "" : "; staying on " + current().getClass().getSimpleName()));
            return;
        }
        int flags = intent.getFlags();
        boolean clearTask = (flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0;
        // CLEAR_TOP counts only when an activity of the target class is already on the stack;
        // otherwise the flag has no effect here.
        boolean clearTop = (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && stack.stream().anyMatch(c -> c.get().getClass() == cls);
        // Walks from just below the top to the bottom, leaving the top to the pause/stop sequence
        // below. Example: [Home, List, Detail] plus Home with CLEAR_TOP. At i=1, Home lies in
        // subList(0,2), so List goes. At i=0, Home goes. Detail then goes as prev, leaving [Home].
        // Removing by descending index never shifts entries not yet visited.
        for (int i = stack.size() - 2; i >= 0; i--) {
            if (clearTask || clearTop && stack.subList(0, i + 1).stream().anyMatch(c -> c.get().getClass() == cls)) stack.remove(i).destroy();
        }
        // The old top is paused before the new activity is set up and stopped after it, the order
        // Android uses when one activity opens over another.
        ActivityController<? extends Activity> prev = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (prev != null) prev.pause();
        stack.add(Robolectric.buildActivity(cls, intent).setup());
        if (prev != null) {
            prev.stop();
            // The old top is also dropped when it called finish() while starting the new one, or
            // when a clear flag applies.
            if (prev.get().isFinishing() || clearTask || clearTop) {
                stack.remove(prev);
                prev.destroy();
            }
        }
        position.setTime(System.currentTimeMillis());
        // Sent again with a fresh time, so location listeners the new activity registered during
        // setup receive a position.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(position);
        System.out.println("now on " + cls.getSimpleName());
    }

    /**
     * Handles what the last looper slice produced: starts requested activities in order, pops
     * finished ones and resumes the one below, then reports a new toast.
     */
    private void follow() {
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) start(next);
        // A loop, because the activity resumed below may itself be finishing. Popping the last one
        // prints that the app closed, and run's loop then ends.
        while (!stack.isEmpty() && current().isFinishing()) {
            stack.remove(stack.size() - 1).pause().stop().destroy();
            if (stack.isEmpty()) System.out.println("the app has closed");
            else {
                // restart then resume, the callbacks an activity receives when it comes back to
                // the front.
                stack.get(stack.size() - 1).restart().resume();
                System.out.println("back on " + current().getClass().getSimpleName());
            }
        }
        // Only the latest text is printed, even when several toasts appeared in one step.
        if (toasts < ShadowToast.shownToastCount()) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * Runs the main looper with the clock, drawing the screen as a phone would (scrolls and drawers
     * settle while drawn), until it, AsyncTask, Volley and Picasso are quiet (at most ~15 s).
     */
    private void settle() throws InterruptedException {
        Looper main = Looper.getMainLooper();
        // Ends after six quiet steps in a row. For example, if work stays busy for 40 steps, the
        // loop runs 46 steps.
        for (int i = 0, quiet = 0; i < 300 && quiet < 6; i++) {
            // Advances the looper clock by 50 ms and runs whatever falls due, so posted delays and
            // animations move forward.
            shadowOf(main).idleFor(Duration.ofMillis(50));
            follow();
            if (!stack.isEmpty()) draw(current().getWindow().getDecorView());
            quiet = busy() ? 0 : quiet + 1;
            // The real sleep gives background threads wall-clock time, because looper time is
            // simulated and does not wait for them.
            Thread.sleep(50);
        }
    }

    /**
     * Busy when the AsyncTask pool is running or has queued a task, when the main looper has
     * pending work, when a Volley dispatcher thread is RUNNABLE (one blocked on its queue is not),
     * or when any thread named Picasso- exists other than Picasso-Idle, -Dispatcher, -Stats or
     * -refQueue.
     */
    private static boolean busy() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        if (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() || !shadowOf(Looper.getMainLooper()).isIdle()) return true;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            String n = t.getName();
            if ((t instanceof NetworkDispatcher || t instanceof CacheDispatcher) && t.getState() == Thread.State.RUNNABLE) return true;
            if (n.startsWith("Picasso-") && !n.matches("Picasso-(Idle|Dispatcher|Stats|refQueue)")) return true;
        }
        return false;
    }

    /**
     * Returns the shared frame, so a caller that keeps it will see it overwritten by the next
     * draw. A width or height of 0 gives a 1-pixel side, because createBitmap rejects 0.
     */
    private Bitmap draw(View decor) {
        if (frame == null || frame.getWidth() != decor.getWidth() || frame.getHeight() != decor.getHeight()) {
            frame = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        }
        // Cleared to transparent, so nothing from the previous frame shows where the views draw
        // nothing.
        frame.eraseColor(0);
        decor.draw(new Canvas(frame));
        return frame;
    }

    /**
     * Looks at the most recently shown dialog first. A dialog's context may wrap the activity, so
     * base contexts are unwrapped until an Activity or a non-wrapper is reached. Only a dialog
     * that is still showing and belongs to a is returned.
     */
    private Dialog dialog(Activity a) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            Context c = d.getContext();
            while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
            if (d.isShowing() && c == a) return d;
        }
        return null;
    }

    /**
     * Prints the activity name and action bar title, then the visible views, the visible menu
     * items, each posted notification's title and text, and the activity's dialog.
     */
    private void show(Activity a) {
        String bar = "no action bar";
        // The support action bar is checked first; the platform bar is used only when there is no
        // support bar.
        if (a instanceof AppCompatActivity && ((AppCompatActivity) a).getSupportActionBar() != null) {
            ActionBar ab = ((AppCompatActivity) a).getSupportActionBar();
            bar = "action bar: " + ab.getTitle() + (ab.isShowing() ? "" : " (hidden)");
        } else if (a.getActionBar() != null) bar = "action bar: " + a.getActionBar().getTitle();
        System.out.println("== " + a.getClass().getSimpleName() + " | " + bar);
        dump(a.getWindow().getDecorView(), "  ");
        Menu menu = menu(a.getWindow().getDecorView());
        for (int i = 0; menu != null && i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) System.out.println("  menu item \"" + menu.getItem(i).getTitle() + "\"");
        }
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            System.out.println("  notification \"" + n.extras.getCharSequence(Notification.EXTRA_TITLE) + "\" \"" + n.extras.getCharSequence(Notification.EXTRA_TEXT) + "\"");
        }
        Dialog d = dialog(a);
        if (d != null) {
            System.out.println("== dialog");
            dump(d.getWindow().getDecorView(), "  ");
        }
    }

    /**
     * Hidden subtrees are skipped whole. A view is printed when it has text, is checkable, or
     * carries an id declared in the app's resources. Views that are not printed add no indent, so
     * their children line up under the nearest printed ancestor.
     */
    private void dump(View v, String indent) {
        if (!v.isShown()) return;
        String text = text(v), id = idName(v);
        boolean print = !text.isEmpty() || v instanceof Checkable || APP_IDS.contains(id);
        if (print) {
            StringBuilder s = new StringBuilder(indent).append(v.getClass().getSimpleName());
            if (!id.isEmpty()) s.append(" #").append(id);
            if (!text.isEmpty()) s.append(" \"").append(text).append('"');
            if (v instanceof Checkable && ((Checkable) v).isChecked()) s.append(" [checked]");
            if (v.isSelected()) s.append(" [selected]");
            if (!v.isEnabled()) s.append(" [disabled]");
            // getGlobalVisibleRect returns false when no part of the view lies inside the window.
            if (!v.getGlobalVisibleRect(new Rect())) s.append(" (off screen)");
            System.out.println(s);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), print ? indent + "  " : indent);
        }
    }

    /** The id names the app's own resources declare (library views' ids are not listed by show). */
    private static Set<String> appIds() {
        // The path is relative to the working directory, so the session must run from the project
        // root for any ids to load.
        Set<String> ids = new HashSet<>();
        try (Stream<Path> files = Files.walk(Paths.get("src/main/res"))) {
            for (Path f : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".xml"))::iterator) {
                // Matches declarations only: android:id="@+id/container" adds container, while a
                // plain @id/ reference adds nothing.
                Matcher m = Pattern.compile("@\\+id/(\\w+)").matcher(new String(Files.readAllBytes(f), StandardCharsets.UTF_8));
                while (m.find()) ids.add(m.group(1));
            }
        } catch (IOException e) {
            System.out.println("(no src/main/res here: show lists only views with text)");
        }
        return ids;
    }

    /**
     * Returns "" both for views without an id and for ids the resources cannot name, so callers
     * compare strings without null checks.
     */
    private String idName(View v) {
        if (v.getId() == View.NO_ID) return "";
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }

    private static String text(View v) {
        CharSequence t = v instanceof TextView ? ((TextView) v).getText() : null;
        // Falls back to the content description when the view has no text; the result is trimmed
        // and kept on one line.
        if (t == null || t.length() == 0) t = v.getContentDescription();
        return t == null ? "" : t.toString().trim().replace('\n', ' ');
    }

    /**
     * Depth-first search for the first view whose simple class name is ActionMenuView, whichever
     * package it comes from. Its menu is read by reflection; the result is null when no such view
     * exists or the call fails.
     */
    private static Menu menu(View v) {
        if (v.getClass().getSimpleName().equals("ActionMenuView")) {
            try {
                return (Menu) v.getClass().getMethod("getMenu").invoke(v);
            } catch (ReflectiveOperationException e) {
                return null;
            }
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            Menu m = menu(((ViewGroup) v).getChildAt(i));
            if (m != null) return m;
        }
        return null;
    }

    /** The topmost dialog's view, else the activity's, by id name or (unless idOnly) text; on-screen views first. */
    private View find(Activity a, String what, boolean idOnly) {
        Dialog d = dialog(a);
        // Roots in order: the dialog's decor view (null when there is no dialog, which the
        // recursive find returns null for), then the activity's. Each root is searched for
        // on-screen views first, then for any shown view.
        for (View root : new View[] {d != null ? d.getWindow().getDecorView() : null, a.getWindow().getDecorView()}) {
            for (boolean onScreen : new boolean[] {true, false}) {
                View v = find(root, what, idOnly, onScreen);
                if (v != null) return v;
            }
        }
        return null;
    }

    private View find(View v, String what, boolean idOnly, boolean onScreen) {
        // A whole subtree is pruned once its root is not shown or, in the on-screen pass, not
        // inside the window.
        if (v == null || !v.isShown() || onScreen && !v.getGlobalVisibleRect(new Rect())) return null;
        // Id names must match exactly; text matching ignores case and runs only when idOnly is
        // false. The parent is checked before its children, so the outermost match wins.
        if (idName(v).equals(what) || !idOnly && text(v).equalsIgnoreCase(what)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), what, idOnly, onScreen);
            if (f != null) return f;
        }
        return null;
    }

    /** Clicks the view (the nearest clickable one around it, or its list row), else an action bar or menu item. */
    private void click(Activity a, String what) {
        View v = find(a, what, false);
        // Walks from the found view up through its parents. The first clickable view gets
        // performClick; a view whose parent is an AdapterView stands for a list row and gets
        // performItemClick. The walk ends at whichever comes first.
        for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
            ViewParent p = c.getParent();
            if (c.isClickable() || c.hasOnClickListeners()) {
                if (c.isEnabled()) c.performClick();
                else System.out.println(what + " is disabled");
                return;
            }
            if (p instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) p;
                int pos = list.getPositionForView(c);
                list.performItemClick(c, pos, list.getItemIdAtPosition(pos));
                return;
            }
        }
        // Reached when no view handled the click: visible menu items are tried by title, ignoring
        // case, or by id name.
        Menu menu = menu(a.getWindow().getDecorView());
        for (int i = 0; menu != null && i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // getItemId() > 0 skips items without an id, for which looking up an entry name would
            // fail.
            if (item.isVisible() && (what.equalsIgnoreCase(String.valueOf(item.getTitle())) || item.getItemId() > 0 && what.equals(a.getResources().getResourceEntryName(item.getItemId())))) {
                menu.performIdentifierAction(item.getItemId(), 0);
                return;
            }
        }
        // "home" and "up" fall back to the navigation button when nothing else matched.
        if (what.equals("home") || what.equals("up")) shadowOf(a).clickMenuItem(android.R.id.home);
        else System.out.println(v == null ? "nothing called " + what + " on the screen" : what + " is not clickable");
    }
}
