/*
 * Shows category rows from the local database as a grid of tiles, lets the user remove a category
 * and opens a places screen for a tapped one. onCreateView makes sure the database exists, binds
 * recAlCat to MyCustomAdapter and starts UpdateHitCountAsyncTask. onResume and onFragmentShown
 * start LoadFragmentAsyncTask, which reads rows on a background thread and swaps them into
 * recAlCat on the main thread. Edit mode is driven by the BaseActivity edit and done icons:
 * entering it sets every Category's temp flag so each tile shows a remove icon, and
 * DeletePlaceFromMostVisitedAsyncTask writes a count of 0 for that category and then reloads. The
 * three tasks share mDialog as their progress dialog, and onDestroy cancels them.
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldatix.Activities.BaseActivity;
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
import java.util.Locale;

/**
 * Implements IShowedFragment, whose onFragmentShown is the single entry point for reloading the
 * grid from the database.
 */
public class MostVisitedFragment extends Fragment implements IShowedFragment {
	private GridView gridView;

	ArrayAdapter<Category> adapter;
	DataBaseHelper dbHelper;
	Button btnDelete;
	View view;
	/**
	 * Read by the tile click handler: 1 makes a tap toggle the tile's state, any other value makes
	 * it open results.
	 */
	int flag_selected = 0;
	/**
	 * The adapter is built over this exact list, so it is changed in place with clear and addAll
	 * and is never reassigned; a new list would leave the grid showing the old one.
	 */
	ArrayList<Category> recAlCat = new ArrayList<>();
	/**
	 * Set to 1 when a load returns rows or a selected item is found, reset to 0 by the delete
	 * button; the edit icon refuses to enter edit mode while it is 0.
	 */
	int flag = 0;
	/**
	 * Copied into each new Category's temp flag during a load, so a reload keeps the remove icons
	 * showing while editing.
	 */
	boolean isInEditMode=false;

	/**
	 * Each field holds only the most recently started task of its kind, which is what onDestroy
	 * cancels.
	 */
	private AsyncTask mLoadFragmentAsyncTask;
	private AsyncTask mDeletePlaceFromMostVisitedAsyncTask;
	private AsyncTask mUpdateHitCountAsyncTask;

