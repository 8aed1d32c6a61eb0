/*
 * Shows the saved place reminders from the local database in a searchable list, lets the user
 * delete them in an edit mode, and opens a place's details on tap. onResume starts
 * LoadFragmentAsyncTask, which reads the reminder rows off the main thread and then hands a fresh
 * list to a new MyCustomAdapter. The host activity's edit and done icons flip the shared
 * isInEditMode flag and each Category's temp flag, which decides whether a row's delete icon
 * shows. A delete confirmed in a row's dialog runs DeleteRemindMeAsyncTask, which removes the
 * database row, removes the matching proximity alert and reloads the list, while search text from
 * RemindMeActivity arrives through sendQuery and filters the adapter by title.
 */
package com.meldatix.Fragments;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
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
import com.meldatix.Activities.PlacesDetailsActivity;
import com.meldatix.Activities.RemindMeActivity;
import com.meldatix.Interfaces.CustomSearchIconClickListener;
import com.meldatix.Interfaces.DialogListener;
import com.meldatix.Interfaces.IShowedFragment;
import com.meldatix.Pojo.BeanPlace;
import com.meldatix.Pojo.Category;
import com.meldatix.R;
import com.meldatix.Utils.CustomDialogManager;
import com.meldatix.Utils.DataBaseHelper;
import com.meldatix.Utils.GPSTracker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Registered with RemindMeActivity in onCreateView so that search queries reach sendQuery; reminde
 * is the list that both the current adapter and the delete task index into.
 */
public class RemindMeFragment extends Fragment implements IShowedFragment, RemindMeActivity.PassSearchQueryTOFragment {
    DataBaseHelper dbHelper;
    ListView listView;
    FrameLayout frameLayout;
    ArrayAdapter<Category> adapter;
    LocationManager locationManager;
    /**
     * Action of the broadcast Intent built in DeleteRemindMeAsyncTask; together with requestcode
     * it selects the PendingIntent whose proximity alert is removed.
     */
    private static final String PROX_ALERT_INTENT = "com.places.ProximityAlert";
    /**
     * Written in the delete task's background step from the deleted reminder's reference and read
     * in that task's onPostExecute.
     */
    int requestcode;
    /**
     * Each load replaces this list rather than clearing it, so an adapter built on the old list
     * keeps the rows it was given.
     */
    ArrayList<Category> reminde = new ArrayList<Category>();
    /**
     * Copied into each loaded Category's temp flag, so rows from a reload keep the current mode
     * unless the load was a refresh.
     */
    boolean isInEditMode = false;
    private Dialog mDialog;
    private AsyncTask mLoadFragmentAsyncTask;
    private AsyncTask mDeleteRemindMeAsyncTask;
    int flag = 0;

