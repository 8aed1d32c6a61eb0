/*
 * Builds the home screen: the category list, the navigation drawer and the search item that opens
 * a places list. onCreate inflates activity_home and the first fragment only for this exact class.
 * onPostCreate runs after BaseActivity has locked the drawer; it unlocks it, fills nine rows and
 * links an ActionBarDrawerToggle whose indicator follows the fragment back stack. Drawer rows
 * start activities, stack PostBusinessFragment in the container, or log out into a fresh task. The
 * home button acts as back while the arrow shows, and otherwise opens or closes the drawer.
 */
package com.meldatix.Activities;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.meldatix.Fragments.HomeFragment;
import com.meldatix.Fragments.PostBusinessFragment;
import com.meldatix.Fragments.ShowingPlacesFragment;
import com.meldatix.Pojo.DrawerItem;
import com.meldatix.R;
import com.meldatix.Utils.AppSession;
import com.meldatix.Utils.CustomDialogManager;
import com.meldatix.Utils.DataManager;
import com.meldatix.Utils.GPSTracker;
import com.meldatix.Utils.LocationHelper;

import java.util.ArrayList;

/**
 * The home screen: the categories (HomeFragment) in activity_home's container, the drawer of the
 * other screens and the search item. Subclasses (About Us, Edit Profile, Change Password, the map
 * display) set their own content after super.onCreate, so only HomeActivity itself installs
 * activity_home here; the drawer is set up wherever activity_home is shown.
 */
public class HomeActivity extends BaseActivity {