	/**
	 * Shared by all progress-showing tasks; a second task overwrites the reference, so hideDialog
	 * dismisses only the latest dialog.
	 */
	private Dialog mDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.fragment_favorites, container, false);
		dbHelper = new DataBaseHelper(getActivity());

		// The database must exist before any task opens it; a failed creation is only printed and
		// the fragment carries on.
		if (!dbHelper.checkDataBase()) {
			try {
				dbHelper.createDataBase();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}


		adapter = new MyCustomAdapter(getActivity(), R.layout.fragment_fragment1, recAlCat);
		gridView = (GridView) view.findViewById(R.id.grid_view);

		gridView.setAdapter(adapter);

		// The edit icon is shown only when DataManager's hide value is 1; onResume repeats the
		// same check.
		if (DataManager.getInstance().getHide()==1){
			((BaseActivity)getActivity()).showEditIcon();
		}

		adapter.notifyDataSetChanged();

		btnDelete = (Button) view.findViewById(R.id.btnDelete);

		// On first creation recAlCat is still empty, so this task's loop writes nothing and it
		// only shows and dismisses the progress dialog.
		mUpdateHitCountAsyncTask =  new UpdateHitCountAsyncTask().execute();

		if (flag == 0) {
			btnDelete.setVisibility(View.GONE);
		} else {
			btnDelete.setVisibility(View.GONE);
		}

		btnDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// With nothing loaded (flag 0) it asks the user to select first; otherwise it
				// confirms and clears flag. Both paths reload with false, keeping edit mode.
				if (flag == 0) {


					CustomDialogManager.showOk_Dialog(getActivity(), getString(R.string.plz_select_category_before_remove_from_most_visited));

					flag_selected = 0;
				} else {


					CustomDialogManager.showOk_Dialog(getActivity(), getString(R.string.you_have_remove_categories_from_most_visited));

					flag = 0;

					flag_selected = 0;


				}

				adapter.notifyDataSetChanged();
				onFragmentShown(false);


			}
		});


		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}


	/**
	 * Only registers a listener with BaseActivity; nothing changes until the icon is tapped.
	 */
	public void onEditIconClick() {

		((BaseActivity) getActivity()).onEditIconClick(new CustomSearchIconClickListener() {
			@Override
			public void onShareIconClick() {

				if(recAlCat.size() == 0)
				{
					CustomDialogManager.showOk_Dialog(getActivity(), getString(R.string.no_categories_available_to_select));
				}
				else if (flag == 0) {
					btnDelete.setVisibility(View.GONE);

					CustomDialogManager.showOk_Dialog(getActivity(), getString(R.string.no_categories_available_to_select));
				} else {
					btnDelete.setVisibility(View.GONE);
					flag_selected = 0;

					((BaseActivity) getActivity()).hideEditIcon();
					((BaseActivity) getActivity()).showDoneIcon();

					isInEditMode = true;

					// The reload that follows builds fresh Category objects whose temp comes from
					// isInEditMode, so setting the flag here and in that field keeps it across the
					// reload.
					for (int i = 0; i < recAlCat.size(); i++) {
						recAlCat.get(i).setTemp(true);
					}

					adapter.notifyDataSetChanged();

					onFragmentShown(false);

				}

			}
		});
	}

	/**
	 * Registers both the edit and the done handlers in one call, so both icons respond afterwards.
	 */
	public void onEditIconPressed() {

		onEditIconClick();
		onDoneIconClick();
	}

	/**
	 * Leaves edit mode without touching the database: it swaps the icons back and clears temp on
	 * each loaded item so the remove icons disappear.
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
				for (int i = 0; i < recAlCat.size(); i++) {
					recAlCat.get(i).setTemp(false);
				}

				adapter.notifyDataSetChanged();
			}
		});
	}


	/**
	 * Reloads with true, which also drops out of edit mode.
	 */
	public void onFavoritesChanged() {
		adapter.notifyDataSetChanged();
		onFragmentShown(true);
	}

	public void hideDeleteButton() {
		btnDelete.setVisibility(View.GONE);
	}

	@Override
	public void onResume() {
		super.onResume();

		// The database is read here only when nothing is loaded yet, while the action bar icons
		// and title are reset on every resume.
		if (recAlCat.size() == 0)
			onFragmentShown(true);

		((BaseActivity) getActivity()).setActionbarTitle(getString(R.string.categories));
		((BaseActivity) getActivity()).hideSearchIcon();
		((BaseActivity) getActivity()).hideDoneIcon();
		((BaseActivity) getActivity()).hideEditIcon();

		if (DataManager.getInstance().getHide() ==1)
		{
			((BaseActivity) getActivity()).showEditIcon();
		}

		adapter.notifyDataSetChanged();
	}


	private void viewResult(String category, String categoryImage, String categoryKeyword) {

		// Checks run in order, GPS provider then network; a failure shows the matching settings
		// dialog and nothing else happens.
		if (!LocationHelper.getLocationManager(getActivity()).isProviderEnabled(LocationManager.GPS_PROVIDER))
		{
			buildAlertMessageNoGps(getActivity());
		} else if (!JSONParser.isNetworkAvailable(getActivity())) {
			buildAlertMessageNoInternet(getActivity());
		} else {
			// Fall back to the saved location when no current fix is known
			if (LocationHelper.getCurrentLocation().getLatitude() == 0.0 && LocationHelper.getCurrentLocation().getLongitude() == 0.0) {
				Location location = new Location(LocationManager.GPS_PROVIDER);
				LocationHelper.setCurrentLocation(LocationHelper.getSavedLocation(location, PreferenceManager.getDefaultSharedPreferences(getActivity())));
			}

			// The coordinates sent on come from a new GPSTracker, not from the LocationHelper
			// location set just above.
			GPSTracker gps = new GPSTracker(getActivity());

			double latitude = gps.getLatitude();
			double longitude = gps.getLongitude();

			DataManager.getInstance().setTitleToCategory(1);
			DataManager.getInstance().setSaveSearch(categoryKeyword);
			ShowingPlacesFragment showingPlacesFragment = new ShowingPlacesFragment();
			Bundle args = new Bundle();
			args.putString("categorytosend", category);
			args.putDouble("latval", latitude);
			args.putDouble("lonval", longitude);
			args.putString("categoryimage", categoryImage);
			args.putString("categoryKeyword", categoryKeyword);
			args.putString("SearchType", "");
			args.putString("cat", "");
			showingPlacesFragment.setArguments(args);

			// add rather than replace keeps this fragment underneath, and the back stack entry
			// lets Back return to it.
			getActivity().getSupportFragmentManager().beginTransaction().add(R.id.container, showingPlacesFragment).addToBackStack("").commit();

		}
	}

	/**
	 * Not cancelable, so the user must pick: Yes opens the system location settings, No closes the
	 * dialog.
	 */
	private void buildAlertMessageNoGps(final Context ctx) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setMessage(getString(R.string.LocationAlert))
				.setCancelable(false)
				.setIcon(R.mipmap.app_icon)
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
	 * Same shape as the GPS dialog, but Yes opens the wireless settings screen.
	 */
	private void buildAlertMessageNoInternet(final Context ctx) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setMessage(getString(R.string.NoConnection))
				.setCancelable(false)
				.setIcon(R.mipmap.app_icon)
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


	/**
	 * alcat refers to the same list as recAlCat, so both see every load and edit.
	 */
	public class MyCustomAdapter extends ArrayAdapter<Category> {
		Context ctx;
		ArrayList<Category> alcat;

		public MyCustomAdapter(Context context, int textViewResourceId, ArrayList<Category> alcat) {
			super(context, textViewResourceId, alcat);
			this.ctx = context;
			this.alcat = alcat;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;

			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(R.layout.category_list_item, parent, false);

				holder = new ViewHolder();

				holder.tvCategoryName = (TextView) convertView.findViewById(R.id.tvText);
				holder.ivDelete = (ImageView) convertView.findViewById(R.id.ivSelect);
				holder.linearLayout = (LinearLayout) convertView.findViewById(R.id.llItem);
				holder.mView = convertView.findViewById(R.id.v_should_hide);

				// Hide the separator after every third item
				int currentRow = position+1;
				// Example: position 2 gives row 3, 3 % 3 is 0, so its separator is hidden and the
				// Category is marked; position 3 gives row 4 and stays visible.
				if (currentRow % 3 == 0){
					holder.mView.setVisibility(View.GONE);
					holder.mView.setTag(position);
					alcat.get(position).setShouldHideView(true);
				}

				convertView.setTag(holder);
				convertView.setClickable(true);
			} else {
				holder = (ViewHolder) convertView.getTag();

				int currentRow = position+1;
				if (currentRow % 3 == 0){
					holder.mView.setVisibility(View.GONE);
					holder.mView.setTag(position);
					alcat.get(position).setShouldHideView(true);
				}
			}

			// A recycled view may carry another position's visibility, so it is set both ways from
			// the item's own flag.
			if (alcat.get(position).isShouldHideView()){
				holder.mView.setVisibility(View.GONE);
			}else {
				holder.mView.setVisibility(View.VISIBLE);
			}

			// A state of 1 also sets selected to 1, which is what UpdateHitCountAsyncTask looks
			// for.
			if (alcat.get(position).getState() == 1) {
				holder.linearLayout.setBackgroundResource(R.mipmap.transparent_tile_selected);
				alcat.get(position).setSelected(1);
			}
			// getIdentifier returns 0 when no mipmap has that name, which leads to the no-icon
			// branch below.
			int resImageId = ctx.getResources().getIdentifier(alcat.get(position).getCategoryImageName(), "mipmap", ctx.getPackageName());


			int resStringId =0;
			// "Movie" uses a fixed string resource; every other label is the string resource named
			// after the image name.
			if (alcat.get(position).getCategoryName().equals("Movie")) {
				resStringId = R.string.movie;
			} else {
				resStringId = ctx.getResources().getIdentifier(alcat.get(position).getCategoryImageName(), "string", ctx.getPackageName());
			}

			holder.tvCategoryName.setText(getString(resStringId));
			if (resImageId !=0) {
				Drawable imgIcon = getContext().getResources().getDrawable(resImageId);
				holder.tvCategoryName.setCompoundDrawablesWithIntrinsicBounds(null, imgIcon, null, null);
			}else {
				holder.tvCategoryName.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			}

			holder.ivDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					CustomDialogManager.showYesCancelDialog(getActivity(), getString(R.string.do_u_want_to_remove_categories_from_most_visited), "Yes", "No", new DialogListener() {

						@Override
						public void onButtonClicked(int button) {

							// Runs the delete task for the Category at this tile's position.
							mDeletePlaceFromMostVisitedAsyncTask = new DeletePlaceFromMostVisitedAsyncTask().execute(alcat.get(position));

						}
					});

				}
			});

			// Shown only in edit mode; INVISIBLE rather than GONE keeps the tile layout from
			// shifting.
			holder.ivDelete.setVisibility(alcat.get(position).isTemp()?View.VISIBLE:View.INVISIBLE);

			convertView.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					// Returning false leaves the long press unconsumed, so it adds no behavior.
					return false;
				}
			});

			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					if (flag_selected == 1) {
						if (alcat.get(position).getState() == 0) {
							alcat.get(position).setState(1);
							adapter.notifyDataSetChanged();

						} else {
							alcat.get(position).setState(0);
							adapter.notifyDataSetChanged();
						}

					} else {

						// Passes the display label, image name and keyword to viewResult, which
						// decides whether to open the places screen.
						int resStringId = ctx.getResources().getIdentifier(alcat.get(position).getCategoryImageName(), "string", ctx.getPackageName());

						MostVisitedFragment.this.viewResult(getResources().getString(resStringId), alcat.get(position).getCategoryImageName(), alcat.get(position).getCategoryKeyword());

					}
				}
			});
			return convertView;
		}

		class ViewHolder {
			public TextView tvCategoryName;
			public ImageView ivCategoryIcon;
			public ImageView ivDelete;
			public LinearLayout linearLayout;
			public View mView;
		}
	}

	/**
	 * Returns tile taps to opening results instead of toggling selection.
	 */
	public void set_flag() {
		flag_selected = 0;
	}

	@Override
	public void onFragmentShown(boolean goToDefaultMode) {

		// Guests get no load, so the grid keeps whatever it holds.
		if (AppSession.getInstance(getContext()).isGuest()){
			return;
		}

		mLoadFragmentAsyncTask = new LoadFragmentAsyncTask().execute(goToDefaultMode);
	}

	/**
	 * Does nothing when no dialog was shown or it is already gone.
	 */
	private void hideDialog() {
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
	}

	private class LoadFragmentAsyncTask extends AsyncTask<Boolean, Void, Void> {

		// Filled in the background and put into recAlCat on the main thread, so the grid never
		// draws from a list that is being cleared.
		private final ArrayList<Category> loaded = new ArrayList<>();

		@Override
		protected Void doInBackground(Boolean... params) {

			// A true argument drops out of edit mode before the list is rebuilt. The menu is redrawn
			// in onPostExecute, on the main thread.
			if (params[0]){
				isInEditMode = false;
			}

			dbHelper.openDataBase();
			Category category;
			Cursor cur = dbHelper.getCatname();
			// Reads from wherever getCatname leaves the cursor until it is past the last row. Each
			// row becomes a new Category appended to the loaded list.
			while (!cur.isAfterLast()) {

				category = new Category();
				category.setCategoryImageName(cur.getString(cur.getColumnIndex("IMAGENAME")));
				category.setCategoryName(cur.getString(cur.getColumnIndex("CATEGORIES")));
				// The lowercase form uses the device locale, so the same name can lowercase
				// differently per language.
				category.setKeyword(category.getCategoryName().toLowerCase(Locale.getDefault()));
				category.setCategoryKeyword(cur.getString(cur.getColumnIndex("KEYWORDS")));

				// New rows inherit the current edit mode so remove icons stay consistent after a
				// reload.
				category.setTemp(isInEditMode);

				if (cur.getCount() == 0) {
					flag_selected = 0;
				}
				loaded.add(category);
				cur.moveToNext();
			}
			cur.close();
			dbHelper.close();

			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			// Dismisses a progress dialog left by the delete task, which starts this reload from
			// its onPostExecute.
			hideDialog();
			// A task started before the fragment left its activity (only the last one is cancelled)
			// has no menu to redraw.
			if (getActivity() != null) {
				getActivity().supportInvalidateOptionsMenu();
			}
			// The swap happens on the main thread so the adapter never draws a half-filled list.
			recAlCat.clear();
			recAlCat.addAll(loaded);

			if (recAlCat.size() > 0){
				flag = 1;
			}

			// An empty result hides the delete button.
			if (recAlCat.size() == 0) {
				btnDelete.setVisibility(View.GONE);
			}

			if(adapter != null)
			{
				adapter.notifyDataSetChanged();
			}

		}
	}

	/**
	 * Writes a count of 0 for the tapped category's name on a background thread, behind a progress
	 * dialog.
	 */
	private class DeletePlaceFromMostVisitedAsyncTask extends AsyncTask<Category, Void, Void> {

		@Override
		protected Void doInBackground(Category... params) {

			dbHelper.openDataBase();
			dbHelper.updatecount(0, params[0].getCategoryName());
			dbHelper.close();
			// Tells DataManager that the favorite state changed, so other screens can react.
			DataManager.getInstance().setIsFavadded(false);
			flag_selected = 0;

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
			// The reload starts here, on the main thread.
			onFragmentShown(false);
		}
	}

	/**
	 * For each loaded item with selected equal to 1, writes a count of 0 for its name and sets
	 * flag; the database is opened and closed once per matching item.
	 */
	private class UpdateHitCountAsyncTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			mDialog = CustomDialogManager.showProgressDialog(getContext());
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			hideDialog();
			adapter.notifyDataSetChanged();
		}

		@Override
		protected Void doInBackground(Void... params) {
			for (int i = 0; i < recAlCat.size(); i++) {

				if (recAlCat.get(i).getSelected() == 1) {
					flag = 1;
					dbHelper.openDataBase();
					dbHelper.updatecount(0, recAlCat.get(i).getCategoryName());
					dbHelper.close();
				}
			}
			return null;
		}
	}


	/**
	 * Cancelled tasks do not run onPostExecute, so they no longer touch this fragment's views or
	 * adapter, and the progress dialog they showed is dismissed here.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		hideDialog();

		// cancel(true) may interrupt a running doInBackground; a null field means that task was
		// never started.
		if (mUpdateHitCountAsyncTask != null){
			mUpdateHitCountAsyncTask.cancel(true);
		}
		if (mLoadFragmentAsyncTask != null){
			mLoadFragmentAsyncTask.cancel(true);
		}
		if (mDeletePlaceFromMostVisitedAsyncTask != null){
			mDeletePlaceFromMostVisitedAsyncTask.cancel(true);
		}
	}
}
