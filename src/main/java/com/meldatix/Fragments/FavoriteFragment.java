/*
 * Shows the user's favourite categories, read from a local database, as a grid whose last tile is
 * an add tile that returns to HomeActivity. All database work runs in AsyncTasks:
 * CreateDbAsyncTask builds dbHelper, LoadFragmentAsyncTask rebuilds favAlCat, and the delete tasks
 * clear a category's favourite value with updateDefault(name, 0) and then start a reload. The edit
 * and done icons owned by BaseActivity switch isInEditMode and each Category's temp value, which
 * the adapter reads to show per-tile remove icons. Tapping any other tile either toggles its
 * selection state or, after GPS and network checks, opens ShowingPlacesFragment, and both paths
 * increment the category's hit count. Since execute() queues tasks on the platform's serial
 * default executor, the database task started in onCreateView runs before the tasks queued later
 * from onResume that use dbHelper.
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
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.meldatix.Activities.BaseActivity;
import com.meldatix.Activities.HomeActivity;
import com.meldatix.Interfaces.CustomSearchIconClickListener;
import com.meldatix.Interfaces.DialogListener;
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

/**
 * Implements IShowedFragment so the host can ask it to reload through onFragmentShown.
 */
public class FavoriteFragment extends Fragment implements IShowedFragment {

    Button btnDelete;
    /**
     * The same list instance is handed to the adapter, so the grid shows whatever it holds after
     * notifyDataSetChanged; after a load its last element is the add tile.
     */
    ArrayList<Category> favAlCat = new ArrayList();
    DataBaseHelper dbHelper;
    ArrayAdapter<Category> adapter;
    /**
     * Set to 1 in the background by DeleteMultipleCatAsyncTask when at least one selected tile is
     * found, read in its onPostExecute to pick the message, then reset to 0.
     */
    int flag = 0;
    /**
     * When 1, tapping a tile toggles its selection state instead of opening results; many paths
     * reset it to 0.
     */
    int flag_selected = 0;
    /**
     * Read by LoadFragmentAsyncTask to set the temp value of each rebuilt category.
     */
    boolean isInEditMode = false;
    private GridView gridView;
    /**
     * Progress dialog of the most recently started task that shows one; hideDialog dismisses
     * whatever it holds.
     */
    private Dialog mDialog;
    /**
     * Handles are kept only so onDestroy can cancel them; each field holds the latest task of its
     * kind.
     */
    private AsyncTask mDeleteCatFromFavAsyncTask,mUpdateHitCountAsyncTask,mLoadFragmentAsyncTask,
            checkFavAsynctask,createDbAsyncTask,mDeleteMultipleCatAsyncTask;

    /**
     * On a first create favAlCat is empty; if the view is rebuilt while this fragment instance is
     * kept, it still holds the earlier tiles, which the grid shows at once.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_favorites, container, false);
        // Must come before any task that reads dbHelper, which only this task assigns.
        createDbAsyncTask = new CreateDbAsyncTask().execute();
        if (DataManager.getInstance().getHide() == 1) {
            ((BaseActivity) getActivity()).showEditIcon();
        }

        adapter = new MyCustomAdapter(getActivity(), R.layout.fragment_fragment1, favAlCat);
        gridView = (GridView) view.findViewById(R.id.grid_view);
        gridView.setAdapter(adapter);
        gridView.setVerticalScrollBarEnabled(false);

        if (favAlCat.size() > 0) {
            adapter.notifyDataSetChanged();
        }

        btnDelete = (Button) view.findViewById(R.id.btnDelete);
        btnDelete.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // Removes from favourites every tile whose selected value is 1, then reloads.
                mDeleteMultipleCatAsyncTask = new DeleteMultipleCatAsyncTask().execute();

            }
        });

        // The share, edit and done icons all report through the same onShareIconClick callback of
        // CustomSearchIconClickListener; each registration tells them apart.
        onClickShareIcon();

        onEditIconClick();

        onDoneIconClick();

        return view;
    }

    /**
     * Entering edit mode swaps the edit icon for the done icon and marks every real tile temp so
     * getView shows its remove icon.
     */
    private void onEditIconClick() {

        ((BaseActivity) getActivity()).onEditIconClick(new CustomSearchIconClickListener() {

            @Override
            public void onShareIconClick() {

                flag_selected = 0;
                ((BaseActivity) getActivity()).hideEditIcon();
                ((BaseActivity) getActivity()).showDoneIcon();
                btnDelete.setVisibility(View.GONE);
                isInEditMode = true;

                for (int i = 0; i < favAlCat.size(); i++) {

                    // The add tile never gets a remove icon.
                    if (!favAlCat.get(i).isPlusAdded()) {

                        favAlCat.get(i).setTemp(true);
                    }
                }
                if (favAlCat.size() > 0) {

                    adapter.notifyDataSetChanged();
                }
            }

        });
    }

