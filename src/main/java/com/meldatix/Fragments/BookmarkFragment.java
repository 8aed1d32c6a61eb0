/*
 * Shows the user's bookmarked places from a local database in a list, narrows them by name as the
 * activity sends search text, and opens a details screen when a row is tapped. onCreateView starts
 * CreateDbAsyncTask, which shows a progress dialog while it makes sure the database exists, and
 * registers the fragment with BookmarkActivity to receive queries. Each onResume starts
 * LoadFragmentAsyncTask, which reads the bookmark rows in the background, then swaps in a new
 * PlacesAdapter on the main thread and toggles the empty layout. Both tasks go through
 * AsyncTask.execute, whose default executor is serial, so the load's read runs after the creation
 * step has assigned dbHelper.
 */
package com.meldatix.Fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.meldatix.Activities.BookmarkActivity;
import com.meldatix.Activities.PlacesDetailsActivity;
import com.meldatix.Interfaces.IShowedFragment;
import com.meldatix.Pojo.BeanPlace;
import com.meldatix.R;
import com.meldatix.Utils.CustomDialogManager;
import com.meldatix.Utils.DataBaseHelper;
import com.meldatix.Utils.GPSTracker;
import com.meldatix.Utils.RotateImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Receives search text through sendQuery; the host activity must be a BookmarkActivity, because
 * onCreateView casts to it when registering.
 */
