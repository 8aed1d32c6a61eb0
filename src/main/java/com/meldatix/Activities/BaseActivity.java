/*
 * Keeps visibility flags and click listeners for the action bar items and applies them whenever
 * the options menu is prepared. Each show or hide method sets a flag and invalidates the menu,
 * which makes the framework call onPrepareOptionsMenu again; that method turns the flags into item
 * visibility and picks the bookmark icon. onOptionsItemSelected maps the clicked item's id to the
 * listener registered for it and calls its one callback, falling back to the superclass when none
 * is registered.
 */
package com.meldatix.Activities;

import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.meldatix.Interfaces.CustomSearchIconClickListener;
import com.meldatix.R;

/**
 * The action bar the screens share: the search, edit, done, map, filter, AR, bookmark and
 * more-options items, which the screens show and hide, and one click listener per item (the last
 * registration wins). It sets no content view, so subclasses may request window features after
 * super.onCreate.
 */
public class BaseActivity extends AppCompatActivity {

    public static boolean isSort;

    /**
     * Starts false, so the search item stays hidden unless a subclass turns it on.
     */
    protected boolean bShowSearchMenuItem;

    /**
     * All start false, so every optional item stays hidden until its show method runs; nothing in
     * this class sets showMoreOptions to true.
     */
    private boolean showEdit, showDone, showMap, showFilter, showAR, showBookmark, fillBookmark, showMoreOptions;
    /**
     * A null listener means nothing is registered, and the click falls through to the superclass.
     */
    private CustomSearchIconClickListener editListener, doneListener, shareListener, mapListener,
            arListener, filterListener, bookmarkListener;
    /**
     * Captured during menu preparation so hideSearchIcon can collapse it; null until the menu is
     * first prepared.
     */
    private MenuItem searchItem;

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // activity_home holds the drawer, which only HomeActivity fills.
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawerLayout != null) {
            // Locked closed, so a swipe cannot open the drawer; HomeActivity unlocks it after this
            // call returns.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // menu_edit is skipped when the menu already holds the edit item, so the item is not added
        // twice when the menu is built again or was filled earlier.
        if (menu.findItem(R.id.id_menu_edit) == null) {
            getMenuInflater().inflate(R.menu.menu_edit, menu);
        }
        getMenuInflater().inflate(R.menu.menu_base, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        searchItem = menu.findItem(R.id.action_search);
        setVisible(menu, R.id.action_search, bShowSearchMenuItem);
        setVisible(menu, R.id.id_menu_edit, showEdit);
        setVisible(menu, R.id.id_menu_done, showDone);
        setVisible(menu, R.id.action_map, showMap);
        setVisible(menu, R.id.action_filter, showFilter);
        setVisible(menu, R.id.action_ar, showAR);
        setVisible(menu, R.id.action_bookmark, showBookmark);
        setVisible(menu, R.id.action_more, showMoreOptions);
        MenuItem bookmark = menu.findItem(R.id.action_bookmark);
        if (bookmark != null) {
            // The icon is chosen again on every preparation, so a change to fillBookmark shows
            // once the menu is invalidated.
            bookmark.setIcon(fillBookmark ? R.mipmap.ic_action_bookmark_filled : R.mipmap.ic_action_bookmark);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Ids missing from the menu are skipped rather than throwing.
     */
    private void setVisible(Menu menu, int id, boolean visible) {
        MenuItem item = menu.findItem(id);
        if (item != null) {
            item.setVisible(visible);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        CustomSearchIconClickListener listener = null;
        int id = item.getItemId();
        if (id == R.id.id_menu_edit) {
            listener = editListener;
        } else if (id == R.id.id_menu_done) {
            listener = doneListener;
        } else if (id == R.id.action_search) {
            // The search item calls the listener registered through onShareIconClick.
            listener = shareListener;
        } else if (id == R.id.action_map) {
            listener = mapListener;
        } else if (id == R.id.action_ar) {
            listener = arListener;
        } else if (id == R.id.action_filter) {
            listener = filterListener;
        } else if (id == R.id.action_bookmark) {
            listener = bookmarkListener;
        }
        if (listener != null) {
            // Every listener, whatever its item, is called through onShareIconClick; returning
            // true marks the click as handled.
            listener.onShareIconClick();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void setbShowSearchMenuItem(boolean bShowSearchMenuItem) {
        this.bShowSearchMenuItem = bShowSearchMenuItem;
    }

    public void setActionbarTitle(String title) {
        // Requires a theme that supplies the support action bar; otherwise getSupportActionBar is
        // null.
        getSupportActionBar().setTitle(title);
    }

    /** The navigation icon becomes the back arrow. */
    public void changeNavIcon() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /** Closes the search field if it is open. */
    public void hideSearchIcon() {
        // Null until the menu has been prepared, in which case there is nothing to collapse.
        if (searchItem != null) {
            searchItem.collapseActionView();
        }
    }

    public void showEditIcon() {
        showEdit = true;
        // supportInvalidateOptionsMenu makes the framework run onPrepareOptionsMenu again, which
        // is where the flag takes effect; the other show and hide methods work the same way.
        supportInvalidateOptionsMenu();
    }

    public void hideEditIcon() {
        showEdit = false;
        supportInvalidateOptionsMenu();
    }

    public void showDoneIcon() {
        showDone = true;
        supportInvalidateOptionsMenu();
    }

    public void hideDoneIcon() {
        showDone = false;
        supportInvalidateOptionsMenu();
    }

    public void showMapIcon() {
        showMap = true;
        supportInvalidateOptionsMenu();
    }

    public void hideMapIcon() {
        showMap = false;
        supportInvalidateOptionsMenu();
    }

    public void showFilterIcon() {
        showFilter = true;
        supportInvalidateOptionsMenu();
    }

    public void hideFilterIcon() {
        showFilter = false;
        supportInvalidateOptionsMenu();
    }

    public void showARIcon() {
        showAR = true;
        supportInvalidateOptionsMenu();
    }

    public void hideARIcon() {
        showAR = false;
        supportInvalidateOptionsMenu();
    }

    public void showBookmarkIcon() {
        showBookmark = true;
        supportInvalidateOptionsMenu();
    }

    public void hideBookmarkIcon() {
        showBookmark = false;
        supportInvalidateOptionsMenu();
    }

    /** The bookmark item shows the filled (bookmarked) icon. */
    public void showFillBookmark() {
        fillBookmark = true;
        supportInvalidateOptionsMenu();
    }

    /** The bookmark item shows the unfilled icon. */
    public void bookmark_un_selected() {
        fillBookmark = false;
        supportInvalidateOptionsMenu();
    }

    public void hideMoreOptionsIcon() {
        showMoreOptions = false;
        supportInvalidateOptionsMenu();
    }

    public void onEditIconClick(CustomSearchIconClickListener listener) {
        // Replaces any earlier edit listener; only one is kept per item.
        editListener = listener;
    }

    public void onDoneIconClick(CustomSearchIconClickListener listener) {
        doneListener = listener;
    }

    public void onShareIconClick(CustomSearchIconClickListener listener) {
        shareListener = listener;
    }

    public void onMapIconClick(CustomSearchIconClickListener listener) {
        mapListener = listener;
    }

    public void onARIconClick(CustomSearchIconClickListener listener) {
        arListener = listener;
    }

    public void onFilterIconClick(CustomSearchIconClickListener listener) {
        filterListener = listener;
    }

    public void bookmarkclick(CustomSearchIconClickListener listener) {
        bookmarkListener = listener;
    }
}