    public RemindMeFragment() {

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_remind_me, container, false);
        frameLayout = (FrameLayout) v.findViewById(R.id.flEmpty);
        listView = (ListView) v.findViewById(R.id.lvData);
        listView.setEmptyView(v.findViewById(R.id.list_empty));
        dbHelper = new DataBaseHelper(getActivity());
        // Creates the database on first use when the check finds none; an IOException is only
        // printed.
        if (!dbHelper.checkDataBase()) {
            try {
                dbHelper.createDataBase();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // The first adapter wraps the still-empty list, and rows appear only when the load started
        // in onResume replaces it. The resource id is not used for rows, because getView inflates
        // category_remind_me itself.
        adapter = new MyCustomAdapter(
                getActivity(), R.layout.fragment_remind_me, reminde);
        listView.setAdapter(adapter);
        ((RemindMeActivity) getActivity()).initInterface(this);
        // Both hooks must come after the adapter exists, since their callbacks call
        // notifyDataSetChanged on it.
        onEditMenuClick();
        onDoneMenuClick();

        return v;
    }

    /**
     * Leaving edit mode clears every row's temp flag so that getView hides all delete icons, then
     * swaps the done icon for the edit icon.
     */
    public void onDoneMenuClick() {
        ((BaseActivity) getActivity()).onDoneIconClick(new CustomSearchIconClickListener() {
            @Override
            public void onShareIconClick() {
                isInEditMode = false;
                for (int i = 0; i < reminde.size(); i++) {
                    reminde.get(i).setTemp(false);
                }
                ((BaseActivity) getActivity()).hideDoneIcon();
                ((BaseActivity) getActivity()).showEditIcon();
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Entering edit mode sets every row's temp flag so that getView shows each delete icon, then
     * swaps the edit icon for the done icon.
     */
    public void onEditMenuClick() {
        ((BaseActivity) getActivity()).onEditIconClick(new CustomSearchIconClickListener() {
            @Override
            public void onShareIconClick() {
                isInEditMode = true;
                for (int i = 0; i < reminde.size(); i++) {
                    reminde.get(i).setTemp(true);
                }
                ((BaseActivity) getActivity()).showDoneIcon();
                ((BaseActivity) getActivity()).hideEditIcon();
                adapter.notifyDataSetChanged();
            }
        });
    }


    @Override
    public void onResume() {
        // Sets up the host's action bar each time the screen returns: the edit icon is shown and
        // the search, map and filter icons are hidden.
        super.onResume();
        ((BaseActivity) getActivity()).setActionbarTitle(getString(R.string.remindmeplaces));
        ((BaseActivity) getActivity()).hideSearchIcon();
        ((BaseActivity) getActivity()).showEditIcon();
        ((BaseActivity) getActivity()).hideMapIcon();
        ((BaseActivity) getActivity()).hideFilterIcon();
        // The list reloads on every resume, so a reminder forgotten on its details screen is gone
        // on return.
        onFragmentShown(true);
        // Redraws the current adapter at once; the load started just above replaces it when it
        // finishes.
        if (adapter!=null)
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onStop() {
        // onResume shows the edit icon again.
        super.onStop();
        ((BaseActivity) getActivity()).hideEditIcon();

    }

    @Override
    public void onFragmentShown(boolean refresh) {
        // The handle is kept so that onDestroy can cancel the load.
        mLoadFragmentAsyncTask = new LoadFragmentAsyncTask().execute(refresh);
    }

    @Override
    public void sendQuery(String query) {
        // The adapter is null until onCreateView has run; an empty query restores the full list in
        // performFiltering.
        if (adapter!=null)
            adapter.getFilter().filter(query);
    }

    private class LoadFragmentAsyncTask extends AsyncTask<Boolean, Void, Void> {

        // Filled in the background and made reminde on the main thread, so the list and its
        // filter never read a list that is being cleared and refilled.
        private final ArrayList<Category> loaded = new ArrayList<Category>();

        @Override
        protected Void doInBackground(Boolean... params) {
            // A refresh leaves edit mode, so the rows reload with their delete icons hidden. The
            // menu is redrawn in onPostExecute, on the main thread.
            if (params[0]) {
                // isInEditMode is reset before the rows are built, so a refresh gives every row
                // temp false.
                isInEditMode = false;
            }
            dbHelper.openDataBase();
            Cursor cursor = dbHelper.fetchReminderRecords();
            // Loops until isAfterLast without moving the cursor first, so the rows start wherever
            // fetchReminderRecords leaves it.
            while (!cursor.isAfterLast()) {
                Category category = new Category();
                // The TITTLE column goes into categoryImageName and ADDRESS into categoryName;
                // getView, the filter, the details intent and the delete all read them under these
                // names.
                category.setCategoryImageName(cursor.getString(cursor.getColumnIndex("TITTLE")));
                category.setCategoryName(cursor.getString(cursor.getColumnIndex("ADDRESS")));
                // keyword holds the lower-cased address, while the filter in this file matches on
                // the title instead.
                category.setKeyword(category.getCategoryName().toLowerCase());
                category.setTemp(isInEditMode);
                // The reference later becomes the details screen's place reference and, through
                // its hash code, the alert request code.
                category.setReference(cursor.getString(cursor.getColumnIndex("REFERENCE")));
                loaded.add(category);
                cursor.moveToNext();
            }
            cursor.close();
            dbHelper.close();
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // mDialog is shared with the delete task, so hideDialog closes whichever dialog was
            // shown last; onPostExecute or onDestroy dismisses it.
            mDialog = CustomDialogManager.showProgressDialog(getContext());
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            hideDialog();
            // Rebuilds the options menu after the background step may have left edit mode.
            getActivity().supportInvalidateOptionsMenu();
            // Hands the loaded list to a new adapter rather than refreshing the old one, so any
            // filter on the old adapter is dropped and every row shows.
            reminde = loaded;
            adapter = new MyCustomAdapter(
                    getActivity(), R.layout.fragment_remind_me, reminde);
            listView.setAdapter(adapter);
            // With no reminders there is nothing to edit, so both edit and done icons are hidden
            // and the flEmpty frame shows.
            if (reminde.size() == 0) {
                frameLayout.setVisibility(View.VISIBLE);
                ((BaseActivity) getActivity()).hideEditIcon();
                ((BaseActivity) getActivity()).hideDoneIcon();
            } else
                frameLayout.setVisibility(View.GONE);

        }
    }

    private void hideDialog() {
        // mDialog is null until a task's onPreExecute has run, and it may already be dismissed.
        if (mDialog != null) {
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }
        }
    }


    /**
     * One row per reminder shows its title and a delete icon. getCount and getView read
     * mDisplayedValues, which the filter replaces with a subset of mOriginalValues.
     */
    public class MyCustomAdapter extends ArrayAdapter<Category> implements Filterable {

        Context ctx;
        List<Category> mOriginalValues;
        List<Category> mDisplayedValues;
        protected static final int REQUEST_SUBCATEGORIES = 0;


        public MyCustomAdapter(Context context, int resource, ArrayList<Category> subCategoryList) {
            super(context, resource, subCategoryList);
            ctx = context;
            // The adapter keeps the same ArrayList as the fragment's reminde; each reload in
            // LoadFragmentAsyncTask hands a new list to a new adapter.
            this.mOriginalValues = subCategoryList;
            // Both start as the same list; only publishResults later points mDisplayedValues
            // elsewhere.
            this.mDisplayedValues = this.mOriginalValues;

        }

        @Override
        public int getCount() {
            // Overrides ArrayAdapter's count so that positions index the filtered list, not the
            // list passed to super.
            return mDisplayedValues.size();
        }

        class ViewHolder {
            public TextView tvCategoryName;
            public ImageView ivDelete;
            public ImageView ivCategoryIcon;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder viewHolder;

            // A recycled row reuses its tagged ViewHolder; a new row is inflated and tagged only
            // when convertView is null.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.category_remind_me, parent, false);

                viewHolder = new ViewHolder();

                viewHolder.tvCategoryName = (TextView) convertView.findViewById(R.id.tvCategoryName);
                viewHolder.ivCategoryIcon = (ImageView) convertView.findViewById(R.id.ivCategoryIconInList);
                viewHolder.ivDelete = (ImageView) convertView.findViewById(R.id.ivCategoryDelete);

                convertView.setTag(viewHolder);

                convertView.setClickable(true);
            } else {

                viewHolder = (ViewHolder) convertView.getTag();
            }
            String categoryName = mDisplayedValues.get(position).getCategoryImageName();
            viewHolder.tvCategoryName.setText(categoryName);

            // Listeners are set again on every bind, because a recycled row may now show a
            // different position.
            viewHolder.ivDelete.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    CustomDialogManager.showYesCancelDialog(getActivity(), getString(R.string.remove_reminder_), "Yes", "No", new DialogListener() {
                        @Override
                        public void onButtonClicked(int type) {
                            // Positions index mDisplayedValues, which may be filtered, so the item
                            // is looked up in reminde to get the index the task uses. For example,
                            // if the filter shows only reminde's fourth item, position 0 maps to
                            // index 3.
                            mDeleteRemindMeAsyncTask = new DeleteRemindMeAsyncTask().execute(reminde.indexOf(mDisplayedValues.get(position)));
                        }
                    });
                }
            });

            // INVISIBLE rather than GONE keeps the row layout the same in and out of edit mode.
            viewHolder.ivDelete.setVisibility(mDisplayedValues.get(position).isTemp() ? View.VISIBLE : View.INVISIBLE);

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Category category = mDisplayedValues.get(position);
                    // The row's reference, title (as place name) and address are copied into a
                    // BeanPlace for the details screen.
                    BeanPlace beanPlace = new BeanPlace();
                    beanPlace.setReference(category.getReference());
                    beanPlace.setPlaceName(category.getCategoryImageName());
                    beanPlace.setPlaceAddress(category.getCategoryName());
                    Intent placesIntent = new Intent(getActivity(), PlacesDetailsActivity.class);
                    placesIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    placesIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    placesIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                    // Two GPSTracker instances are created, one for each coordinate.
                    placesIntent.putExtra("curlat", new GPSTracker(getActivity()).getLatitude());
                    placesIntent.putExtra("curlon", new GPSTracker(getActivity()).getLongitude());
                    placesIntent.putExtra("place", beanPlace);
                    placesIntent.putExtra("distancemode", true);
                    placesIntent.putExtra("catImage", "atm");
                    // img and dist are read from the bean just built, which here has only
                    // reference, name and address set.
                    placesIntent.putExtra("img", beanPlace.getImg());
                    placesIntent.putExtra("dist", beanPlace.getDistance());
                    startActivity(placesIntent);

                }
            });
            return convertView;
        }

        @Override
        public Filter getFilter() {
            return new Filter() {
                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Both branches of performFiltering put an ArrayList in values: either the
                    // filtered list or mOriginalValues, which the constructor set from an
                    // ArrayList.
                    mDisplayedValues = (ArrayList<Category>) results.values; // has the filtered values
                    notifyDataSetChanged();  // notifies the data with new filtered values
                }

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    // Runs on the Filter's worker thread and only reads mOriginalValues;
                    // publishResults then applies the result on the main thread.
                    FilterResults results = new FilterResults();        // Holds the results of a filtering operation in values
                    ArrayList<Category> FilteredArrList = new ArrayList<Category>();

                    if (mOriginalValues == null) {
                        mOriginalValues = new ArrayList<Category>(mDisplayedValues); // saves the original data in mOriginalValues
                    }

                    /********
                     *
                     *  If constraint(CharSequence that is received) is null returns the mOriginalValues(Original) values
                     *  else does the Filtering and returns FilteredArrList(Filtered)
                     *
                     ********/
                    if (constraint == null || constraint.length() == 0) {
                        // set the Original result to return
                        results.count = mOriginalValues.size();
                        results.values = mOriginalValues;
                    } else {
                        // Keeps titles that contain the query anywhere, ignoring case. For
                        // example, "Bank" becomes "bank", which keeps "City Bank ATM" and drops
                        // "Post Office".
                        constraint = constraint.toString().toLowerCase();
                        for (int i = 0; i < mOriginalValues.size(); i++) {
                            String data = mOriginalValues.get(i).getCategoryImageName();
                            if (data.toLowerCase().contains(constraint.toString())) {
                                FilteredArrList.add(mOriginalValues.get(i));
                            }
                        }
                        // set the Filtered result to return
                        results.count = FilteredArrList.size();
                        results.values = FilteredArrList;
                    }
                    return results;
                }
            };
        }
    }

    /**
     * Deletes one reminder by its index in reminde, then removes its proximity alert and reloads
     * the list.
     */
    private class DeleteRemindMeAsyncTask extends AsyncTask<Integer, Void, Void> {

        @Override
        protected Void doInBackground(Integer... integers) {
            dbHelper.openDataBase();
            // The database row is chosen by title and address, not by reference.
            dbHelper.delete(reminde.get(integers[0]).getCategoryImageName(), reminde.get(integers[0]).getCategoryName());
            // Each reminder's alert is registered under its place reference's hash code.
            requestcode = reminde.get(integers[0]).getReference().hashCode();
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
            Intent intent = new Intent(PROX_ALERT_INTENT);
            PendingIntent proximityIntent = PendingIntent.getBroadcast(getActivity(), requestcode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            // Without either location permission it returns here, so no alert is removed, the
            // icons stay as they are and the list is not reloaded.
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                return;
            }
            // The alert is identified by the broadcast Intent's action and requestcode.
            locationManager.removeProximityAlert(proximityIntent);
            ((BaseActivity) getActivity()).showEditIcon();
            ((BaseActivity) getActivity()).hideDoneIcon();
            // Reloads with refresh true, which also leaves edit mode and matches the edit icon
            // shown just above.
            if (reminde!=null)
                onFragmentShown(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelled AsyncTasks skip onPostExecute, so neither task touches views or the activity
        // after destroy, and the progress dialog is dismissed here instead.
        if (mDeleteRemindMeAsyncTask != null) {
            // cancel(true) may also interrupt a background step that is still running.
            mDeleteRemindMeAsyncTask.cancel(true);
        }
        if (mLoadFragmentAsyncTask != null) {
            mLoadFragmentAsyncTask.cancel(true);
        }
        hideDialog();

    }
}
