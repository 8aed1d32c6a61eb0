/*
 * Lists places near the current position for a category or a text query, fetched as JSON from the
 * Places web service, in a pull-to-refresh list and, on a second action-bar tab, as map markers.
 * onCreate builds a search URL from intent extras and the position from LocationHelper, then runs
 * LoadTask. LoadTask downloads in the background and, back on the UI thread, turns results into
 * BeanPlace objects with distance and bearing, appends them to the shared alplaces list, sorts by
 * the chosen order and refreshes the adapter. Showing the last row fetches the next page through
 * next_page_token, and a pull clears the list and starts over. Choosing the map tab runs setUpMap,
 * which rebuilds markers from alplaces and keeps a marker-to-place map for opening the detail
 * screen.
 */
package com.meldatix;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBar.Tab;
import android.support.v7.app.ActionBar.TabListener;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import jwetherell.augmented_reality.augmented_reality.activity.Demo;
import com.meldatix.Pojo.BeanPlace;
import com.meldatix.Utils.Constants;
import com.meldatix.Utils.JSONParser;
import com.meldatix.Utils.LocationHelper;
import com.meldatix.Utils.RotateImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShowingPlacesActivity extends AppCompatActivity {
	/**
	 * Adapter over the same list object as alplaces (see where it is built), so changes to
	 * alplaces show after notifyDataSetChanged.
	 */
	PlacesAdapter padpt;
	PullToRefreshListView lvplaces;
	MapView mv;
	/**
	 * Shown by each LoadTask in onPreExecute and dismissed at the end of its onPostExecute.
	 */
	ProgressDialog pdg;
	JSONObject responseData = null;
	/**
	 * Holds the results array of the most recent successful response.
	 */
	JSONArray results = null;
	JSONArray phonenumber = null;
	JSONArray addressline = null;
	String titleformat = "";
	String address = "";
	SharedPreferences app_preferences;
	/**
	 * True means kilometres, false miles; read once from the "KMS" preference in onCreate.
	 * Distances are computed in this unit and all labels use it.
	 */
	Boolean distancemode;
	private GoogleMap mMap;
	Intent intent;
	/**
	 * next_page_token stays empty when the last response had no further page, which stops paging.
	 */
	String searchUrl = "", Categoryname = "", catImg = "", next_page_token = "";
	String categoryKeyword = "";
	/**
	 * Radius in kilometres for the haversine formula in distance.
	 */
	final int EARTH_RADIUS = 6371;
	/**
	 * Receives the last value computed by distance, in the current unit.
	 */
	float d = 0;
	/**
	 * Empty view of the list; it shows "Loading...", the no-places text, or the error text set in
	 * LoadTask.
	 */
	TextView tvfooter = null;
	private static final String TAG_ADDRESSLINES = "addressLines";
	Bitmap bm;
	/**
	 * Drawable id used as the logo of every row.
	 */
	int resId;
	boolean loadingMore = false;
	int currentpage = 0;
	/**
	 * Index into Option: 0 A-Z, 1 Z-A, 2 distance ascending (the default), 3 distance descending.
	 * LoadTask sorts each new page by it, so later pages keep the chosen order.
	 */
	int order = 2;
	protected static final CharSequence[] Option = { "A-Z Alphabetically",
			"Z-A Alphabetically", "Distance Ascending", "Distance Descending" };
	/**
	 * The chosen index is stored in maptypeorder.
	 */
	protected static final CharSequence[] MapOption = { "Normal", "Hybrid",
			"Satellite" };
	View loadMoreView;
	int maptypeorder;
	/**
	 * "textSearch" and "VoiceSearch" select the text-search URL; any other value selects nearby
	 * search by type.
	 */
	String SearchType = "";
	/**
	 * Maps each marker made in setUpMap to its place so an info-window click can open that place;
	 * cleared and refilled on each setUpMap.
	 */
	HashMap<Marker, BeanPlace> hm = new HashMap<Marker, BeanPlace>();
	/**
	 * Reused for every result as the target of bearingTo; its coordinates are overwritten each
	 * time.
	 */
	Location ltemp = new Location(LocationManager.GPS_PROVIDER);
	/**
	 * Shared by the list adapter, the map markers and the AR screen; replaced once in onCreate
	 * before the adapter is built.
	 */
	ArrayList<BeanPlace> alplaces = new ArrayList<BeanPlace>();
	float direction = 0;
	long lastUpdated = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		supportRequestWindowFeature(Window.FEATURE_ACTION_BAR);
		setContentView(R.layout.showing_places);

		tvfooter = new TextView(this);
		tvfooter.setGravity(Gravity.CENTER_HORIZONTAL);
		tvfooter.setPadding(10, 20, 10, 0);
		tvfooter.setText("Loading...");

		getSupportActionBar().setIcon(R.drawable.slogo);
		((TextView) findViewById(R.id.tvDistanceHint)).setSelected(true);
		app_preferences = PreferenceManager
				.getDefaultSharedPreferences(ShowingPlacesActivity.this);

		// Defaults to kilometres when the preference was never set.
		distancemode = app_preferences.getBoolean("KMS", true);
		alplaces.clear();
		lvplaces = (PullToRefreshListView) findViewById(R.id.list);
		// Only a pull from the top refreshes; the bottom of the list is handled by the last-item
		// listener below.
		lvplaces.setMode(Mode.PULL_FROM_START);
		lvplaces.setOnRefreshListener(new OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView)
			{
				// The list is emptied before the new request, and the URL is rebuilt from the
				// position at this moment, so a refresh uses wherever the device is now.
				alplaces.clear();
				padpt.notifyDataSetChanged();
				currentpage = 0;
				if (SearchType.equals("textSearch")
						|| SearchType.equals("VoiceSearch"))
				{
					// Text search: the keyword is URL-encoded and results are biased to a 50000 m
					// radius around the current position.
					searchUrl = Constants.GOOGLE_API_URL + "place/textsearch/json?query="
							+ Uri.encode(categoryKeyword)
							+ "&location="
							+ LocationHelper.getCurrentLocation().getLatitude()
							+ ","
							+ LocationHelper.getCurrentLocation().getLongitude()
							+ "&radius=50000&sensor=false&key="
							+ getResources().getString(R.string.googleapikey);

				}
				else
				{
					// Nearby search: ranked by distance, with categoryKeyword passed as the types
					// value.
					searchUrl = Constants.GOOGLE_API_URL + "place/nearbysearch/json?location="
							+ LocationHelper.getCurrentLocation().getLatitude()
							+ ","
							+ LocationHelper.getCurrentLocation().getLongitude()
							+ "&rankby=distance&types="
							+ categoryKeyword
							+ "&sensor=false&key="
							+ getResources().getString(R.string.googleapikey);
				}
				// Abbreviated date and time of this refresh, shown in the pull header.
				String label = DateUtils.formatDateTime(
						getApplicationContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);

				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				tvfooter.setText("Loading...");
				System.out.println("on refresh : " + searchUrl);
				new LoadTask().execute(searchUrl);
				// The header closes at once while LoadTask runs on; the progress dialog covers the
				// wait.
				refreshView.onRefreshComplete();
			}
		});

		lvplaces.setEmptyView(tvfooter);
		lvplaces.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible()
			{
				currentpage += 8;
				// No request is made once the token is empty, so the end of the results stops the
				// paging; a page request carries only the token and the key.
				if (!(next_page_token.equals("")))
				{
					searchUrl = Constants.GOOGLE_API_URL + "place/nearbysearch/json?pagetoken="
							+ next_page_token
							+ "&sensor=false&key="
							+ getResources().getString(R.string.googleapikey);
					new LoadTask().execute(searchUrl);
				}
			}
		});
		// A new list replaces the one cleared above; the adapter receives this instance, so it and
		// alplaces are the same object from here on.
		alplaces = new ArrayList<BeanPlace>();
		padpt = new PlacesAdapter(this, R.layout.showing_places, alplaces);
		lvplaces.setAdapter(padpt);

		intent = getIntent();
		// getExtras must be non-null, so the activity has to be started with these extras.
		Categoryname = intent.getExtras().getString("categorytosend");
		catImg = intent.getExtras().getString("categoryimage");
		categoryKeyword = intent.getExtras().getString("categoryKeyword");
		SearchType = intent.getExtras().getString("SearchType");
		try
		{
			// Resources.getIdentifier throws NullPointerException for a null name, so a missing
			// image extra falls back to the search drawable; an unknown name gives 0 instead.
			resId = getResources().getIdentifier(catImg, "drawable",
					getPackageName());
		}
		catch (NullPointerException npe)
		{
			resId = R.drawable.search;
		}

		getSupportActionBar().setTitle("Nearby \"" + Categoryname + "\"s");
		System.out.println("SearchType :" + SearchType);
		// Same choice of URL as in onRefresh, for the first load.
		if (SearchType.equals("textSearch") || SearchType.equals("VoiceSearch"))
		{
			searchUrl = Constants.GOOGLE_API_URL + "place/textsearch/json?query="
					+ Uri.encode(categoryKeyword)
					+ "&location="
					+ LocationHelper.getCurrentLocation().getLatitude()
					+ ","
					+ LocationHelper.getCurrentLocation().getLongitude()
					+ "&radius=50000&sensor=false&key="
					+ getResources().getString(R.string.googleapikey);

		}
		else
		{
			searchUrl = Constants.GOOGLE_API_URL + "place/nearbysearch/json?location="
					+ LocationHelper.getCurrentLocation().getLatitude()
					+ ","
					+ LocationHelper.getCurrentLocation().getLongitude()
					+ "&rankby=distance&types="
					+ categoryKeyword
					+ "&sensor=false&key="
					+ getResources().getString(R.string.googleapikey);
		}
		mv = (MapView) findViewById(R.id.map);
		// MapView needs the activity lifecycle forwarded; onPause and onResume below do the same.
		mv.onCreate(savedInstanceState);
		try
		{
			// The Maps initializer must run before the factories used in setUpMap. If Play
			// services are unavailable, the exception is ignored and setUpMap finds no map.
			MapsInitializer.initialize(getApplicationContext());
		}
		catch (GooglePlayServicesNotAvailableException e)
		{
		}
		lvplaces.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3)
			{
				// The pull-to-refresh list counts its header as position 0, so the first place is
				// at position 1 and maps to alplaces index 0.
				viewDetails(alplaces.get(position - 1));
			}
		});
		// Without a network the first load is skipped and the list keeps showing "Loading..."
		// until a pull.
		if (JSONParser.isNetworkAvailable(ShowingPlacesActivity.this))
		{
			new LoadTask().execute(searchUrl);
		}
		// ///////////////////////////////////////////////tabs/////////////////////////////////////////////////
		ActionBar aBar = getSupportActionBar();
		// Adding the first tab selects it, so the list tab's onTabSelected runs and hides the map
		// before any user choice.
		aBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		Tab listTab = aBar.newTab().setText(R.string.list);
		Tab mapTab = aBar.newTab().setText(R.string.map);

		// Set tab listeners
		listTab.setTabListener(new MyTabsListener());
		mapTab.setTabListener(new MyTabsListener());

		// Add tabs to action bar
		aBar.addTab(listTab);
		aBar.addTab(mapTab);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Tab 0 (list) offers sorting and tab 1 (map) offers map style; items are added only when
		// absent, with the item id also used as group id. supportInvalidateOptionsMenu in the tab
		// listener makes this run again on each switch.
		if (getSupportActionBar().getSelectedNavigationIndex() == 0)
		{
			menu.removeItem(R.id.menu_style);
			if (menu.findItem(R.id.menu_order) == null)
			{
				menu.add(R.id.menu_order, R.id.menu_order, 103,
						getText(R.string.sort));
			}
		}
		else
		{
			menu.removeItem(R.id.menu_order);
			if (menu.findItem(R.id.menu_style) == null)
			{
				menu.add(R.id.menu_style, R.id.menu_style, 104,
						getText(R.string.style));
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_showing_places, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.menu_ar:
			Intent arintent = new Intent(ShowingPlacesActivity.this, Demo.class);
			// The whole list goes as a Serializable ArrayList, so its BeanPlace elements travel
			// with it.
			arintent.putExtra("places", alplaces);
			startActivity(arintent);
			break;
		case R.id.menu_order:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Select the Option");
			builder.setItems(Option, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which)
				{
					// Option[which] is the same interned literal as the one it is compared with,
					// so the == checks pick the entry the user chose.
					if (Option[which] == "A-Z Alphabetically")
					{
						// The index is kept so later pages loaded by LoadTask are sorted the same
						// way.
						order = which;
						Collections.sort(alplaces, new Comparator<BeanPlace>() {

							@Override
							public int compare(BeanPlace lhs, BeanPlace rhs)
							{
								String s1 = lhs.getPlaceName();
								String s2 = rhs.getPlaceName();
								// Names are never null here because LoadTask stores "" for a
								// result without a name.
								return s1.compareToIgnoreCase(s2);
							}
						});

					}
					else if (Option[which] == "Z-A Alphabetically")
					{
						order = which;
						Collections.sort(alplaces, new Comparator<BeanPlace>() {

							@Override
							public int compare(BeanPlace lhs, BeanPlace rhs)
							{
								String s1 = lhs.getPlaceName();
								String s2 = rhs.getPlaceName();
								return s2.compareToIgnoreCase(s1);
							}
						});
					}
					else if (Option[which] == "Distance Ascending")
					{
						order = which;
						Collections.sort(alplaces, new Comparator<BeanPlace>() {

							@Override
							public int compare(BeanPlace lhs, BeanPlace rhs)
							{
								double s1 = lhs.getDist();
								double s2 = rhs.getDist();
								return Double.compare(s1, s2);
							}
						});
					}
					else if (Option[which] == "Distance Descending")
					{
						order = which;
						Collections.sort(alplaces, new Comparator<BeanPlace>() {

							@Override
							public int compare(BeanPlace lhs, BeanPlace rhs)
							{
								double s1 = lhs.getDist();
								double s2 = rhs.getDist();
								return Double.compare(s2, s1);
							}
						});
					}

					padpt.notifyDataSetChanged();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
			break;
		case R.id.menu_style:
			// No map to style while the map is not available (setUpMap found none).
			if (mMap == null)
				break;
			AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
			builder1.setTitle("Select the Option");
			builder1.setItems(MapOption, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which)
				{
					if (MapOption[which] == "Normal")
					{
						// maptypeorder is saved to preferences at the start of setUpMap.
						maptypeorder = which;
						mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
					}
					else if (MapOption[which] == "Hybrid")
					{
						maptypeorder = which;
						mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
					}
					else if (MapOption[which] == "Satellite")
					{
						maptypeorder = which;
						mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
					}

				}
			});
			AlertDialog alert1 = builder1.create();
			alert1.show();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	public void setUpMap()
	{
		// Writes maptypeorder under "MapTypeorder" in preferences named after this class; the same
		// key is read back further down.
		SharedPreferences sp = getSharedPreferences(getClass()
				.getSimpleName(), Context.MODE_PRIVATE);
		Editor prefsEditor = sp.edit();
		prefsEditor.putInt("MapTypeorder", maptypeorder);
		prefsEditor.commit();

		// Sorts by ascending distance whatever order is set, and the list shows this too after the
		// notify; order keeps its value, so the next page load sorts by it again.
		Collections.sort(alplaces, new Comparator<BeanPlace>() {

			@Override
			public int compare(BeanPlace lhs, BeanPlace rhs)
			{
				double s1 = lhs.getDist();
				double s2 = rhs.getDist();
				return Double.compare(s1, s2);
			}
		});

		padpt.notifyDataSetChanged();
		// Do a null check to confirm that we have not already
		// instantiated the map.
		if (mMap == null)
		{
			// getMap gives null while the map is not available (no Play services); the tab then
			// stays empty until it is selected again.
			mMap = mv.getMap();
			if (mMap == null)
				return;
			// Set up only once, the first time a map is obtained: the my-location layer is on but
			// its button is hidden, and traffic is shown.
			mMap.setMyLocationEnabled(true);
			mMap.getUiSettings().setMyLocationButtonEnabled(false);
			mMap.setTrafficEnabled(true);
		}

		maptypeorder = getSharedPreferences(getClass().getSimpleName(), Context.MODE_PRIVATE)
				.getInt("MapTypeorder", 0);
		if (mMap != null)
		{
			// Old markers are removed and hm is emptied together, so hm only holds markers now on
			// the map.
			mMap.clear();
		}
		hm.clear();
		LatLngBounds.Builder b = new LatLngBounds.Builder();
		for (int k = 0; k < alplaces.size(); k++)
		{
			String fidisttosend = Double.toString(alplaces.get(k).getDist());
			if (distancemode)
			{
				fidisttosend += " " + "Km";
			}

			else if (!distancemode)
			{
				fidisttosend += " " + "Miles";
			}

			double latnew = alplaces.get(k).getLatitude();
			double lonnew = alplaces.get(k).getLongitude();
			// Two decimals plus the unit, e.g. a distance of 1.23456 in km mode gives "1.23 Km".
			String distanceText = String.format("%.2f", alplaces.get(k).getDist());
			if (distancemode)
			{
				distanceText += " Km";
			}
			else if (!distancemode)
			{
				distanceText += " Miles";
			}
			// addMarker returns the Marker object used as the key in hm; the info-window listener
			// looks up this same object.
			hm.put(mMap.addMarker(new MarkerOptions()
					.position(new LatLng(latnew, lonnew))
					.icon(BitmapDescriptorFactory
							.fromResource(R.drawable.mapicon1))
					.title(alplaces.get(k).getPlaceName())
					.snippet("Distance: " + distanceText)), alplaces.get(k));
			b.include(new LatLng(latnew, lonnew));

		}
		// LatLngBounds.Builder.build throws when no point was included, so the camera moves only
		// when there is at least one place.
		if (alplaces.size() > 0)
		{
			LatLngBounds bounds = b.build();
			// Fits all markers into a 240 by 270 pixel box with 5 pixels of padding.
			CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 240,
					270, 5);
			mMap.animateCamera(cu);
		}

		mMap.setOnInfoWindowClickListener(new OnInfoWindowClickListener() {

			@Override
			public void onInfoWindowClick(Marker arg0)
			{
				// Every marker on the map was added in the loop above, so the lookup finds its
				// place.
				viewDetails(hm.get(arg0));
			}

		});
		// The "list" preference is written in onBackPressed. Selecting a tab that is already
		// selected goes to onTabReselected, which does nothing, so this does not run setUpMap
		// again.
		if (!app_preferences.getBoolean("list", true))
		{
			getSupportActionBar().setSelectedNavigationItem(1);
		}
	}

	/**
	 * One request per execute: onPreExecute shows a blocking progress dialog, doInBackground
	 * fetches the JSON off the UI thread, and onPostExecute parses it on the UI thread into
	 * alplaces.
	 */
	public class LoadTask extends AsyncTask<String, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(String... arg0)
		{
			// The request uses the URL given to execute, even when searchUrl has changed since.
			JSONParser jParser = new JSONParser();
			System.out.println("url in loadtask :" + arg0[0]);
			// Getting JSON from URL
			JSONObject json = jParser.getJsonFromUrl(arg0[0]);
			// This value is what onPostExecute receives.
			return json;
		}

		@Override
		protected void onPostExecute(JSONObject json)
		{
			super.onPostExecute(json);
			System.out.println("onPostExecute :");
			try
			{
				// Any status other than "OK", on the first load or on a later page, shows a dialog
				// whose Ok button closes the activity.
				String status = json.getString("status");
				if (status.equals("OK"))
				{
					if (!json.isNull("next_page_token"))
					{
						next_page_token = json.getString("next_page_token");
					}
					else
					{
						next_page_token = "";
					}
					results = json.getJSONArray("results");
					for (int i = 0; i < results.length(); i++)
					{
						BeanPlace p = new BeanPlace();
						JSONObject c = results.getJSONObject(i);
						// A result without geometry or location throws; the catch below then skips
						// the remaining results, the sort and the notify for this page.
						JSONObject geometry = c.getJSONObject("geometry");
						JSONObject location = geometry.getJSONObject("location");

						if (!location.isNull("lat"))
						{
							p.setLatitude(location.optDouble("lat"));
						}
						if (!location.isNull("lng"))
						{
							p.setLongitude(location.optDouble("lng"));
						}

						if (!c.isNull("id"))
						{
							p.setId((c.getString("id")));
						}

						if (!c.isNull("name"))
						{
							p.setPlaceName((c.getString("name")));
						}
						else
						{
							p.setPlaceName("");
						}

						// The address fields overwrite each other in order: vicinity, then
						// formatted_address, then the first address line below, so the last one
						// present wins.
						if (!c.isNull("vicinity"))
						{
							p.setPlaceAddress(c.optString("vicinity"));
						}

						if (!c.isNull("formatted_address"))
						{
							p.setPlaceAddress(c.optString("formatted_address"));
						}

						if (!c.isNull("name"))
						{
							titleformat = c.getString("name");
						}

						if (!c.isNull("reference"))
						{
							p.setReference((c.getString("reference")));
						}
						if (!c.isNull("opening_hours"))
						{
							JSONObject openingHours = c.getJSONObject("opening_hours");
							// getString turns the open_now value into text, so the adapter
							// compares it with "true" and "false".
							p.setOpened(openingHours.getString("open_now"));
						}

						if (!c.isNull("rating"))
						{
							// getInt truncates a fractional rating, e.g. 4.5 becomes 4.
							p.setRating(c.getInt("rating"));
						}

						// bearingTo gives -180 to 180 degrees; negatives are shifted into 0 to
						// 360, e.g. -90 becomes 270, and the cast to int drops the fraction.
						ltemp.setLatitude(p.getLatitude());
						ltemp.setLongitude(p.getLongitude());
						float bearing = LocationHelper.getCurrentLocation().bearingTo(
								ltemp);
						if (bearing < 0)
							bearing += 360;
						p.setAngle((int) bearing);

						if (!c.isNull(TAG_ADDRESSLINES))
						{
							addressline = c.getJSONArray(TAG_ADDRESSLINES);
							String fulladdress = addressline.getString(0);
							p.setPlaceAddress(fulladdress);
						}
						// The place's coordinates come first and the current position second, in
						// km or miles according to distancemode.
						p.setDist(distance(p.getLatitude(), p.getLongitude(),
								LocationHelper.getCurrentLocation().getLatitude(), LocationHelper
										.getCurrentLocation().getLongitude()));
						// Skips a place already in the list as judged by BeanPlace.equals.
						if (!alplaces.contains(p))
						{
							alplaces.add(p);
						}
					}

					// The cases match the Option indices that set order; any other value sorts by
					// ascending distance.
					Collections.sort(alplaces, new Comparator<BeanPlace>() {

						@Override
						public int compare(BeanPlace lhs, BeanPlace rhs)
						{
							double s1 = lhs.getDist();
							double s2 = rhs.getDist();
							switch (order)
							{
							case 0:
								return lhs.getPlaceName().compareToIgnoreCase(
										rhs.getPlaceName());
							case 1:
								return rhs.getPlaceName().compareToIgnoreCase(
										lhs.getPlaceName());
							case 2:
								return Double.compare(s1, s2);
							case 3:
								return Double.compare(s2, s1);
							default:
								return Double.compare(s1, s2);
							}
						}
					});
					padpt.notifyDataSetChanged();

					// onPostExecute already runs on the UI thread, so this runs at once; the
					// footer gets the no-places text only when the list is still empty.
					runOnUiThread(new Runnable() {
						@Override
						public void run()
						{
							if (alplaces.size() == 0)
							{
								tvfooter.setVisibility(TextView.VISIBLE);
								tvfooter.setText("Sorry No Near by Places available");
							}
						}
					});
				}
				else
				{
					System.out.println("No records found.");
					AlertDialog.Builder builder = new AlertDialog.Builder(
							ShowingPlacesActivity.this);
					builder.setMessage("Sorry No Near by Places available")
							.setCancelable(false)
							.setPositiveButton("Ok",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which)
										{
											// The dialog cannot be cancelled, so pressing Ok is
											// the only way out, and it ends the activity.
											finish();
										}
									});
					AlertDialog alert = builder.show();
					alert.show();
				}
			}
			catch (Exception e)
			{
				// A failed download (null json) or a missing field ends here; the footer, shown
				// while the list is empty, says so, and a pull tries again.
				e.printStackTrace();
				tvfooter.setText(R.string.str_something_went_wrong_try_again);
			}
			// Runs after the success path, the non-OK path and the catch, so the dialog closes in
			// each case.
			pdg.dismiss();
		}

		/**
		 * Haversine distance on a 6371 km sphere, done in float. lat1/lon1 are the place's
		 * latitude/longitude and lat2/lon2 the current position. Example: two points one degree of
		 * latitude apart give c ≈ 0.01745 rad, 111.2 km, or 68.9 miles with the 0.62 factor. The
		 * result is also stored in the field d.
		 */
		private double distance(double lat1, double lon1, double lat2, double lon2)
		{
			float dLat = (float) Math.toRadians(lat2 - lat1);
			float dLon = (float) Math.toRadians(lon2 - lon1);
			float a = (float) (Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math
					.cos(Math.toRadians(lat1))
					* Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2));

			float c = (float) (2 * Math.atan2(Math.sqrt(a),
					Math.sqrt(1 - a)));
			d = EARTH_RADIUS * c;
			if (distancemode)
			{
				return d;
			}

			else if (!distancemode)
			{
				d = (float) (d * 0.62);
				return d;
			}
			return d;

		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// Indeterminate and not cancelable, so the screen is blocked until onPostExecute
			// dismisses it.
			pdg = ProgressDialog.show(ShowingPlacesActivity.this, "Loading",
					"Please wait", true, false);
			pdg.incrementProgressBy(1);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// MapView needs these lifecycle calls to pause and resume its rendering.
		mv.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		mv.onResume();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		SharedPreferences mapsetting = PreferenceManager
				.getDefaultSharedPreferences(ShowingPlacesActivity.this);
		Editor prefsEditor = mapsetting.edit();
		// Stores whether the list tab (index 0) was the one in use; setUpMap reads it.
		prefsEditor.putBoolean("list", getSupportActionBar()
				.getSelectedNavigationIndex() == 0 ? true : false);
		prefsEditor.commit();
	}

	private void viewDetails(BeanPlace bp)
	{
		// The current position, the place and the unit flag are passed so the detail screen can
		// show the same units.
		Intent detailsIntent = new Intent(ShowingPlacesActivity.this, MapDisplay.class);
		detailsIntent.putExtra("curlat", LocationHelper.getCurrentLocation().getLatitude());
		detailsIntent.putExtra("curlon", LocationHelper.getCurrentLocation().getLongitude());
		detailsIntent.putExtra("place", bp);
		detailsIntent.putExtra("distancemode", distancemode);
		startActivity(detailsIntent);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	// ///////////////////////////////////////////////////////tabs/////////////////////////////////////////
	class MyTabsListener implements TabListener {
		public MyTabsListener() {}

		@Override
		public void onTabReselected(Tab tab, FragmentTransaction ft) {}

		@Override
		public void onTabSelected(Tab tab, FragmentTransaction ft)
		{
			// Position 0 shows the list, position 1 the map. Each switch rebuilds the options menu
			// so onPrepareOptionsMenu can swap sorting for map style.
			switch (tab.getPosition())
			{
			case 0:
				lvplaces.setVisibility(View.VISIBLE);
				mv.setVisibility(View.GONE);
				// showing_places keeps the map inside the card cv_map, hidden until shown.
				findViewById(R.id.cv_map).setVisibility(View.GONE);

				supportInvalidateOptionsMenu();
				break;
			case 1:
				lvplaces.setVisibility(View.GONE);
				mv.setVisibility(View.VISIBLE);
				findViewById(R.id.cv_map).setVisibility(View.VISIBLE);
				// Markers are rebuilt from alplaces each time the map tab is chosen; pages loaded
				// while the map is open appear only after choosing the tab again.
				setUpMap();
				supportInvalidateOptionsMenu();
				break;
			}
		}

		@Override
		public void onTabUnselected(Tab tab, FragmentTransaction ft) {}

	}

	/**
	 * Row adapter over the list it is given, which onCreate makes the same object as alplaces;
	 * rows are built with the ViewHolder pattern.
	 */
	public class PlacesAdapter extends ArrayAdapter<BeanPlace> {
		List<BeanPlace> liPlaces = null;
		Context mContext;

		public PlacesAdapter(Context context, int textViewResourceId,
				List<BeanPlace> objects)
		{
			super(context, textViewResourceId, objects);
			liPlaces = objects;
			mContext = context;
		}

		@Override
		public int getCount()
		{
			// Counts the shared list directly, so the count matches alplaces after each notify.
			return liPlaces.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View row = convertView;
			ViewHolder holder;
			// A recycled row keeps its holder in the tag, so findViewById runs only when a row is
			// first inflated.
			if (row == null)
			{
				holder = new ViewHolder();
				LayoutInflater inflater = getLayoutInflater();
				row = inflater.inflate(R.layout.place_list_item, null, false);
				holder.tvPlaceName = (TextView) row.findViewById(R.id.title);
				holder.tvPlaceAddress = (TextView) row.findViewById(R.id.address);
				holder.tvPlaceDistance = (TextView) row.findViewById(R.id.dist);
				holder.imglogo = (ImageView) row.findViewById(R.id.logoimg);
				holder.ivarrow = (RotateImageView) row.findViewById(R.id.arrow);

				row.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) row.getTag();
			}
			BeanPlace p = liPlaces.get(position);

			holder.tvPlaceName.setText(p.getPlaceName());
			// Every row shows the category image chosen in onCreate.
			holder.imglogo.setImageResource(resId);

			// The open status goes on a line under the address.
			holder.tvPlaceAddress.setText(p.getPlaceAddress());
			// getOpened has to return non-null for places without opening_hours; any value other
			// than "true" or "false" adds no line.
			if (!p.getOpened().equals(""))
			{
				if (p.getOpened().equals("true"))
					holder.tvPlaceAddress.append("\nOpened");
				else if (p.getOpened().equals("false"))
					holder.tvPlaceAddress.append("\nClosed");
			}

			// Same two-decimal format and unit as the map snippets.
			String distanceText = String.format("%.2f", p.getDist());
			if (distancemode)
			{
				distanceText += " Km";
			}
			else if (!distancemode)
			{
				distanceText += " Miles";
			}
			holder.tvPlaceDistance.setText(distanceText);

			// The arrow is turned by the bearing from north computed at load time.
			holder.ivarrow.setDegree(p.getAngle());

			return row;
		}

		/**
		 * Caches the row's child views so getView does not look them up again.
		 */
		class ViewHolder {
			TextView tvPlaceName, tvPlaceAddress, tvPlaceDistance;
			RotateImageView ivarrow;
			ImageView imglogo;
		}

	}

}
