/*
 * Shows a grid of categories read from a local database, lets the user mark categories as
 * favourites, and opens a places screen for the tapped category. On view creation a background
 * task makes sure the database exists and creates the helper, then init() fills alCat on the main
 * thread. Later showings reload through a second task that fills its own list and hands it over on
 * the main thread. Both loaders fill alCat only when it is empty, so a fresh load needs the list
 * cleared first, as onFavouriteRemoved does. The adapter wraps alCat itself, and favourite flags
 * and per-category tap counts are written back to the database.
 */
package com.meldatix.Fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.meldatix.Activities.BaseActivity;
import com.meldatix.Interfaces.CustomSearchIconClickListener;
import com.meldatix.Interfaces.IShowedFragment;
import com.meldatix.Pojo.Category;
import com.meldatix.R;
import com.meldatix.Utils.AppSession;
import com.meldatix.Utils.CustomDialogManager;
import com.meldatix.Utils.DataBaseHelper;
import com.meldatix.Utils.DataManager;
import com.meldatix.Utils.GPSTracker;
import com.meldatix.Utils.JSONParser;
import com.meldatix.Utils.LocationHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class AllFragment extends Fragment implements IShowedFragment {

    // Database Helper
    DataBaseHelper dbHelper;
    /**
     * Wraps the alCat list object itself, so filling or clearing alCat and then calling
     * notifyDataSetChanged is how the grid is refreshed.
     */
    ArrayAdapter<Category> adapter;
    /**
     * Shared by init(), the reload task and the adapter. Both loaders skip their work while it
     * holds anything, so it must be emptied before a reload can read new values.
     */
    ArrayList<Category> alCat = new ArrayList<Category>();
    private GridView gridView;
    /**
     * Both task handles are kept only so onDestroy can cancel them if the fragment goes away
     * first.
     */
    private AsyncTask createDbAsyncTask;
    private AsyncTask loadFragmentAsyncTask;
    /**
     * Both tasks store the progress dialog they show here, so it refers to whichever dialog was
     * shown last, and hideDialog dismisses only that one.
     */
    private Dialog mDialog;

    public AllFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        View rootView = inflater.inflate(R.layout.fragment_fragment1, container, false);
        // Starts database setup. The grid stays empty until this task's onPostExecute runs init(),
        // so the adapter below starts on an empty list.
        createDbAsyncTask = new CreateDbAsyncTask().execute();
        ((BaseActivity) getActivity()).hideEditIcon();

        // The layout id only satisfies the ArrayAdapter constructor. getView inflates row_item
        // itself and never uses this layout.
        adapter = new MyCustomAdapter(getActivity(), R.layout.fragment_fragment1, alCat);

        gridView = (GridView) rootView.findViewById(R.id.grid_view);
        gridView.setAdapter(adapter);
        gridView.setVerticalScrollBarEnabled(false);
        adapter.notifyDataSetChanged();
        // Each row sets its own click listener in getView and is made clickable there, so taps are
        // handled by the row and this item listener is left empty.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
        // Registers the share-icon callback with the host activity. The callback shown here only
        // displays a toast.
        onClickShareIcon();
        adapter.notifyDataSetChanged();
        return rootView;
    }

    private void onClickShareIcon() {
        ((BaseActivity) getActivity()).onShareIconClick(new CustomSearchIconClickListener() {
            @Override
            public void onShareIconClick() {
                Toast.makeText(getActivity(), "Search menu clicked..", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Runs on the main thread from CreateDbAsyncTask.onPostExecute, after dbHelper has been
     * created. Loads the category rows only when alCat is empty. Otherwise it just dismisses the
     * progress dialog.
     */
    public void init() {
        if (alCat.size() == 0) {
            dbHelper.openDataBase();
            Cursor cursor = dbHelper.fetchAllRecords();
            while (cursor.isAfterLast() == false) {

                Category obj_category = new Category();
                obj_category.setCategoryImageName(cursor.getString(cursor.getColumnIndex("IMAGENAME")));
                obj_category.setCategoryName(cursor.getString(cursor.getColumnIndex("CATEGORIES")));
                obj_category.setCategoryKeyword((cursor.getString(cursor.getColumnIndex("KEYWORDS"))));

                // The keyword is the category name in lower case, so "Movie" becomes "movie".
                obj_category.setKeyword(obj_category.getCategoryName().toLowerCase());

                // SETDEFAULT marks a favourite. "1" in any letter case gives true, and null or any
                // other value gives false, so "0" is not a favourite.
                if (cursor.getString(cursor.getColumnIndex("SETDEFAULT")) != null) {

                    obj_category.setIsFavorite(cursor.getString(cursor.getColumnIndex("SETDEFAULT")).equalsIgnoreCase("1") ? true : false);
                } else {
                    obj_category.setIsFavorite(false);
                }
                alCat.add(obj_category);
                cursor.moveToNext();
            }
            // String.compareTo is case-sensitive: upper-case letters sort first, so "Zoo" comes
            // before "bar".
            Comparator<Category> comparator = new Comparator<Category>() {
                @Override
                public int compare(Category category, Category category2) {
                    return category.getCategoryName().compareTo(category2.getCategoryName());
                }
            };
            Collections.sort(alCat, comparator);
            cursor.close();
            dbHelper.close();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        // The dialog is dismissed on both paths, including when alCat was already filled and
        // nothing was read.
        hideDialog();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((BaseActivity) getActivity()).setActionbarTitle(getString(R.string.categories));
        ((BaseActivity) getActivity()).hideSearchIcon();
        ((BaseActivity) getActivity()).hideDoneIcon();
        // The DataManager hide flag is one-shot: it is reset to 0 here, so it hides the edit icon
        // only on this resume. The AppSession flag below is not reset, so it hides the icon on
        // every resume while it stays 1.
        if (DataManager.getInstance().getHide() == 1) {
            DataManager.getInstance().setHide(0);
            ((BaseActivity) getActivity()).hideEditIcon();
        }
        if (AppSession.getInstance(getActivity()).getHideIcon() == 1) {
            ((BaseActivity) getActivity()).hideEditIcon();
        }
        // Redraws the rows from alCat's current state each time the fragment returns to the
        // foreground.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onFragmentShown(boolean onConfigurationChanged) {
        hideDialog();
        loadFragmentAsyncTask = new LoadCategoriesAsycTask().execute();
    }

    /**
     * Acts only while the favourite-added flag is false. alCat is not cleared here, so the reload
     * task keeps the list as it is, and the redraw is what refreshes the icons.
     */
    public void onFavoritesChanged() {
        if (!DataManager.getInstance().isFavadded()) {
            adapter.notifyDataSetChanged();
            onFragmentShown(false);
        }
    }

    /**
     * Clears alCat before reloading, so the task really reads the database again and picks up new
     * SETDEFAULT values.
     */
    public void onFavouriteRemoved() {
        if (DataManager.getInstance().isFavrem()) {
            if (alCat != null && alCat.size() > 0) {
                alCat.clear();
            }
            onFragmentShown(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (createDbAsyncTask != null) {
            createDbAsyncTask.cancel(true);
        }
        if (loadFragmentAsyncTask != null) {
            loadFragmentAsyncTask.cancel(true);
        }
        // A cancelled task skips onPostExecute, which would have dismissed its progress dialog.
        hideDialog();
    }

    /**
     * The null check covers calls before any task has shown a dialog. isShowing skips a dialog
     * that is already closed.
     */
    private void hideDialog() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    /**
     * Reload started by onFragmentShown. It reads categories off the main thread into its own
     * list, then hands them to alCat in onPostExecute.
     */
    private class LoadCategoriesAsycTask extends AsyncTask<Void, Void, Void> {

        // Filled in the background and put into alCat on the main thread, so the grid never draws
        // from a list that is being filled.
        private final ArrayList<Category> loaded = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mDialog = CustomDialogManager.showProgressDialog(AllFragment.this.getActivity());
        }

        @Override
        protected void onPostExecute(Void avoid) {
            super.onPostExecute(avoid);
            // init() may have filled alCat meanwhile; then the loaded rows would be duplicates.
            if (alCat.size() == 0) {
                // Because both loaders check for emptiness, alCat never ends up holding the same
                // categories twice.
                alCat.addAll(loaded);
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            hideDialog();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Same load as init(), into the task's own list. alCat and the adapter are updated in
            // onPostExecute on the main thread instead.
            if (alCat.size() == 0) {
                // Reads rows the same way init() does, with the same SETDEFAULT rule and the same
                // case-sensitive name sort.
                dbHelper.openDataBase();
                Cursor cursor = dbHelper.fetchAllRecords();
                while (cursor.isAfterLast() == false) {

                    Category obj_category = new Category();
                    obj_category.setCategoryImageName(cursor.getString(cursor.getColumnIndex("IMAGENAME")));
                    obj_category.setCategoryName(cursor.getString(cursor.getColumnIndex("CATEGORIES")));
                    obj_category.setCategoryKeyword((cursor.getString(cursor.getColumnIndex("KEYWORDS"))));

                    obj_category.setKeyword(obj_category.getCategoryName().toLowerCase());

                    if (cursor.getString(cursor.getColumnIndex("SETDEFAULT")) != null) {

                        obj_category.setIsFavorite(cursor.getString(cursor.getColumnIndex("SETDEFAULT")).equalsIgnoreCase("1") ? true : false);
                    } else {
                        obj_category.setIsFavorite(false);
                    }
                    loaded.add(obj_category);
                    cursor.moveToNext();
                }
                Comparator<Category> comparator = new Comparator<Category>() {
                    @Override
                    public int compare(Category category, Category category2) {
                        return category.getCategoryName().compareTo(category2.getCategoryName());
                    }
                };
                Collections.sort(loaded, comparator);
                cursor.close();
                dbHelper.close();
            }
            return null;
        }
    }

    /**
     * Creates dbHelper, builds the database when checkDataBase reports it missing, and then fills
     * the grid through init().
     */
    private class CreateDbAsyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mDialog = CustomDialogManager.showProgressDialog(AllFragment.this.getActivity());
        }

        @Override
        protected Void doInBackground(Void... params) {

            // dbHelper is assigned only here, so it is null until this background step has run.
            dbHelper = new DataBaseHelper(getActivity());
            final boolean dbExist = dbHelper.checkDataBase();
            if (!dbExist) {
                try {
                    // On IOException the stack trace is printed and the task still completes, so
                    // onPostExecute runs init() in either case.
                    dbHelper.createDataBase();
                } catch (IOException e) {
                    e.printStackTrace();
                    hideDialog();
                }

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Dismisses the setup dialog before init(), which calls hideDialog again at its end.
            // The second call does nothing, because hideDialog checks isShowing.
            hideDialog();
            init();
        }
    }

    /**
     * Binds each category to a row_item cell: a label and icon from resources named by the
     * category's image name, a favourite toggle, and a tap that opens the places screen and counts
     * the tap.
     */
    public class MyCustomAdapter extends ArrayAdapter<Category> {

        boolean mtemp = false;
        Context ctx;
        /**
         * alcat is the same list object as the fragment's alCat, so alcat and alCat refer to one
         * list throughout this adapter.
         */
        ArrayList<Category> alcat;

        public MyCustomAdapter(Context context, int textViewResourceId, ArrayList<Category> alcat) {
            super(context, textViewResourceId, alcat);
            this.ctx = context;
            this.alcat = alcat;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;

            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.row_item, parent, false);

                viewHolder = new ViewHolder();
                viewHolder.tvText = (TextView) convertView.findViewById(R.id.tvText);
                viewHolder.ivSelect = (ImageView) convertView.findViewById(R.id.ivSelect);
                viewHolder.mView = (View) convertView.findViewById(R.id.v_should_hide);
                // Every third cell hides its trailing view
                if ((position + 1) % 3 == 0) {
                    // Positions 2, 5 and 8 pass the (position + 1) % 3 == 0 test, which is every
                    // third cell. The choice is stored on the category, so the check further down
                    // keeps this cell's view hidden.
                    viewHolder.mView.setVisibility(View.GONE);
                    viewHolder.mView.setTag(position);
                    alCat.get(position).setShouldHideView(true);
                }

                convertView.setTag(viewHolder);
                convertView.setClickable(true);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
                // A recycled row may have come from any position, so the every-third test is
                // repeated. Rows at other positions are made visible again by the shouldHideView
                // check below.
                if ((position + 1) % 3 == 0) {
                    viewHolder.mView.setVisibility(View.GONE);
                    viewHolder.mView.setTag(position);
                    alCat.get(position).setShouldHideView(true);
                }
            }

            // Shows the filled icon for favourites and the plain icon otherwise, overwriting
            // whatever a recycled row last showed.
            if (alcat.get(position).isFavorite()) {
                viewHolder.ivSelect.setImageResource(R.mipmap.ic_favourites_filled);
            } else if (!alcat.get(position).isFavorite()) {
                viewHolder.ivSelect.setImageResource(R.mipmap.ic_favourites);
            }
            // This adapter never sets shouldHideView back to false, so once a category has been at
            // a third position its trailing view stays hidden.
            if (alCat.get(position).isShouldHideView()) {
                viewHolder.mView.setVisibility(View.GONE);
            } else {
                viewHolder.mView.setVisibility(View.VISIBLE);
            }

            // getIdentifier returns 0 when no mipmap of that name exists. The else branch below
            // then clears any icon left on a recycled row.
            int resID = ctx.getResources().getIdentifier(alCat.get(position).getCategoryImageName(), "mipmap", ctx.getPackageName());

            // "Movie" maps directly to R.string.movie. Every other label is the string resource
            // whose name equals the category's image name.
            final int resString = alCat.get(position).getCategoryName().equals("Movie") ? R.string.movie : ctx.getResources().getIdentifier(alCat.get(position).getCategoryImageName(), "string", ctx.getPackageName());
            viewHolder.tvText.setText(getString(resString));

            if (resID != 0) {
                Drawable top = getContext().getResources().getDrawable(resID);
                viewHolder.tvText.setCompoundDrawablesWithIntrinsicBounds(null, top, null, null);
            } else {
                viewHolder.tvText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }

            viewHolder.ivSelect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Guest users only get a message, and the database and flags are left
                    // untouched.
                    if (AppSession.getInstance(getContext()).isGuest()) {
                        CustomDialogManager.showOk_Dialog(getActivity(), getString(R.string.guest_user_msg));
                        return;
                    }
                    // Adding writes 1 to the category's default column, updates the row icon, and
                    // sets the shared favourite-added flag to true.
                    if (!alcat.get(position).isFavorite()) {
                        dbHelper.openDataBase();
                        dbHelper.updateDefault(alCat.get(position).getCategoryName(), 1);
                        dbHelper.close();
                        CustomDialogManager.showOk_Dialog(getActivity(), getString(resString) + " "
                                + getString(R.string.AddedToFavorites));
                        alcat.get(position).setIsFavorite(true);
                        adapter.notifyDataSetChanged();
                        DataManager.getInstance().setIsFavadded(true);
                    } else {
                        // Removing writes 0 and calls onFragmentShown before clearing the flag.
                        // With alCat non-empty, that reload only shows and dismisses a dialog.
                        dbHelper.openDataBase();
                        dbHelper.updateDefault(alcat.get(position).getCategoryName(), 0);
                        dbHelper.close();
                        CustomDialogManager.showOk_Dialog(getActivity(), getString(resString) + " "
                                + getString(R.string.RemovedFromFavorites));
                        onFragmentShown(false);
                        alcat.get(position).setIsFavorite(false);
                        DataManager.getInstance().setIsFavadded(false);
                        adapter.notifyDataSetChanged();
                    }

                }
            });

            convertView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    // Looks up the title as the string named by the image name, without the
                    // "Movie" special case used for the label.
                    int resID = ctx.getResources().getIdentifier(alCat.get(position).getCategoryImageName(), "string", ctx.getPackageName());
                    viewResult(getString(resID), alCat.get(position).getCategoryImageName(), alCat.get(position).getCategoryKeyword());
                    dbHelper.openDataBase();
                    // The tap count is read from the cursor's first column as text, parsed and
                    // incremented, so a stored "4" is written back as 5.
                    Cursor cursor_val = dbHelper.getcount(alCat.get(position).getCategoryName());
                    cursor_val.moveToFirst();
                    int cnt = Integer.parseInt(cursor_val.getString(0)) + 1;
                    dbHelper.updatecount(cnt, alCat.get(position).getCategoryName());
                    cursor_val.close();
                    dbHelper.close();
                }
            });
            return convertView;
        }

        /**
         * Opens the places screen only when the GPS provider is enabled and a network is
         * available. Either failure shows a settings prompt and returns without navigating.
         */
        private void viewResult(String categoryTitle, String imagename, String keyword) {
            LocationManager locationManager = LocationHelper.getLocationManager(getActivity());
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                buildAlertMessageNoGps(getActivity());
                return;
            }
            if (!JSONParser.isNetworkAvailable(getActivity())) {
                buildAlertMessageNoInternet(getActivity());
                return;
            }
            // A location of exactly 0,0 is treated as unset and replaced by the location saved in
            // the default shared preferences.
            if (LocationHelper.getCurrentLocation().getLatitude() == 0
                    && LocationHelper.getCurrentLocation().getLongitude() == 0) {
                LocationHelper.setCurrentLocation(LocationHelper.getSavedLocation(new Location(LocationManager.GPS_PROVIDER), PreferenceManager.getDefaultSharedPreferences(getActivity())));
            }
            // The coordinates put into the bundle come from a new GPSTracker, not from
            // LocationHelper's current location.
            GPSTracker gpsTracker = new GPSTracker(getActivity());
            double latitude = gpsTracker.getLatitude();
            double longitude = gpsTracker.getLongitude();
            // These values are set on the shared DataManager singleton, so they remain in effect
            // after this method returns, alongside the bundle arguments.
            DataManager.getInstance().setTitleToCategory(1);
            DataManager.getInstance().setHideEditFromAll(1);
            DataManager.getInstance().setSavedSearch(0);
            DataManager.getInstance().setSaveSearch(keyword);
            ShowingPlacesFragment showingPlacesFragment = new ShowingPlacesFragment();
            Bundle bundle = new Bundle();
            bundle.putString("categorytosend", categoryTitle);
            bundle.putDouble("latval", latitude);
            bundle.putDouble("lonval", longitude);
            bundle.putString("categoryimage", imagename);
            bundle.putString("categoryKeyword", keyword);
            bundle.putString("SearchType", "");
            bundle.putString("cat", "");
            showingPlacesFragment.setArguments(bundle);
            // add keeps this fragment in the container beneath the new one. The back-stack entry
            // lets Back remove the places screen again.
            getActivity().getSupportFragmentManager().beginTransaction().
                    add(R.id.container, showingPlacesFragment).addToBackStack("").commit();
        }

        /**
         * Views found once per inflated row and stored as the row's tag, so recycled rows skip
         * findViewById.
         */
        private class ViewHolder {
            public ImageView ivImage, ivSelect;
            public TextView tvText;
            public View mView;
        }

        /**
         * A prompt the user must answer: Yes opens the location settings screen and No just closes
         * the dialog.
         */
        private void buildAlertMessageNoGps(Context ctx) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setMessage(getString(R.string.LocationAlert))
                    .setCancelable(false)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            ctx.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.cancel();
                        }
                    });
            final AlertDialog alert = builder.create();
            alert.show();
        }

        /**
         * The same kind of prompt for a missing connection, with Yes opening the wireless settings
         * screen.
         */
        private void buildAlertMessageNoInternet(Context ctx) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setMessage(getString(R.string.NoConnection))
                    .setCancelable(false)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            ctx.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.cancel();
                        }
                    });
            final AlertDialog alert = builder.create();
            alert.show();
        }
    }

}