    /**
     * Leaving edit mode mirrors onEditIconClick: icons swap back and every real tile's temp is
     * cleared, hiding the remove icons.
     */
    private void onDoneIconClick() {

        ((BaseActivity) getActivity()).onDoneIconClick(new CustomSearchIconClickListener() {

            @Override
            public void onShareIconClick() {

                flag_selected = 0;

                ((BaseActivity) getActivity()).showEditIcon();
                ((BaseActivity) getActivity()).hideDoneIcon();
                btnDelete.setVisibility(View.GONE);
                isInEditMode = false;

                for (int i = 0; i < favAlCat.size(); i++) {
                    if (!favAlCat.get(i).isPlusAdded()) {
                        favAlCat.get(i).setTemp(false);
                    }
                }

                if (favAlCat.size() > 0) {
                    adapter.notifyDataSetChanged();
                }
            }

        });
    }

    /**
     * The share icon only shows a toast here.
     */
    private void onClickShareIcon() {

        ((BaseActivity) getActivity()).onShareIconClick(new CustomSearchIconClickListener() {

            @Override
            public void onShareIconClick() {
                Toast.makeText(getActivity(), "Search menu clicked..", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * With an empty list the first call loads with true, which leaves edit mode; the unconditional
     * call further down starts a second load, and since each load replaces favAlCat wholesale in
     * onPostExecute, the later result is what the grid shows.
     */
    @Override
    public void onResume() {

        super.onResume();
        if (favAlCat.size() == 0) {
            onFragmentShown(true);
        }
        ((BaseActivity) getActivity()).setActionbarTitle(getString(R.string.categories));
        ((BaseActivity) getActivity()).hideSearchIcon();
        ((BaseActivity) getActivity()).hideEditIcon();
        ((BaseActivity) getActivity()).hideDoneIcon();

        if (DataManager.getInstance().getHide() == 1) {
            ((BaseActivity) getActivity()).showEditIcon();
        }

        onFragmentShown(false);

        if (adapter != null && favAlCat.size() > 0) {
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

    /**
     * Only checks whether any favourites exist and shows a message when none do; it does not
     * change favAlCat.
     */
    public void onEmpty() {
        checkFavAsynctask = new CheckFavAsyncTask().execute();
    }

    /**
     * Registers the edit and done callbacks with the activity again.
     */
    public void onEditIconPressed() {

        onEditIconClick();

        onDoneIconClick();
    }

    @Override
    public void onFragmentShown(boolean shouldShowLoading) {
        // Guests get no load, so the grid keeps its current contents, empty on a first show.
        if (AppSession.getInstance(getContext()).isGuest()) {
            return;
        }

        // The flag reaches doInBackground as booleans[0].
        mLoadFragmentAsyncTask = new LoadFragmentAsyncTask().execute(shouldShowLoading);

    }

    public void set_flag() {
        flag_selected = 0;
    }

    /**
     * When isFavadded() reports true the reload also leaves edit mode; when it reports false the
     * reload keeps isInEditMode as it is. Either way the grid is first redrawn from the current
     * list.
     */
    public void onFavoritesChanged() {
        if (DataManager.getInstance().isFavadded()) {

            if (favAlCat.size() > 0)
                adapter.notifyDataSetChanged();
            onFragmentShown(true);
        }

        if (!DataManager.getInstance().isFavadded()) {

            if (favAlCat.size() > 0)
                adapter.notifyDataSetChanged();
            onFragmentShown(false);
        }

    }

    /**
     * Called after each hit-count update.
     */
    public void hideDeleteButton() {

        btnDelete.setVisibility(View.GONE);
    }

    /**
     * Works with no dialog yet or one already dismissed.
     */
    private void hideDialog() {

        if (mDialog != null) {
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }
        }

    }

    /**
     * cancel(true) interrupts each running background step and makes the platform skip its
     * onPostExecute, so no callback redraws a fragment that is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (checkFavAsynctask != null) {
            checkFavAsynctask.cancel(true);
        }

        if (createDbAsyncTask != null) {
            createDbAsyncTask.cancel(true);
        }

        if (mDeleteCatFromFavAsyncTask != null) {
            mDeleteCatFromFavAsyncTask.cancel(true);
        }
        if (mUpdateHitCountAsyncTask != null) {
            mUpdateHitCountAsyncTask.cancel(true);
        }

        if (mLoadFragmentAsyncTask != null) {
            mLoadFragmentAsyncTask.cancel(true);
        }

        if (mDeleteMultipleCatAsyncTask != null) {
            mDeleteMultipleCatAsyncTask.cancel(true);
        }
    }

    /**
     * alcat and the fragment's favAlCat are the same list, so changes made through either name
     * appear in the grid.
     */
    public class MyCustomAdapter extends ArrayAdapter<Category> {

        Context ctx;

        ArrayList<Category> alcat = new ArrayList<>();

        public MyCustomAdapter(Context context, int textViewResourceId,
                               ArrayList<Category> objects) {

            super(context, textViewResourceId, objects);

            ctx = context;
            this.alcat = objects;
        }

        /**
         * Binds one tile, reusing recycled views through ViewHolder. Every third position gets its
         * divider hidden: position 2 gives (2+1) % 3 == 0, so it is hidden and its Category is
         * flagged, while position 3 gives 4 % 3 == 1 and keeps it.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            final View view;

            if (convertView == null) {
                view = getActivity().getLayoutInflater().inflate(R.layout.category_list_item,
                        parent, false);
                holder = new ViewHolder();
                holder.tvCategoryName = (TextView) view.findViewById(R.id.tvText);
                holder.ivDelete = (ImageView) view.findViewById(R.id.ivSelect);
                holder.linearLayout = (LinearLayout) view.findViewById(R.id.llItem);
                holder.mView = view.findViewById(R.id.v_should_hide);
                if ((position + 1) % 3 == 0) {
                    holder.mView.setVisibility(View.GONE);
                    holder.mView.setTag(position);
                    // The flag stays on the Category, so later binds of this position keep the
                    // divider hidden through the check below.
                    alcat.get(position).setShouldHideView(true);
                }

                view.setTag(holder);
                view.setClickable(true);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
                if ((position + 1) % 3 == 0) {
                    holder.mView.setVisibility(View.GONE);
                    holder.mView.setTag(position);
                    alcat.get(position).setShouldHideView(true);
                }
            }

            // Visibility is set from the Category's own flag every time, so a view recycled from
            // position 2 to position 4 shows its divider again.
            if (alcat.size() > 0) {
                if (alcat.get(position).isShouldHideView()) {
                    holder.mView.setVisibility(View.GONE);
                } else {
                    holder.mView.setVisibility(View.VISIBLE);
                }
                // State 1 paints the selected background and sets selected to 1, the value
                // DeleteMultipleCatAsyncTask looks for.
                if (alcat.get(position).getState() == 1) {

                    holder.linearLayout.setBackgroundResource(R.mipmap.transparent_tile_selected);

                    alcat.get(position).setSelected(1);
                }

                Drawable drawable;

                // getIdentifier returns 0 when no mipmap has this name; the branch below then
                // clears the tile's icon.
                int drawableId = ctx.getResources().getIdentifier(alcat.get(position)
                        .getCategoryImageName(), "mipmap", ctx.getPackageName());

                int resStringId;

                // Every other category, the add tile included, takes its label from the string
                // resource named like its image, so the add tile uses the string named ic_add.
                if (alcat.get(position).getCategoryName().equals("Movie")) {
                    resStringId = R.string.movie;
                }
                else {
                    resStringId = ctx.getResources().getIdentifier(alcat.get(position)
                            .getCategoryImageName(), "string", ctx.getPackageName());
                }

                holder.tvCategoryName.setText(getString(resStringId));

                if (drawableId != 0) {
                    drawable = getContext().getResources().getDrawable(drawableId);
                    holder.tvCategoryName.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
                } else {
                    holder.tvCategoryName.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                }


                // A new listener is set on each bind so it captures the position this view now
                // shows.
                holder.ivDelete.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CustomDialogManager.showYesCancelDialog(getActivity(), getString(R.string.do_u_want_to_remove_categories_from_favourites),
                                "Yes", "No", new DialogListener() {
                            @Override
                            public void onButtonClicked(int which) {
                                // The index is read against favAlCat in the task's background
                                // step.
                                mDeleteCatFromFavAsyncTask = new DeleteCatFromFavAsyncTask().execute(position);
                            }
                        });
                    }
                });

                // INVISIBLE rather than GONE keeps the icon's space, so tiles do not shift when
                // edit mode toggles.
                holder.ivDelete.setVisibility(alcat.get(position).isTemp() ? View.VISIBLE : View.INVISIBLE);

                view.setOnLongClickListener(new OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {

                        // Returning false leaves the long press unconsumed.
                        return false;
                    }
                });

                view.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // The last item is the "add" tile
                        if (alcat.size() == position + 1) {

                            // CLEAR_TOP brings back an existing HomeActivity by removing the
                            // activities above it, and NO_ANIMATION skips the transition.
                            Intent intent = new Intent(getActivity(), HomeActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            startActivity(intent);

                        } else {

                            // In selection mode a tap flips state between 0 and 1 and redraws, and
                            // getView then applies the selected background.
                            if (flag_selected == 1) {

                                if (alcat.get(position).getState() == 0) {

                                    alcat.get(position).setState(1);

                                    if (favAlCat.size() > 0)
                                        adapter.notifyDataSetChanged();

                                } else {
                                    alcat.get(position).setState(0);

                                    if (favAlCat.size() > 0)
                                        adapter.notifyDataSetChanged();
                                }

                            } else {

                                // This lookup has no Movie case, unlike the label in getView; the
                                // name goes to the results screen as its category title.
                                int resStringId = ctx.getResources().getIdentifier(alcat.get(position)
                                        .getCategoryImageName(), "string", ctx
                                        .getPackageName());

                                viewResult(getString(resStringId), alcat.get(position)
                                                .getCategoryImageName(),
                                        alcat.get(position).getCategoryKeyword());
                            }

                            // Runs for every tile except the add tile, in both selection and
                            // normal mode.
                            mUpdateHitCountAsyncTask = new UpdateHitCountAsyncTask().execute(alcat.get(position));
                        }
                    }
                });
            }
            return view;
        }

        /**
         * Checks run in order: GPS off shows the location prompt, no network shows the connection
         * prompt, and only when both pass are the results opened.
         */
        private void viewResult(String val, String images, String key) {

            LocationManager lm = LocationHelper.getLocationManager(getActivity());

            boolean gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);

            if (!gps_enabled) {

                buildAlertMessageNoGps(getActivity());

            } else if (!JSONParser.isNetworkAvailable(getActivity())) {

                buildAlertMessageNoInternet(getActivity());

            } else {

                // A current location of exactly (0, 0) is treated as unknown and replaced with the
                // one saved in the default shared preferences.
                if (LocationHelper.getCurrentLocation().getLatitude() == 0 && LocationHelper.getCurrentLocation().getLongitude() == 0) {

                    Location mLocation = LocationHelper.getSavedLocation(new Location(LocationManager.GPS_PROVIDER), PreferenceManager.getDefaultSharedPreferences(getActivity()));

                    LocationHelper.setCurrentLocation(mLocation);
                }

                GPSTracker gps = new GPSTracker(getActivity());

                // The coordinates sent on come from a new GPSTracker, not from LocationHelper.
                double latval = gps.getLatitude();
                double lonval = gps.getLongitude();
                DataManager.getInstance().setTitleToCategory(1);
                DataManager.getInstance().setSaveSearch(key);
                Fragment fragment = new ShowingPlacesFragment();
                Bundle args = new Bundle();
                args.putString("categorytosend", val);
                args.putDouble("latval", latval);
                args.putDouble("lonval", lonval);
                args.putString("categoryimage", images);
                args.putString("categoryKeyword", key);
                args.putString("SearchType", "");
                args.putString("cat", "");
                fragment.setArguments(args);
                // add() keeps this grid beneath the results, and addToBackStack lets back remove
                // them and show the grid again.
                getActivity().getSupportFragmentManager().beginTransaction().add(R.id.container, fragment)
                        .addToBackStack("").commit();
            }
        }

        /**
         * The dialog cannot be dismissed by back or an outside tap, so one of its buttons must be
         * chosen; Yes opens the location settings screen.
         */
        private void buildAlertMessageNoGps(final Context context) {

            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(getString(R.string.LocationAlert))
                    .setCancelable(false)
                    .setPositiveButton("Yes",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                }
                            })
                    .setNegativeButton("No",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

            final AlertDialog alert = builder.create();
            alert.show();
        }

        /**
         * Same pattern as the GPS prompt, with Yes opening the wireless settings screen.
         */
        private void buildAlertMessageNoInternet(final Context context) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(getString(R.string.NoConnection))
                    .setCancelable(false)
                    .setPositiveButton("Yes",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    context.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                                }
                            })
                    .setNegativeButton("No",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

            final AlertDialog alert = builder.create();
            alert.show();
        }

        /**
         * Caches a tile's child views so recycled views skip findViewById; mView is the divider
         * hidden at every third position.
         */
        private class ViewHolder {

            TextView tvCategoryName;
            ImageView ivDelete;
            LinearLayout linearLayout;
            public View mView;
        }
    }

    /**
     * Removes every selected tile from favourites in one pass. With three tiles where only the
     * second has selected 1, the loop calls updateDefault once, flag becomes 1 and the success
     * message is shown instead of the select-first message.
     */
    private class DeleteMultipleCatAsyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mDialog = CustomDialogManager.showProgressDialog(getActivity());
        }

        @Override
        protected void onPostExecute(Void dummy) {
            super.onPostExecute(dummy);

            if (favAlCat.size() > 0)
                adapter.notifyDataSetChanged();

            hideDialog();

            if (flag == 0) {
                CustomDialogManager.showOk_Dialog(getActivity(), getString(R.string.plz_select_category_before_remove_from_favourites));
                flag_selected = 0;

            } else {
                CustomDialogManager.showOk_Dialog(getActivity(), getString(R.string.you_have_remove_categories_from_favourites));
                flag = 0;
                flag_selected = 0;
            }

            if (favAlCat.size() > 0)
                adapter.notifyDataSetChanged();
            // The reload rebuilds favAlCat from the database, so the removed categories leave the
            // grid.
            onFragmentShown(false);
        }

        @Override
        protected Void doInBackground(Void... voids) {

            for (int i = 0; i < favAlCat.size(); i++) {
                // The database is opened and closed once for each selected tile.
                if (favAlCat.get(i).getSelected() == 1) {
                    flag = 1;

                    dbHelper.openDataBase();
                    dbHelper.updateDefault(favAlCat.get(i).getCategoryName(), 0);
                    dbHelper.close();
                    DataManager.getInstance().setIsFavrem(true);
                }
            }
            return null;
        }
    }

