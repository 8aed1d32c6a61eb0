/*
 * Shows the categories returned by the database's default-flag query and lets the user remove them
 * through an edit mode. onResume loads the list when it is empty, and onFragmentShown clears and
 * reloads it from fetchdefault each time it runs. The options menu toggles isInEditMode, copies it
 * into every Category's temp flag, which the adapter turns into a visible delete icon, and
 * invalidates the menu so onPrepareOptionsMenu swaps the Edit and Save items. Deleting a row
 * clears its default flag and reloads the list; tapping a row opens place results and raises its
 * use count.
 */
package com.meldatix.tabfragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldatix.Pojo.Category;
import com.meldatix.R;
import com.meldatix.ShowingPlacesActivity;
import com.meldatix.Utils.DataBaseHelper;
import com.meldatix.Utils.JSONParser;
import com.meldatix.Utils.LocationHelper;
import com.meldatix.others.IShowedFragment;

import java.io.IOException;
import java.util.ArrayList;

public class FavoriteCategoriesFragment extends ListFragment implements IShowedFragment{
	View view;
	DataBaseHelper dbHelper;
	/**
	 * Bound to the adapter, which reads it directly, so refills must be followed by
	 * notifyDataSetChanged.
	 */
	ArrayList<Category> favAlCat = new ArrayList<Category>();
	ArrayAdapter<Category> adapter;
	/**
	 * Decides which menu item is shown and the temp flag given to rows loaded by onFragmentShown.
	 */
	boolean isInEditMode = false;
	
	/**
	 * Builds the helper from the given activity and creates the database only when the check
	 * reports it missing; an IOException is only printed.
	 */
	public FavoriteCategoriesFragment(Activity activity) {
		dbHelper = new DataBaseHelper(activity);	
		if (!dbHelper.checkDataBase())
		{
			try {
				dbHelper.createDataBase();
			} catch (IOException e) {
				
				e.printStackTrace();
			}		
		}
	}
	
	/**
	 * Leaves dbHelper null; onAttach supplies it.
	 */
	public FavoriteCategoriesFragment() {
		
	}

