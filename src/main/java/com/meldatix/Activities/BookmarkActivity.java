/*
 * Hosts the list fragment returned by createFragment in the home layout and adds a search view to
 * the action bar. Each change to the search text is pushed to the PassSearchQueryTOFragment that
 * was registered through initInterface. Expanding the search clears the action bar title. Closing
 * it empties the query, hides the keyboard and puts back the title from getListTitle, and both of
 * these methods can be overridden.
 */
package com.meldatix.Activities;

import android.app.SearchManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldatix.Fragments.BookmarkFragment;
import com.meldatix.R;

import java.lang.reflect.Field;

public class BookmarkActivity extends BaseActivity {


    /**
     * Receiver of the search text; it must be registered through initInterface before the user
     * types, because onQueryTextChange calls it without a null check.
     */
    private PassSearchQueryTOFragment mPassSearchQueryTOFragment;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        overridePendingTransition(0, 0);

        getSupportFragmentManager().beginTransaction().replace(R.id.container, createFragment()).commit();
        // The flag is set before invalidateOptionsMenu so that the rebuilt menu inflates the
        // search item.
        setbShowSearchMenuItem(true);
        invalidateOptionsMenu();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_search) {
            // Returning true marks a click on the search item as handled, so the base class never
            // sees it.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    /**
     * Held as a field so the close listener can reset its query.
     */
    private SearchView searchView = null;


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        if (bShowSearchMenuItem) {
            getMenuInflater().inflate(R.menu.menu_edit, menu);
            MenuItem myActionMenuItem = menu.findItem(R.id.action_search);
            SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);

            if (myActionMenuItem != null) {
                searchView = (SearchView) myActionMenuItem.getActionView();
            }



            // Stays null when the inflated menu has no search item; in that case none of the
            // styling or listeners are set up.
            if (searchView != null) {
                searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
                searchView.setQueryHint(getText(R.string.searchhint));
                ImageView closeButton = (ImageView) searchView.findViewById(R.id.search_close_btn);
                closeButton.setImageResource(R.mipmap.ic_close);
                AutoCompleteTextView searchTextView = (AutoCompleteTextView) searchView.findViewById(R.id.search_src_text);
                // Swap the cursor drawable through reflection; failures are ignored
                try {
                    Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
                    mCursorDrawableRes.setAccessible(true);
                    // The field is looked up by name on TextView; if the lookup fails the default
                    // cursor stays and the error is ignored.
                    mCursorDrawableRes.set(searchTextView, R.drawable.cursor);
                } catch (Exception e) {

                }


                // Same view as searchTextView above, looked up again as an EditText to set its
                // colour, size and background.
                EditText searchEditText = (EditText) searchView.findViewById(R.id.search_src_text);
                searchEditText.setTextColor(getResources().getColor(R.color.colorWhite));
                searchEditText.setHintTextColor(getResources().getColor(R.color.colorWhite));

                searchEditText.setTextSize(17);
                searchEditText.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));

                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {

                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {

                        // Called on every change, so the fragment receives the text as it is
                        // typed, including an empty string when the field is cleared.
                        mPassSearchQueryTOFragment.sendQuery(newText);


                        return false;
                    }
                });
                searchView.setOnSearchClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clears the title while the search field is expanded; onClose puts it
                        // back.
                        setActionbarTitle("");
                    }
                });

                searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                    @Override
                    public boolean onClose() {
                        // The query is emptied before the view closes; false is returned so
                        // SearchView still runs its own close handling.
                        searchView.setQuery("", false);

                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                        setActionbarTitle(getListTitle());

                        return false;
                    }
                });






            }
        }
        return super.onCreateOptionsMenu(menu);
    }


    /** The list fragment this screen shows; Remind Me and Saved Search show their own. */
    protected Fragment createFragment() {
        return new BookmarkFragment();
    }

    /** The title put back when the search closes. */
    protected String getListTitle() {
        return getString(R.string.categories);
    }

    public void initInterface(PassSearchQueryTOFragment passSearchQueryTOFragment)
    {
        mPassSearchQueryTOFragment=passSearchQueryTOFragment;
    }

    public interface PassSearchQueryTOFragment
    {
        public void sendQuery(String query);
    }
}