    /**
     * Adds one to a category's stored hit count: a count column holding "4" is parsed, becomes 5
     * and is written back.
     */
    private class UpdateHitCountAsyncTask extends AsyncTask<Category,Void,Void>{


        @Override
        protected Void doInBackground(Category... categories) {
            dbHelper.openDataBase();
            Cursor count = dbHelper.getcount(categories[0].getCategoryName());
            count.moveToFirst();

            // The first column of the first row is read as text and parsed, so the count must be
            // stored as digits.
            int hitCount = Integer.parseInt(count.getString(0));
            hitCount += 1;
            dbHelper.updatecount(hitCount, categories[0].getCategoryName());

            count.close();
            dbHelper.close();
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mDialog = CustomDialogManager.showProgressDialog(getActivity());
        }

        @Override
        protected void onPostExecute(Void dummy) {
            super.onPostExecute(dummy);
            hideDialog();
            // Each hit-count update ends with the delete button hidden.
            hideDeleteButton();
        }
    }

    /**
     * Removes the favourite at the tapped index, then reloads once back on the main thread.
     */
    private class DeleteCatFromFavAsyncTask extends AsyncTask<Integer,Void,Void>{

        @Override
        protected Void doInBackground(Integer... integers) {

            dbHelper.openDataBase();
            dbHelper.updateDefault(favAlCat.get(integers[0])
                    .getCategoryName(), 0);
            dbHelper.close();
            DataManager.getInstance().setIsFavrem(true);
            // Any selection mode ends once a single tile is removed.
            flag_selected = 0;
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mDialog = CustomDialogManager.showProgressDialog(getActivity());
        }