	// The system re-creates the fragment with the constructor above, which has no Activity for the
	// helper, so the helper takes the one the fragment is attached to.
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (dbHelper == null)
			dbHelper = new DataBaseHelper(context);
	}
	
	public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) 
	{
		view = inflater.inflate(R.layout.fragment_categories, container, false);

		// The adapter is built over favAlCat, so rows loaded earlier by onFragmentShown appear at
		// once.
		adapter = new MyCustomAdapter(getActivity(), R.layout.help,favAlCat);
		setListAdapter(adapter);
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu is not called for this fragment.
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_edit, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Each item is added only when absent, so repeated prepares never duplicate it. Example:
		// entering edit mode removes Edit and adds Save with group and order 100.
		if(isInEditMode) {
			menu.removeItem(R.id.id_menu_edit);
			if(menu.findItem(R.id.id_menu_done) == null)
				menu.add(100, R.id.id_menu_done, 100, R.string.save);
		}
		else {
			menu.removeItem(R.id.id_menu_done);
			if(menu.findItem(R.id.id_menu_edit) == null)
				menu.add(100, R.id.id_menu_edit, 100, R.string.edit);
		}
		super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.id_menu_edit:
			// Every loaded item gets temp set so each row shows its delete icon; invalidating the
			// menu then runs onPrepareOptionsMenu to swap Edit for Save.
			isInEditMode = true;
			// change the list items to display delete icon 
			for (int i = 0; i < favAlCat.size(); i++) {
				favAlCat.get(i).setTemp(true);
			}
			adapter.notifyDataSetChanged();
			getActivity().supportInvalidateOptionsMenu();
			break;
		case R.id.id_menu_done:
			isInEditMode = false;
			// hide the delete icon again
			for (int i = 0; i < favAlCat.size(); i++) {
				favAlCat.get(i).setTemp(false);
			}
			adapter.notifyDataSetChanged();
			getActivity().supportInvalidateOptionsMenu();
			break;
		default:
			break;
		}
		// Fragment's default returns false, so the selection is not marked as consumed here.
		return super.onOptionsItemSelected(item);
	}
	
	public class MyCustomAdapter extends ArrayAdapter<Category> {
		Context ctx;
		protected static final int REQUEST_SUBCATEGORIES = 0;
		
		public MyCustomAdapter(Context context, int textViewResourceId,	ArrayList<Category> objects) {
			// Passes favAlCat rather than the objects argument, so the adapter always shows the
			// fragment's own list.
			super(context, textViewResourceId, favAlCat);
			this.ctx = context;	
		}
				
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(R.layout.category_list_item, parent, false);
				
				holder = new ViewHolder();
				holder.tvCategoryName = (TextView) convertView.findViewById(R.id.tvCategoryName);
				holder.ivCategoryIcon = (ImageView) convertView.findViewById(R.id.ivCategoryIconInList);
				holder.ivDelete = (ImageView) convertView.findViewById(R.id.ivCategoryDelete);
				convertView.setTag(holder);
				convertView.setClickable(true);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
				
			holder.tvCategoryName.setText(favAlCat.get(position).getCategoryName());

			int resID = ctx.getResources().getIdentifier(favAlCat.get(position).getCategoryImageName(), "drawable", ctx.getPackageName());
			holder.ivCategoryIcon.setImageResource(resID);
			// Clears the category's default flag, then reloads with shown false, so edit mode
			// stays on and the reloaded rows keep their delete icons.
			holder.ivDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dbHelper.openDataBase();
					dbHelper.updateDefault(favAlCat.get(position).getCategoryName(), 0);
					dbHelper.close();
					onFragmentShown(false);
				}
			});
			// the delete icon is only visible in edit mode
			holder.ivDelete.setVisibility(favAlCat.get(position).isTemp() ? View.VISIBLE : View.INVISIBLE);			
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The count is raised even when viewResult only showed a dialog. Example: a
					// stored "2" is written back as 3.
					viewResult(favAlCat.get(position).getCategoryName(),	favAlCat.get(position).getCategoryImageName(),	favAlCat.get(position).getCategoryKeyword());				 	
					dbHelper.openDataBase();
					Cursor cursor=dbHelper.getcount(favAlCat.get(position).getCategoryName());
					cursor.moveToFirst();
					int count=Integer.parseInt(cursor.getString(0));
					count++;
					dbHelper.updatecount(count, favAlCat.get(position).getCategoryName());
					cursor.close();
					dbHelper.close();
				}
			});
		    return convertView;
		}
	}
	
	class ViewHolder {
		public TextView tvCategoryName;
		public ImageView ivCategoryIcon;
		public ImageView ivDelete;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Loads only when the list is empty; passing true also resets edit mode.
		if(favAlCat.size()==0)
			onFragmentShown(true);
	}
	
	private void viewResult(String category, String categoryImage,
			String categoryKeyword) {
		
		// GPS is checked before the network, and the activity starts only when both pass.
		if(!LocationHelper.getLocationManager(getActivity()).isProviderEnabled(LocationManager.GPS_PROVIDER))
		{
			buildAlertMessageNoGps(getActivity());
		}
		else
		{
			if(!JSONParser.isNetworkAvailable(getActivity()))
				buildAlertMessageNoInternet(getActivity());
			else
			{
				// A current location of exactly (0, 0) is taken as unknown and replaced by the one
				// kept in the default preferences.
				if(LocationHelper.getCurrentLocation().getLatitude() == 0 && LocationHelper.getCurrentLocation().getLongitude() == 0)
				{
					Location l=new Location(LocationManager.GPS_PROVIDER);
					SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
					LocationHelper.setCurrentLocation(LocationHelper.getSavedLocation(l, mPrefs)); 	
				}
				
				Intent intent = new Intent(getActivity(),ShowingPlacesActivity.class);
				intent.putExtra("categorytosend", category);
				intent.putExtra("latval", LocationHelper.getCurrentLocation().getLatitude());
				intent.putExtra("lonval", LocationHelper.getCurrentLocation().getLongitude());
				intent.putExtra("categoryimage", categoryImage);
				intent.putExtra("categoryKeyword",categoryKeyword);
				intent.putExtra("SearchType", "");
				getActivity().startActivity(intent);
			}				
		}							
	}
	
	/**
	 * The dialog cannot be dismissed by back or outside taps; Yes opens the location settings and
	 * No only closes it, without retrying the search.
	 */
	private void buildAlertMessageNoGps(final Context ctx) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setMessage(
				"MeldaTix fetch results using your Current Location and your GPS seems to be disabled, do you want to enable it?")
				.setCancelable(false)
				.setIcon(R.drawable.icon)
				.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(
									@SuppressWarnings("unused") final DialogInterface dialog,
									@SuppressWarnings("unused") final int id) {
								
										ctx.startActivity(new Intent(
												android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
									
								  
							}
						})
				.setNegativeButton("No",
						new DialogInterface.OnClickListener() {
							public void onClick(
									final DialogInterface dialog,
									@SuppressWarnings("unused") final int id) {
								dialog.cancel();
								
							}
						});
		final AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Yes opens the wireless settings; No only closes the dialog.
	 */
	private void buildAlertMessageNoInternet(final Context ctx) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setMessage(
				"No Network Available, Please do check your Internet Settings")
				.setCancelable(false)
				.setIcon(R.drawable.icon)
				.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(
									@SuppressWarnings("unused") final DialogInterface dialog,
									@SuppressWarnings("unused") final int id) {
								
										ctx.startActivity(new Intent(
												android.provider.Settings.ACTION_WIRELESS_SETTINGS));
									
									
							}
						})
				.setNegativeButton("No",
						new DialogInterface.OnClickListener() {
							public void onClick(
									final DialogInterface dialog,
									@SuppressWarnings("unused") final int id) {
								dialog.cancel();
								
							}
						});
		final AlertDialog alert = builder.create();
		alert.show();
	}
	
	//shown - if true, leaves edit mode before the list is reloaded
	@Override
	public void onFragmentShown(boolean shown) {
		if(shown) {
			isInEditMode = false;
			// Needs the fragment attached, since getActivity is used here.
			getActivity().supportInvalidateOptionsMenu();
		}
		
		// Cleared first so the list mirrors the database now, for example after a delete here or
		// after a category was marked in AllCategoriesFragment.
		favAlCat.clear();
		dbHelper.openDataBase();
		Cursor cursor = dbHelper.fetchdefault();
		// The loop never calls moveToFirst, so it relies on fetchdefault returning a cursor
		// already on its first row.
		while (!cursor.isAfterLast()) {
			Category c = new Category();
			c.setCategoryImageName(cursor.getString(cursor.getColumnIndex("IMAGENAME")));
			c.setCategoryName(cursor.getString(cursor.getColumnIndex("CATEGORIES")));
			c.setKeyword(c.getCategoryName().toLowerCase());
			c.setCategoryKeyword(cursor.getString(cursor.getColumnIndex("KEYWORDS")));
			// New rows take the current mode, so a reload during editing keeps the delete icons
			// visible.
			c.setTemp(isInEditMode);
			favAlCat.add(c);			
			cursor.moveToNext();
		}
		cursor.close();
		dbHelper.close();
		
		// The adapter is null until onCreateView has run; the adapter made there picks up the
		// list.
		if(adapter != null)
			adapter.notifyDataSetChanged();
		
	}
}
