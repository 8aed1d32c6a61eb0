/*
 * Lists saved search queries read from a local database, lets the user narrow them with text sent
 * from the hosting activity, delete them in an edit mode, and open one as a place search.
 * onCreateView binds the adapter to savedSearchList and registers the edit and done icon
 * callbacks. onResume then starts LoadFragmentAsyncTask, which reads the rows in the background,
 * refills savedSearchList on the UI thread and reapplies the last query. A delete runs
 * DeleteSavedSearchAsyncTask, which removes the row and reloads through onFragmentShown; both
 * tasks share mDialog and dbHelper. Tapping a row splits its text into a category keyword and a
 * remainder and opens ShowingPlacesFragment once the GPS and network checks pass.
 */
package com.meldatix.Fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.meldatix.Activities.BaseActivity;
import com.meldatix.Activities.SavedSearchActivity;
import com.meldatix.Interfaces.CustomSearchIconClickListener;
import com.meldatix.Interfaces.DialogListener;
import com.meldatix.Interfaces.IShowedFragment;
import com.meldatix.Pojo.BeanPlace;
import com.meldatix.R;
import com.meldatix.Utils.CustomDialogManager;
import com.meldatix.Utils.DataBaseHelper;
import com.meldatix.Utils.DataManager;
import com.meldatix.Utils.GPSTracker;
import com.meldatix.Utils.JSONParser;
import com.meldatix.Utils.LocationHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SavedSearchFragment extends Fragment implements IShowedFragment, SavedSearchActivity.PassSearchQueryTOFragment {

    ListView listView;
    /**
     * The adapter holds this same list object as both its original and displayed values, so it is
     * cleared and refilled in place; assigning a new list here would leave the adapter drawing the
     * old one.
     */
    ArrayList<BeanPlace> savedSearchList;
    PlacesAdapter placesAdapter;
    DataBaseHelper dbHelper;
    /**
     * Category names from resources, matched against a saved query in viewResult to find its
     * category part.
     */
    public String[] categories_list;
    private AsyncTask mLoadFragmentAsyncTask;
    private AsyncTask mDeleteSavedSearchAsyncTask;
    /**
     * Single slot for the progress dialog: each task stores its dialog here in onPreExecute and
     * closes it through hideDialog in onPostExecute.
     */
    private Dialog mDialog;
    boolean isInEditMode = false;
    FrameLayout frameLayout;
    /**
     * Last text passed to sendQuery, reapplied after every reload; it stays null until sendQuery
     * runs, and a null constraint makes performFiltering return every row.
     */
    String query;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_saved_search, container, false);
        listView = (ListView) view.findViewById(R.id.lvData);
        listView.setEmptyView(view.findViewById(R.id.list_empty));
        frameLayout = (FrameLayout) view.findViewById(R.id.flEmpty);

        dbHelper = new DataBaseHelper(getActivity());
        // A missing database file is created first; an IOException is only printed, so the view is
        // still returned.
        if (!dbHelper.checkDataBase()) {
            try {
                dbHelper.createDataBase();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        categories_list = getResources().getStringArray(R.array.categories_array);
        savedSearchList = new ArrayList<>();

        // The fragment_bookmark id is only handed to ArrayAdapter, because getView inflates its
        // own row layout.
        placesAdapter = new PlacesAdapter(getActivity(), R.layout.fragment_bookmark, savedSearchList);
        listView.setAdapter(placesAdapter);

        // Both listeners loop over savedSearchList when clicked, so they act on whatever rows are
        // loaded at that moment.
        onEditMenuClick();
        onDoneMenuClick();
        ((SavedSearchActivity) getActivity()).initInterface(this);
        return view;
    }

    /**
     * Done leaves edit mode by clearing every item's temp flag, which hides each delete icon on
     * the next draw, and swaps the done icon back for the edit icon.
     */
    public void onDoneMenuClick() {
        ((BaseActivity) getActivity()).onDoneIconClick(new CustomSearchIconClickListener() {
            @Override
            public void onShareIconClick() {
                isInEditMode = false;
                for (int i = 0; i < savedSearchList.size(); i++) {
                    savedSearchList.get(i).setTemp(false);
                    savedSearchList.get(i).setAngle(1);
                }
                ((BaseActivity) getActivity()).hideDoneIcon();
                ((BaseActivity) getActivity()).showEditIcon();
                if (placesAdapter != null) {
                    placesAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Edit sets temp on every loaded item, which is what getView reads to show the delete icon,
     * then swaps the edit icon for the done icon.
     */
    public void onEditMenuClick() {
        ((BaseActivity) getActivity()).onEditIconClick(new CustomSearchIconClickListener() {
            @Override
            public void onShareIconClick() {
                isInEditMode = true;
                for (int i = 0; i < savedSearchList.size(); i++) {
                    savedSearchList.get(i).setTemp(true);
                }
                ((BaseActivity) getActivity()).showDoneIcon();
                ((BaseActivity) getActivity()).hideEditIcon();
                if (placesAdapter != null) {
                    placesAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * mOriginalValues and mDisplayedValues start as the same list object; filtering points
     * mDisplayedValues at a new list of matches, or back at mOriginalValues for an empty query.
     * getCount is overridden so the row count follows mDisplayedValues and not ArrayAdapter's own
     * list.
     */
    public class PlacesAdapter extends ArrayAdapter<BeanPlace> implements Filterable {
        BeanPlace p;
        List<BeanPlace> mOriginalValues = null;
        List<BeanPlace> mDisplayedValues;
        Context mContext;

        public PlacesAdapter(Context context, int resourceId,
                             List<BeanPlace> objects) {
            super(context, resourceId, objects);
            mOriginalValues = objects;
            mDisplayedValues = objects;
            mContext = context;
        }

        @Override
        public int getCount() {
            return mDisplayedValues.size();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder mViewHolder;
            LayoutInflater inflater = null;
            if (convertView == null) {
                mViewHolder = new ViewHolder();
                inflater = getActivity().getLayoutInflater();
                convertView = inflater.inflate(R.layout.category_remind_me_save, null, false);
                mViewHolder.tvPlaceName = (TextView) convertView.findViewById(R.id.tvCategoryName);
                mViewHolder.ivDelete = (ImageView) convertView.findViewById(R.id.ivCategoryDelete);
                convertView.setTag(mViewHolder);

            } else {
                mViewHolder = (ViewHolder) convertView.getTag();
            }
            // position indexes mDisplayedValues, so after filtering it names the row in the
            // filtered list, not its place in savedSearchList.
            p = mDisplayedValues.get(position);
            mViewHolder.tvPlaceName.setText(p.getPlaceName());

            // Listeners are set again on every bind because a recycled view still carries the
            // previous row's listeners; each captures position and reads the list only when
            // clicked.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewResult(mDisplayedValues.get(position).getPlaceName());
                    DataManager.getInstance().setSavedSearch(0);
                }
            });

            mViewHolder.ivDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The confirmation callback starts the delete for the item at this position in
                    // the displayed list.
                    CustomDialogManager.showYesCancelDialog(getActivity(), getString(R.string.remove_saved_search), "Yes", "No", new DialogListener() {
                        @Override
                        public void onButtonClicked(int buttonClickType) {
                            mDeleteSavedSearchAsyncTask = new DeleteSavedSearchAsyncTask().execute(mDisplayedValues.get(position));
                        }
                    });
                }
            });
            // INVISIBLE rather than GONE keeps the icon's space, so the row text does not shift
            // when edit mode is toggled.
            mViewHolder.ivDelete.setVisibility(mDisplayedValues.get(position).isTemp() ? View.VISIBLE : View.INVISIBLE);
            return convertView;
        }

        @Override
        public Filter getFilter() {
            Filter filter = new Filter() {

                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint,
                                              FilterResults results) {

                    // Runs on the UI thread; the cast holds because both branches store an
                    // ArrayList, either the new match list or mOriginalValues, which is
                    // savedSearchList itself.
                    mDisplayedValues = (ArrayList<BeanPlace>) results.values;
                    notifyDataSetChanged();
                }

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {

                    FilterResults results = new FilterResults();
                    ArrayList<BeanPlace> FilteredArrayNames = new ArrayList<BeanPlace>();

                    // perform your search here using the searchConstraint String.
                    if (mOriginalValues == null)
                        mOriginalValues = new ArrayList<BeanPlace>(mDisplayedValues); // saves the original data in mOriginalValues
                    if (constraint == null || constraint.length() == 0) {
                        results.count = mOriginalValues.size();
                        results.values = mOriginalValues;
                    } else {
                        // Lowercased once here so only each place name needs lowercasing inside
                        // the loop.
                        constraint = constraint.toString().toLowerCase();
                        for (int i = 0; i < mOriginalValues.size(); i++) {
                            String data = mOriginalValues.get(i).getPlaceName();
                            if (data.toLowerCase().contains(constraint.toString())) {
                                FilteredArrayNames.add(mOriginalValues.get(i));
                            }
                        }
                        results.count = FilteredArrayNames.size();
                        results.values = FilteredArrayNames;
                    }
                    return results;
                }
            };
            return filter;
        }

        class ViewHolder {
            TextView tvPlaceName;
            ImageView ivDelete;
        }
    }

    /**
     * Started afresh on every resume and after every delete, each run showing its own progress
     * dialog.
     */
    private class LoadFragmentAsyncTask extends AsyncTask<Void, Void, Void> {

        // Filled in the background and put into savedSearchList on the main thread, so the list
        // never draws from a list that is being cleared.
        private final ArrayList<BeanPlace> loaded = new ArrayList<BeanPlace>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mDialog = CustomDialogManager.showProgressDialog(getContext());
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Fills the task's own list; onPostExecute puts it into the list the adapter holds and
            // notifies the adapter on the UI thread.
            dbHelper.openDataBase();
            BeanPlace p;
            Cursor c = dbHelper.fetchSavedSearchRecords();
            // The loop reads from the cursor's current row without moving to the first, so the
            // cursor must come back already on its first row; an empty cursor is after last at
            // once and yields no items.
            while (!c.isAfterLast()) {
                p = new BeanPlace();
                p.setPlaceName(c.getString(c.getColumnIndex("search_query")));
                loaded.add(p);
                c.moveToNext();
            }
            c.close();
            dbHelper.close();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            hideDialog();
            // Refilled in place so the adapter's reference to this list stays valid.
            savedSearchList.clear();
            savedSearchList.addAll(loaded);

            // With no rows the empty frame is shown and the edit icon hidden, since there is
            // nothing to delete.
            if (savedSearchList.size() == 0) {
                frameLayout.setVisibility(View.VISIBLE);
                ((BaseActivity) getActivity()).hideEditIcon();
            } else {
                frameLayout.setVisibility(View.GONE);
            }
            if (placesAdapter != null) {
                placesAdapter.notifyDataSetChanged();
                // Filters the reloaded list again, so a filtered view drops a deleted row too.
                placesAdapter.getFilter().filter(query);
            }
        }
    }

    /**
     * Resets the action bar title and icons and starts a new load on every resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((BaseActivity) getActivity()).setActionbarTitle("Saved Search");
        ((BaseActivity) getActivity()).showEditIcon();
        ((BaseActivity) getActivity()).setbShowSearchMenuItem(true);
        ((BaseActivity) getActivity()).invalidateOptionsMenu();
        onFragmentShown(true);
    }

    @Override
    public void onFragmentShown(boolean visible) {
        // The visible flag is not read; each call starts a new load and overwrites
        // mLoadFragmentAsyncTask, so onDestroy can only cancel the latest one.
        mLoadFragmentAsyncTask = new LoadFragmentAsyncTask().execute();
    }

    @Override
    public void sendQuery(String s) {
        // Stored before filtering so that a later reload filters the fresh rows with the same
        // text.
        query = s;
        if (placesAdapter != null) {
            placesAdapter.getFilter().filter(s);
        }
    }

    /**
     * Splits the query into a category and the rest. With a category "Restaurant", the query
     * "cheap restaurant" contains "restaurant", so flag becomes 1, catImageString is "restaurant"
     * and catString becomes "cheap". A query equal to a category ignoring case stops the loop with
     * flag 0, so both strings stay the whole query. The contains check compares the query as
     * stored against the lowercased category, and the first category in array order wins.
     */
    private void viewResult(String savedSearch) {
        // To check if the searched value is category or name of place
        int flag = 0;
        String catString = "";
        String catImageString = savedSearch;
        catString = savedSearch;
        for (int i = 0; i < categories_list.length; i++) {
            String cat = categories_list[i].toLowerCase();
            // An exact match ends the search before later categories are tried.
            if (!cat.equalsIgnoreCase(savedSearch)) {
                if (savedSearch.contains(cat)) {
                    flag = 1;
                    catImageString = cat;
                    break;
                }
            } else {
                break;
            }
        }
        if (flag == 1) {
            // replace removes every occurrence of the category text, and trim drops the spaces
            // left around it.
            catString = catString.replace(catImageString, "");
            catString = catString.trim();
        }

        final LocationManager manager = LocationHelper
                .getLocationManager(getActivity());

        // GPS is checked before the network; either failing shows its dialog and returns without
        // opening a new fragment.
        if (!manager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)) {
            buildAlertMessageNoGps(getActivity());
            return;
        } else if (!JSONParser.isNetworkAvailable(getActivity())) {
            buildAlertMessageNoInternet(getActivity());
            return;
        } else {
            // A stored location of exactly 0,0 is treated as no fix and replaced with the location
            // saved in the default shared preferences.
            if ((LocationHelper.getCurrentLocation()).getLatitude() == 0
                    && LocationHelper.getCurrentLocation().getLongitude() == 0) {
                LocationHelper.setCurrentLocation(LocationHelper
                        .getSavedLocation(new Location(LocationManager.GPS_PROVIDER),
                                PreferenceManager
                                        .getDefaultSharedPreferences(getActivity())));

            }
        }

        // The coordinates put in the bundle come from a new GPSTracker, not from the
        // LocationHelper location restored above.
        GPSTracker mGps = new GPSTracker(getActivity());

        double latval = mGps.getLatitude();
        double lonval = mGps.getLongitude();

        DataManager.getInstance().setTitleToCategory(0);

        Fragment newFragment = null;
        newFragment = new ShowingPlacesFragment();
        Bundle bundle = new Bundle();
        // categorytosend keeps the category text as found, the two keyword keys get it lowercased,
        // and cat carries the remainder.
        bundle.putString("categorytosend", catImageString);
        bundle.putDouble("latval", latval);
        bundle.putDouble("lonval", lonval);
        bundle.putString("categoryimage", catImageString.toLowerCase());
        bundle.putString("categoryKeyword", catImageString.toLowerCase());
        bundle.putString("SearchType", "");
        bundle.putString("cat", catString);
        newFragment.setArguments(bundle);
        // add rather than replace keeps this fragment under the new one, and the back stack entry
        // lets Back remove ShowingPlacesFragment.
        getFragmentManager().beginTransaction()
                .add(R.id.container, newFragment)
                .addToBackStack("").commit();
    }

    /**
     * Only the positive button opens location settings; any other button just closes the dialog.
     */
    private void buildAlertMessageNoGps(final Context activityContext) {
        CustomDialogManager.showOkCancelDialog(getActivity(), getString(R.string.LocationAlert), new DialogListener() {
            @Override
            public void onButtonClicked(int buttonClickType) {

                if (buttonClickType == Dialog.BUTTON_POSITIVE) {
                    activityContext.startActivity(new Intent(
                            android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }
            }
        });
    }
    /**
     * Only the positive button opens wireless settings; any other button just closes the dialog.
     */
    private void buildAlertMessageNoInternet(final Context activityContext) {
        CustomDialogManager.showOkCancelDialog(getActivity(), getString(R.string.NoConnection), new DialogListener() {
            @Override
            public void onButtonClicked(int buttonClickType) {
                if (buttonClickType == Dialog.BUTTON_POSITIVE) {
                    activityContext.startActivity(new Intent(
                            android.provider.Settings.ACTION_WIRELESS_SETTINGS));
                }
            }
        });
    }

    /**
     * Removes the row matching the item's query text, then resets the icons and reloads, so the
     * list and the empty state are rebuilt from the database.
     */
    private class DeleteSavedSearchAsyncTask extends AsyncTask<BeanPlace, Void, Void> {
        @Override
        protected Void doInBackground(BeanPlace... beanPlaces) {
            dbHelper.openDataBase();
            dbHelper.remove(beanPlaces[0].getPlaceName());
            dbHelper.close();
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mDialog = CustomDialogManager.showProgressDialog(getContext());
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            hideDialog();
            ((BaseActivity) getActivity()).showEditIcon();
            ((BaseActivity) getActivity()).hideDoneIcon();
            onFragmentShown(true);
        }
    }

    /**
     * Checks for null and for a showing dialog, so it can be called when no dialog is open, as
     * onDestroy does.
     */
    private void hideDialog() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels pending loads and deletes so their callbacks are not run against a destroyed
        // fragment; the progress dialog they would close is dismissed here instead.
        if (mLoadFragmentAsyncTask != null) {
            mLoadFragmentAsyncTask.cancel(true);
        }

        if (mDeleteSavedSearchAsyncTask != null) {
            mDeleteSavedSearchAsyncTask.cancel(true);
        }
        hideDialog();
    }
}