        @Override
        protected void onPostExecute(Void dummy) {
            super.onPostExecute(dummy);
            hideDialog();
            // The reload starts here, on the main thread.
            onFragmentShown(false);
        }
    }

    /**
     * Returns the favourites cursor to the main thread, where only its row count is used.
     */
    private class CheckFavAsyncTask extends AsyncTask<Void,Void,Cursor>{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Cursor doInBackground(Void... voids) {

            dbHelper.openDataBase();
            return dbHelper.fetchdefault();
        }

        @Override
        protected void onPostExecute(Cursor c) {
            super.onPostExecute(c);
            // This task shows no dialog of its own, so this dismisses whatever another task left
            // showing.
            hideDialog();

            if (c.getCount() == 0) {
                CustomDialogManager.showOk_Dialog(getActivity(), getString(R.string.you_havent_added_any_categories_to_favorites));
            }
        }

    }

    /**
     * Builds dbHelper and, when checkDataBase reports none, creates the database, all behind a
     * progress dialog.
     */
    private class CreateDbAsyncTask extends AsyncTask<Void,Void,Void>{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mDialog = CustomDialogManager.showProgressDialog(getActivity());
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // The only assignment of dbHelper; every other task depends on it.
            dbHelper = new DataBaseHelper(getActivity());

