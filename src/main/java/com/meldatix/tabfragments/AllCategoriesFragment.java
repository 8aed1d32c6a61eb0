/*
 * Lists the categories stored in the local database, sorted by name, and lets the user open place
 * results for one or add it to the favourites. onAttach builds the database helper, onCreateView
 * binds an adapter to the shared alCat list, and onFragmentShown fills that list the first time it
 * finds it empty, so it must run after onAttach. Tapping a row goes through viewResult, which
 * checks GPS and network before starting ShowingPlacesActivity, and then raises that category's
 * use count in the database. The add icon sets the category's default flag to 1 and confirms with
 * a toast.
 */
package com.meldatix.tabfragments;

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
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.meldatix.Pojo.Category;
import com.meldatix.R;
import com.meldatix.ShowingPlacesActivity;
import com.meldatix.Utils.DataBaseHelper;
import com.meldatix.Utils.JSONParser;
import com.meldatix.Utils.LocationHelper;
import com.meldatix.others.IShowedFragment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class AllCategoriesFragment extends ListFragment implements IShowedFragment {

	View view;
	DataBaseHelper dbHelper;
	/**
	 * Shared by the adapter and onFragmentShown; the adapter reads it directly, so any refill has
	 * to be followed by notifyDataSetChanged.
	 */
	ArrayList<Category> alCat;
	ArrayAdapter<Category> adapter;
	
	public AllCategoriesFragment() {		
		// Created here so the adapter built in onCreateView gets a non-null list even before any
		// rows are loaded.
		alCat = new ArrayList<Category>();
	}

	// The helper needs the activity, which a fragment has only once attached.
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		dbHelper = new DataBaseHelper(getActivity());
		
		// The database is only created when the check reports it missing; an IOException is
		// printed and the fragment carries on without it.
		if (!dbHelper.checkDataBase())
		{
			try {
				dbHelper.createDataBase();
			} catch (IOException e) {
				
				e.printStackTrace();
			}		
		}		
	}
	
	public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) 
	{
		view = inflater.inflate(R.layout.fragment_categories, container, false);
		
		// A new adapter is made each time the view is, but over the same alCat, so rows loaded
		// before the view existed appear at once.
		adapter = new MyCustomAdapter(getActivity(), R.layout.help,alCat);
		setListAdapter(adapter);
		adapter.notifyDataSetChanged();		
		
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);	
		// Done here rather than in onCreateView because getListView needs the view that
		// onCreateView has already returned.
		getListView().setFastScrollEnabled(true);
	}
	
	private void viewResult(String category, String categoryImage,
			String categoryKeyword) {
		
		// GPS is checked before the network, and the activity starts only when both pass;
		// otherwise a dialog is shown and nothing else happens.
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
				// kept in the default preferences, so the extras below carry that saved position.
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
	 * Builds a dialog that cannot be dismissed by back or outside taps; Yes opens the system
	 * location settings, No only closes it, and neither retries the search, so the user must tap
	 * the row again.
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
	 * Same shape as the GPS dialog, but Yes opens the wireless settings.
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

	/**
	 * Child views cached as the row's tag, so recycled rows skip the findViewById lookups.
	 */
	class ViewHolder {
		public TextView tvCategoryName;
		public ImageView ivCategoryIcon;
		public ImageView ivAdd;
	}

	public class MyCustomAdapter extends ArrayAdapter<Category> {
		Context ctx;
		
		public MyCustomAdapter(Context context, int textViewResourceId,
				ArrayList<Category> objects) {
			// Passes alCat rather than the objects argument, so the adapter shows the fragment's
			// own list whatever is handed in.
			super(context, textViewResourceId, alCat);
			this.ctx = context;
		}
		
		/**
		 * Both listeners are set on every bind because a recycled row would otherwise keep the
		 * position captured for its earlier item.
		 */
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) 
			{
				convertView = getActivity().getLayoutInflater().inflate(R.layout.all_category_list_item, parent, false);
				
				holder = new ViewHolder();
				holder.tvCategoryName = (TextView) convertView.findViewById(R.id.tvCategoryName);
				holder.ivCategoryIcon = (ImageView) convertView.findViewById(R.id.ivCategoryIconInList);
				holder.ivAdd = (ImageView) convertView.findViewById(R.id.ivCategoryAdd);
				convertView.setTag(holder);
				convertView.setClickable(true);
			}
			else 
			{
				holder = (ViewHolder) convertView.getTag();
			}
			holder.tvCategoryName.setText(alCat.get(position).getCategoryName());
			// getIdentifier finds a drawable by the stored image name and returns 0 when none
			// matches.
			int resID = ctx.getResources().getIdentifier(alCat.get(position).getCategoryImageName(), "drawable", ctx.getPackageName());
			holder.ivCategoryIcon.setImageResource(resID);
			holder.ivAdd.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The database is opened and closed around this single update.
					dbHelper.openDataBase();
					dbHelper.updateDefault(alCat.get(position).getCategoryName(), 1);
					dbHelper.close();
					Toast.makeText(getActivity(), alCat.get(position).getCategoryName()+" is added to Favorites", Toast.LENGTH_SHORT).show();
				}
			});
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The count is raised even when viewResult only showed a GPS or network
					// dialog. Example: a stored "4" is parsed to 4 and written back as 5.
					viewResult(alCat.get(position).getCategoryName(), alCat.get(position).getCategoryImageName(), alCat.get(position).getCategoryKeyword());				 	
					dbHelper.openDataBase();
					Cursor cursor=dbHelper.getcount(alCat.get(position).getCategoryName());
					cursor.moveToFirst();
					int count=Integer.parseInt(cursor.getString(0));
					count++;
					dbHelper.updatecount(count, alCat.get(position).getCategoryName());
					cursor.close();
					dbHelper.close();
				}
			});
		    return convertView;
		}
	}

	@Override
	public void onFragmentShown(boolean shown) {
		// Loads only while the list is empty, so later calls do nothing and the shown flag is
		// ignored.
		if(alCat.size()==0) {
			dbHelper.openDataBase();
			Cursor cursor = dbHelper.fetchAllRecords();
			// The loop never calls moveToFirst, so it relies on fetchAllRecords returning a cursor
			// already on its first row.
			while (!cursor.isAfterLast()) {
				Category c = new Category();
				c.setCategoryImageName(cursor.getString(cursor.getColumnIndex("IMAGENAME")));
				c.setCategoryName(cursor.getString(cursor.getColumnIndex("CATEGORIES")));
				c.setCategoryKeyword(cursor.getString(cursor.getColumnIndex("KEYWORDS")));
				c.setKeyword(c.getCategoryName().toLowerCase());		
				alCat.add(c);
				cursor.moveToNext();	
			}
			
			Comparator<Category> c=new Comparator<Category>() {
				
				public int compare(Category lhs, Category rhs) {
					
					// String.compareTo is case-sensitive, so "Zoo" sorts before "bank".
					return lhs.getCategoryName().compareTo(rhs.getCategoryName());
				}
			};
			
			Collections.sort(alCat,c);
			
			cursor.close();
			dbHelper.close();
			// The adapter is null until onCreateView has run; the adapter made there then picks up
			// the loaded list.
			if(adapter != null)
				adapter.notifyDataSetChanged();
		}
	}
}