public class BookmarkFragment extends Fragment implements IShowedFragment, BookmarkActivity.PassSearchQueryTOFragment {
    ArrayList<BeanPlace> arrayList;
    DataBaseHelper dbHelper;
    ListView listView;
    PlacesAdapter placesAdapter;
    FrameLayout flEmpty;
    private Dialog mDialog;
    /**
     * Only the most recent task of each kind is kept, and these two fields are what onDestroy
     * cancels.
     */
    private AsyncTask mCreateDbAsyncTask;
    private AsyncTask mLoadFragmentAsyncTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bookmark, container, false);

        listView = view.findViewById(R.id.lvData);
        listView.setEmptyView(view.findViewById(R.id.list_empty));
        flEmpty = view.findViewById(R.id.flEmpty);
        // Started before the first load from onResume; the serial executor keeps the database read
        // behind this step.
        mCreateDbAsyncTask = new CreateDbAsyncTask().execute();
        arrayList = new ArrayList<>();
        // The first adapter wraps an empty list, so the list's empty view shows until the load
        // task installs real rows.
        placesAdapter = new PlacesAdapter(getActivity(), R.layout.fragment_bookmark, arrayList);
        listView.setAdapter(placesAdapter);
        ((BookmarkActivity) getActivity()).initInterface(this);


        return view;

    }

    @Override
    public void onResume() {
        super.onResume();
        ((BaseActivity) getActivity()).setActionbarTitle("My Bookmarks");
        onFragmentShown(true);
    }

    @Override
    public void onFragmentShown(boolean isShown) {
        // isShown is ignored; every call starts a fresh load, and a later call replaces the
        // reference held for cancellation.
        mLoadFragmentAsyncTask = new LoadFragmentAsyncTask().execute();
    }

    @Override
    public void sendQuery(String query) {
        if (placesAdapter != null) {
            // Filtering runs asynchronously and replaces only the adapter's displayed list; the
            // loaded data is left intact.
            placesAdapter.getFilter().filter(query);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After cancel, AsyncTask skips onPostExecute, so the callbacks do not touch views of a
        // destroyed fragment, and the progress dialog is dismissed here instead.
        if (mCreateDbAsyncTask != null) {
            mCreateDbAsyncTask.cancel(true);
        }
        if (mLoadFragmentAsyncTask != null) {
            mLoadFragmentAsyncTask.cancel(true);
        }
        hideDialog();
    }

    /**
     * Shared by both tasks and onDestroy, so it checks isShowing before dismissing.
     */
    private void hideDialog() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    /**
     * Displays data in Bookmarks Fragment
     */
    private class LoadFragmentAsyncTask extends AsyncTask<Void, Void, Void> {

        // Filled in the background and made arrayList on the main thread, so the list and its
        // filter never read a list that is being cleared and refilled.
        private final ArrayList<BeanPlace> loaded = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            dbHelper.openDataBase();
            Cursor cursor = dbHelper.fetchBookmarkRecords();
            // The loop reads from the cursor's current position, so it relies on
            // fetchBookmarkRecords returning a cursor already moved to its first row.
            while (!cursor.isAfterLast()) {
                BeanPlace beanPlace = new BeanPlace();
                // Column names must match the stored table exactly as spelled here, including
                // "TITTLE".
                beanPlace.setPlaceName(cursor.getString(cursor.getColumnIndex("TITTLE")));
                beanPlace.setPlaceAddress(cursor.getString(cursor.getColumnIndex("ADDRESS")));
                beanPlace.setImg(cursor.getInt(cursor.getColumnIndex("IMG")));
                beanPlace.setDistance(cursor.getString(cursor.getColumnIndex("DIST")));
                beanPlace.setLatitude(cursor.getDouble(cursor.getColumnIndex("LAT")));
                beanPlace.setLongitude(cursor.getDouble(cursor.getColumnIndex("LON")));
                beanPlace.setReference(cursor.getString(cursor.getColumnIndex("REFERENCE")));
                loaded.add(beanPlace);
                cursor.moveToNext();
            }
            cursor.close();
            dbHelper.close();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            hideDialog();
            // Runs on the main thread, so the list swap never overlaps the adapter reading the old
            // list.
            arrayList = loaded;

            // A new adapter is built because the old one still points its original and displayed
            // lists at the previous data; it shows the full list until the next sendQuery.
            placesAdapter = new PlacesAdapter(getActivity(), R.layout.fragment_bookmark, arrayList);
            listView.setAdapter(placesAdapter);

            // With no bookmarks, the empty layout is shown and the activity's edit and done icons
            // are hidden; otherwise the layout is hidden.
            if (arrayList.size() == 0) {
                flEmpty.setVisibility(View.VISIBLE);
                ((BaseActivity) getActivity()).hideEditIcon();
                ((BaseActivity) getActivity()).hideDoneIcon();
            } else {
                flEmpty.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Creates the database if it does not exist yet
     */
    private class CreateDbAsyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is stored in mDialog so that the load task, this task and onDestroy can
            // dismiss it.
            mDialog = CustomDialogManager.showProgressDialog(getActivity());
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // dbHelper is assigned here on the background thread and is later used by
            // LoadFragmentAsyncTask; the database is created only when checkDataBase reports it
            // missing.
            dbHelper = new DataBaseHelper(getActivity());
            boolean isdbexists = dbHelper.checkDataBase();

            if (!isdbexists) {
                try
                {
                    dbHelper.createDataBase();

                }
                catch (IOException e)
                {
                    // The IOException is only printed, so onPostExecute still runs and closes the
                    // dialog.
                    e.printStackTrace();
                }
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            hideDialog();
        }
    }

    /**
     * Class for populating the places
     *
     */
    public class PlacesAdapter extends ArrayAdapter<BeanPlace> implements Filterable {
        /**
         * mOriginalValues is the unfiltered source and mDisplayedValues is what getCount and
         * getView read; the constructor points both at the same list.
         */
        List<BeanPlace> mOriginalValues = null;
        List<BeanPlace> mDisplayedValues;
        /**
         * A single field shared by every row, so it always holds whichever item was bound last.
         */
        BeanPlace p;
        Context mContext;

        public PlacesAdapter(Context context, int resource, List<BeanPlace> mArrayList) {
            super(context, resource, mArrayList);
            this.mOriginalValues = mArrayList;
            this.mDisplayedValues = mArrayList;
            this.mContext = context;
        }

        @Override
        public int getCount() {
            // The count comes from the displayed list rather than ArrayAdapter's own list, so
            // filter results decide how many rows appear.
            return mDisplayedValues.size();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder;
            // Row views are recycled: a new row is inflated and its child views cached in a
            // ViewHolder tag, and a reused row reads that tag back.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = getActivity().getLayoutInflater().inflate(R.layout.place_list_item, null, false);
                viewHolder.tvPlaceName = convertView.findViewById(R.id.title);
                viewHolder.tvPlaceAddress = convertView.findViewById(R.id.address);
                viewHolder.tvPlaceDistance = convertView.findViewById(R.id.dist);
                viewHolder.imglogo = convertView.findViewById(R.id.ivLogo);
                viewHolder.ivarrow = convertView.findViewById(R.id.arrow);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Binds the item at this position to the cached views; the arrow is turned to the
            // item's angle.
            p = mDisplayedValues.get(position);
            viewHolder.tvPlaceName.setText(p.getPlaceName());
            viewHolder.imglogo.setImageResource(p.getImg());
            viewHolder.tvPlaceAddress.setText(p.getPlaceAddress());
            viewHolder.tvPlaceDistance.setText(p.getDistance());
            viewHolder.ivarrow.setDegree(p.getAngle());
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Re-read at click time because p has been overwritten by later getView calls;
                    // the captured position selects this row's item from the current displayed
                    // list.
                    p = mDisplayedValues.get(position);

                    Intent intent = new Intent(getActivity(), PlacesDetailsActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

                    // The current location is read when the row is tapped and passed along with
                    // the place, its image and its distance.
                    intent.putExtra("curlat", new GPSTracker(getActivity()).getLatitude());
                    intent.putExtra("curlon", new GPSTracker(getActivity()).getLongitude());

                    intent.putExtra("place", p);
                    intent.putExtra("distancemode", true);
                    intent.putExtra("catImage", "atm");
                    intent.putExtra("img", p.getImg());
                    intent.putExtra("dist", p.getDistance());
                    startActivity(intent);
                }
            });
            return convertView;
        }

        @Override
        public Filter getFilter() {
            return new Filter() {

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Runs on the main thread and replaces only the displayed list, so
                    // mOriginalValues stays the full source for the next query.
                    mDisplayedValues = (ArrayList) results.values;
                    notifyDataSetChanged();
                }

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new Filter.FilterResults();
                    ArrayList<BeanPlace> FilteredArrayNames = new ArrayList<>();

                    if (mOriginalValues == null)
                        mOriginalValues = new ArrayList<>(mDisplayedValues); // saves the original data in mOriginalValues

                    // A null or empty query restores the whole original list; for example,
                    // clearing the search box shows every bookmark again.
                    if (constraint == null || constraint.length() == 0) {
                        results.count = mOriginalValues.size();
                        results.values = mOriginalValues;
                    } else {
                        // Both the query and each name are lower-cased, so matching ignores case.
                        constraint = constraint.toString().toLowerCase();

                        for (int i = 0; i < mOriginalValues.size(); i++) {
                            String data = mOriginalValues.get(i).getPlaceName().toLowerCase();

                            // Substring match: the query "caf" keeps "Blue Cafe", because "blue
                            // cafe" contains "caf", and drops "Park".
                            if (data.contains(constraint.toString())) {
                                FilteredArrayNames.add(mOriginalValues.get(i));
                            }
                        }
                        results.count = FilteredArrayNames.size();
                        results.values = FilteredArrayNames;
                    }
                    return results;
                }
            };
        }

        /**
         * Holds one row's child views so that recycled rows skip findViewById.
         */
        class ViewHolder {
            TextView tvPlaceName, tvPlaceAddress, tvPlaceDistance;
            ImageView imglogo;
            RotateImageView ivarrow;
        }
    }
}