            boolean dbExist = dbHelper.checkDataBase();
            if (!dbExist) {

                try {
                    dbHelper.createDataBase();
                } catch (IOException e) {
                    e.printStackTrace();
                    hideDialog();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void dummy) {
            super.onPostExecute(dummy);
            hideDialog();
        }
    }

    /**
     * Reads all favourites into a fresh list in the background and swaps it into favAlCat on the
     * main thread.
     */
    private class LoadFragmentAsyncTask extends AsyncTask<Boolean,Void,Void>{

        // Filled in the background and put into favAlCat on the main thread, so the grid never
        // draws from a list that is being cleared.
        private final ArrayList<Category> loaded = new ArrayList<>();
        // Read here: a fragment that has left its activity while the task runs has no resources.
        private final String addName = getString(R.string.ic_add);

        @Override
        protected Void doInBackground(Boolean... booleans) {

            // true means leave edit mode before reloading, so the rebuilt items are created
            // without remove icons. The menu is redrawn in onPostExecute, on the main thread.
            if (booleans[0]) {

                isInEditMode = false;
            }


            dbHelper.openDataBase();

            Cursor cursor = dbHelper.fetchdefault();
            while (!cursor.isAfterLast()) {
                Category category = new Category();
                category.setCategoryImageName(cursor.getString(cursor.getColumnIndex("IMAGENAME")));
                category.setCategoryName(cursor.getString(cursor.getColumnIndex("CATEGORIES")));
                // The keyword is the lowercased category name, while the category keyword comes
                // from the KEYWORDS column.
                category.setKeyword(category.getCategoryName().toLowerCase());
                category.setCategoryKeyword(cursor.getString(cursor.getColumnIndex("KEYWORDS")));
                // Rebuilt tiles start with remove icons only if edit mode is still on at this
                // point.
                category.setTemp(isInEditMode);
                category.setIsPlusAdded(false);

                loaded.add(category);
                cursor.moveToNext();
            }
            // Trailing "add" tile
            Category objPlus = new Category();
            objPlus.setCategoryImageName("ic_add");
            objPlus.setCategoryName(addName);
            objPlus.setCategoryKeyword("");
            objPlus.setTemp(false);
            objPlus.setIsPlusAdded(true);
            // The add tile is appended even when there are no favourites, so a finished load
            // leaves at least one tile and the add tile last, as the click handler expects.
            loaded.add(objPlus);

            // With no favourites left, selection mode is switched off.
            if (cursor.getCount() == 0) {
                flag_selected = 0;
            }
            cursor.close();
            dbHelper.close();
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void dummy) {
            super.onPostExecute(dummy);
            hideDialog();
            // A task started before the fragment left its activity (only the last one is cancelled)
            // has no menu to redraw.
            if (getActivity() != null) {
                getActivity().supportInvalidateOptionsMenu();
            }
            favAlCat.clear();
            favAlCat.addAll(loaded);

            if (adapter != null) {

                // Every load ends with selection mode off and all remove icons hidden, overriding
                // the temp value set from isInEditMode in the background.
                flag_selected = 0;

                for (int i = 0; i < favAlCat.size(); i++) {
                    if (!favAlCat.get(i).isPlusAdded()) {
                        favAlCat.get(i).setTemp(false);
                    }
                }
                if (favAlCat.size() > 0) {
                    adapter.notifyDataSetChanged();
                }
                if (favAlCat.size() > 0) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