    /**
     * Null when the layout has no drawer_layout; the drawer setup is then skipped.
     */
    private DrawerLayout drawerLayout;
    /**
     * Null until onPostCreate finds a drawer; changeNavIcon and onOptionsItemSelected check for
     * this.
     */
    private ActionBarDrawerToggle toggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An exact class test, so subclasses still get BaseActivity's setup without activity_home
        // being inflated over their own content.
        if (getClass() == HomeActivity.class) {
            setContentView(R.layout.activity_home);
            setbShowSearchMenuItem(true);
            // Only on a fresh start; after recreation the fragment manager restores HomeFragment,
            // and adding it again would stack a second copy.
            if (savedInstanceState == null) {
                getSupportFragmentManager().beginTransaction().replace(R.id.container, new HomeFragment()).commit();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawerLayout == null) {
            return;
        }
        // Undoes the LOCKED_CLOSED that BaseActivity.onPostCreate set in the super call just
        // above.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        // The row order is the position openDrawerItem switches on, from 0 for bookmarks to 8 for
        // log out.
        ArrayList<DrawerItem> items = new ArrayList<>();
        items.add(new DrawerItem(getString(R.string.drawer_bookmarks), R.mipmap.ic_drawer_bookmarks));
        items.add(new DrawerItem(getString(R.string.drawer_remind_me), R.mipmap.ic_drawer_remind_me));
        items.add(new DrawerItem(getString(R.string.drawer_saved_search), R.mipmap.ic_drawer_saved_search));
        items.add(new DrawerItem(getString(R.string.drawer_my_business), R.mipmap.ic_drawer_my_business));
        items.add(new DrawerItem(getString(R.string.drawer_edit_profile), R.mipmap.ic_drawer_edit_profile));
        items.add(new DrawerItem(getString(R.string.drawer_change_password), R.mipmap.ic_drawer_change_password));
        items.add(new DrawerItem(getString(R.string.drawer_how_to_use), R.mipmap.ic_drawer_how_to_use));
        items.add(new DrawerItem(getString(R.string.drawer_about_us), R.mipmap.ic_drawer_about_us));
        items.add(new DrawerItem(getString(R.string.drawer_log_out), R.mipmap.ic_drawer_log_out));
        ListView drawerList = (ListView) findViewById(R.id.left_drawer);
        drawerList.setAdapter(new DrawerAdapter(this, items));
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The drawer closes before the chosen screen opens, so it is not left open behind
                // that screen.
                drawerLayout.closeDrawers();
                openDrawerItem(position);
            }
        });
        toggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(toggle);
        // Shows the navigation button, which syncState then draws as the drawer icon.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toggle.syncState();
        // Screens added on top of the categories show the back arrow (changeNavIcon); the drawer
        // icon comes back with the categories.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // With one fragment on the back stack the count is 1, so the arrow shows; popping
                // back to 0 brings the drawer icon back.
                toggle.setDrawerIndicatorEnabled(getSupportFragmentManager().getBackStackEntryCount() == 0);
            }
        });
    }

    /** Rows 0-5 need an account. */
    private void openDrawerItem(int position) {
        // Guests are stopped with a dialog for rows 0 to 5; rows 6 to 8 (How to use, About Us, Log
        // out) stay open to them.
        if (position <= 5 && AppSession.getInstance(this).isGuest()) {
            CustomDialogManager.showOk_Dialog(this, getString(R.string.guest_user_msg));
            return;
        }
        switch (position) {
            case 0: // My Bookmarks
                startActivity(new Intent(this, BookmarkActivity.class));
                break;
            case 1: // Remind Me
                startActivity(new Intent(this, RemindMeActivity.class));
                break;
            case 2: // Saved Search
                startActivity(new Intent(this, SavedSearchActivity.class));
                break;
            case 3: // My Business: PostBusinessFragment over the categories in R.id.container, in place of any screen on them
                // A null name with POP_BACK_STACK_INCLUSIVE pops every back stack entry.
                getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                // Being on the back stack means back removes the fragment, and the back stack
                // listener switches the indicator to the arrow.
                getSupportFragmentManager().beginTransaction().add(R.id.container, new PostBusinessFragment()).addToBackStack("").commit();
                break;
            case 4: // Edit Profile
                startActivity(new Intent(this, EditProfileActivity.class));
                break;
            case 5: // Change Password
                startActivity(new Intent(this, ChangePasswordActivity.class));
                break;
            case 6: // How to use
                startActivity(new Intent(this, HelpActivity.class));
                break;
            case 7: // About Us
                startActivity(new Intent(this, AboutUsActivity.class));
                break;
            case 8:
                // Clears the stored session before leaving.
                AppSession.getInstance(this).clearSharedPreference(this);
                Intent intent = new Intent(this, ViewPagerActivity.class);
                // NEW_TASK with CLEAR_TASK removes every activity in the task, so back cannot
                // return to this screen; finish also ends this activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
                break;
        }
    }

    @Override
    public void changeNavIcon() {
        super.changeNavIcon();
        // toggle is null when there is no drawer or before onPostCreate has run.
        if (toggle != null) {
            toggle.setDrawerIndicatorEnabled(false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The superclass inflates the menus first, so findItem below can find the search item.
        boolean result = super.onCreateOptionsMenu(menu);
        final MenuItem searchItem = menu.findItem(R.id.action_search);
        final SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setQueryHint(getString(R.string.searchhint));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Takes focus off the search field before the places fragment opens.
                searchView.clearFocus();
                searchPlaces(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false leaves text changes to the SearchView's default handling; only a
                // submit starts a search.
                return false;
            }
        });
        return result;
    }

    /**
     * Opens the places found for the typed text, which the places screen offers to keep as a
     * saved search.
     */
    private void searchPlaces(String query) {
        // A location of exactly 0,0 counts as none; LocationHelper is then given the location it
        // saved in the default shared preferences.
        if (LocationHelper.getCurrentLocation().getLatitude() == 0 && LocationHelper.getCurrentLocation().getLongitude() == 0) {
            LocationHelper.getLocationManager(this);
            LocationHelper.setCurrentLocation(LocationHelper.getSavedLocation(new Location(LocationManager.GPS_PROVIDER), PreferenceManager.getDefaultSharedPreferences(this)));
        }
        // The coordinates sent to the fragment come from GPSTracker, not from LocationHelper.
        GPSTracker gpsTracker = new GPSTracker(this);
        // Shared singleton state, set before the fragment is created: the query text plus the
        // saved-search and title flags.
        DataManager.getInstance().setSaveSearch(query);
        DataManager.getInstance().setSavedSearch(1);
        DataManager.getInstance().setTitleToCategory(1);
        ShowingPlacesFragment showingPlacesFragment = new ShowingPlacesFragment();
        Bundle bundle = new Bundle();
        bundle.putString("categorytosend", query);
        bundle.putDouble("latval", gpsTracker.getLatitude());
        bundle.putDouble("lonval", gpsTracker.getLongitude());
        bundle.putString("categoryKeyword", query);
        // These arguments mark a text search: the query goes in as both category and keyword, with
        // an empty cat.
        bundle.putString("SearchType", "textSearch");
        bundle.putString("cat", "");
        showingPlacesFragment.setArguments(bundle);
        // Added over the categories and put on the back stack, so back returns to them and the
        // toggle shows the arrow meanwhile.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.container, showingPlacesFragment).addToBackStack("").commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While the indicator is off (the arrow showing), home acts as back; otherwise the toggle
        // opens or closes the drawer.
        if (toggle != null && item.getItemId() == android.R.id.home && !toggle.isDrawerIndicatorEnabled()) {
            onBackPressed();
            return true;
        }
        if (toggle != null && toggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds drawer_list_item rows that show each item's name and icon.
     */
    private static class DrawerAdapter extends ArrayAdapter<DrawerItem> {

        DrawerAdapter(Context context, ArrayList<DrawerItem> items) {
            super(context, R.layout.drawer_list_item, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Reuses convertView when one is given, inflating only for new rows.
            if (view == null) {
                view = View.inflate(getContext(), R.layout.drawer_list_item, null);
            }
            DrawerItem item = getItem(position);
            ((TextView) view.findViewById(R.id.tvDrawerItem)).setText(item.getItemName());
            ((ImageView) view.findViewById(R.id.ivDrawerIcon)).setImageResource(item.getImgResID());
            return view;
        }
    }
}
