package com.meldatix.Activities;

import android.app.SearchManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.meldatix.R;

/**
 * A list the user kept (Remind Me, Saved Search) in activity_home's container; the search item's
 * text reaches the fragment through initInterface.
 */
public abstract class SearchListActivity extends BaseActivity {

    private PassSearchQueryTOFragment mPassSearchQueryTOFragment;
    private SearchView searchView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        overridePendingTransition(0, 0);

        getSupportFragmentManager().beginTransaction().replace(R.id.container, createFragment()).commit();
        setbShowSearchMenuItem(true);
        invalidateOptionsMenu();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_search) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (bShowSearchMenuItem) {
            getMenuInflater().inflate(R.menu.menu_edit, menu);
            MenuItem myActionMenuItem = menu.findItem(R.id.action_search);
            SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
            if (myActionMenuItem != null) {
                searchView = (SearchView) myActionMenuItem.getActionView();
            }
            if (searchView != null) {
                searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
                searchView.setQueryHint(getText(R.string.searchhint));
                EditText searchEditText = (EditText) searchView.findViewById(R.id.search_src_text);
                searchEditText.setTextColor(getResources().getColor(R.color.colorWhite));
                searchEditText.setHintTextColor(getResources().getColor(R.color.colorWhite));
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        mPassSearchQueryTOFragment.sendQuery(newText);
                        return false;
                    }
                });
                searchView.setOnSearchClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setActionbarTitle("");
                    }
                });
                searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                    @Override
                    public boolean onClose() {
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

    /** The list fragment this screen shows. */
    protected abstract Fragment createFragment();

    /** The title put back when the search closes. */
    protected abstract String getListTitle();

    public void initInterface(PassSearchQueryTOFragment passSearchQueryTOFragment) {
        mPassSearchQueryTOFragment = passSearchQueryTOFragment;
    }

    public interface PassSearchQueryTOFragment {
        public void sendQuery(String query);
    }
}
