/*
 * Shows one place passed in the intent: name, address and distance at once, then travel time, a
 * corrected distance, the full address and a contact button when TimeTask returns, and a
 * PlotterFragment map. TimeTask's background thread first runs FetchDetails, which fills the
 * address, phno and contact_url fields from Places details, then downloads Directions JSON;
 * onPostExecute reads those fields on the UI thread. The menu searches the web, starts navigation,
 * or adds and forgets a reminder: a database row keyed by name and address plus a proximity alert
 * keyed by the reference's hash code.
 */
package com.meldatix;

import android.Manifest;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;
import com.meldatix.Fragments.PlotterFragment;

import com.meldatix.Pojo.BeanPlace;
import com.meldatix.Utils.Constants;
import com.meldatix.Utils.DataBaseHelper;
import com.meldatix.Utils.JSONParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapDisplay extends AppCompatActivity {
	TextView tv;
	TextView distance;
	TextView time;
	TextView bar;
	TextView ttl;
	/**
	 * Static, so every instance shares it; each onCreate resets it from the intent, true meaning
	 * kilometres and false miles.
	 */
	static boolean distancemode = false;
	DataBaseHelper dbHelper;

	SharedPreferences prefs2;
	/**
	 * Set in addProximityAlert to the place reference's hash code.
	 */
	int requestcode;
	/**
	 * Used both as the broadcast action and as the key of the extras bundle in the alert intent.
	 */
	private static final String PROX_ALERT_INTENT = "com.places.ProximityAlert";
	/**
	 * Radius of the proximity alert; the -1 expiration below means the alert does not expire.
	 */
	private static final long POINT_RADIUS = 500; // in Meters
	private static final long PROX_ALERT_EXPIRATION = -1; // It will never
															// expire
	private static final long MINIMUM_TIME_BETWEEN_UPDATE = 1000;
	private static final long MINIMUM_DISTANCECHANGE_FOR_UPDATE = 1;
	ImageButton btnPhone;

	public FragmentManager fManager;

	/**
	 * An empty string marks a value not yet known; FetchDetails overwrites each on the background
	 * thread, and the contact button tests them against "".
	 */
	String address = "", phno = "", contact_url = "";
	private LocationManager locationManager;
	/**
	 * Every callback of this listener is empty, so the updates requested with it change nothing in
	 * this activity.
	 */
	MyLocationListener locationListener = new MyLocationListener();
	TimeTask timeTask;
	double currentlat, currentlon;
	BeanPlace place;
	String url, detailsUrl;
	String keylat;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		supportRequestWindowFeature(Window.FEATURE_ACTION_BAR);
		setContentView(R.layout.mapdisplay);
		bar = (TextView) findViewById(R.id.bar);
		getSupportActionBar().setIcon(R.drawable.slogo);
		getSupportActionBar().setTitle(R.string.detail);
		dbHelper = new DataBaseHelper(this);
		btnPhone = (ImageButton) findViewById(R.id.btnphone);
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Without fine or coarse location permission, no updates are requested.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
					MINIMUM_TIME_BETWEEN_UPDATE, MINIMUM_DISTANCECHANGE_FOR_UPDATE,
					locationListener);
		}
		Intent intent = getIntent();
		place = intent.getParcelableExtra("place");
		detailsUrl = Constants.GOOGLE_API_URL + "place/details/json?reference="
				+ place.getReference()
				+ "&sensor=true&key="
				+ this.getResources().getString(R.string.googleapikey);
		// Missing coordinates default to 1, so the route origin would be (1.0, 1.0).
		currentlat = intent.getDoubleExtra("curlat", 1);
		currentlon = intent.getDoubleExtra("curlon", 1);

		// getExtras must be non-null here, or this line throws.
		distancemode = intent.getExtras().getBoolean("distancemode");
		tv = (TextView) findViewById(R.id.address);
		distance = (TextView) findViewById(R.id.txtdistance);
		time = (TextView) findViewById(R.id.txttime);
		ttl = (TextView) findViewById(R.id.ttl);
		dbHelper.openDataBase();
		// A stored row for this name and address means a reminder exists, so the menu is rebuilt
		// to show the forget item.
		Cursor cursor = dbHelper.getReminddetail(place.getPlaceName(),
				place.getPlaceAddress());
		if (cursor.moveToFirst()) {
			setReminderAdded(true);
			supportInvalidateOptionsMenu();
		}
		dbHelper.close();
		cursor.close();
		// The button stays hidden until TimeTask's result holds a phone number or a website.
		btnPhone.setVisibility(View.INVISIBLE);
		btnPhone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With both a phone number and a website a chooser dialog offers them; with only
				// one, that action starts at once; with neither, the click does nothing.
				if (!phno.equals("") && !contact_url.equals("")) {
					String[] option = new String[] { "Call", "Visit website" };
					AlertDialog.Builder builder = new AlertDialog.Builder(
							MapDisplay.this);
					builder.setTitle("Contact");
					builder.setItems(option, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									if (which == 0) {
										Intent callIntent = new Intent(
												Intent.ACTION_CALL);
										callIntent.setData(Uri.parse("tel:"
												+ phno));
										startActivity(callIntent);
									} else if (which == 1) {
										Intent browserIntent = new Intent(
												Intent.ACTION_VIEW,
												Uri.parse(contact_url));
										startActivity(browserIntent);
									}
								}
							});
					AlertDialog alert = builder.create();
					alert.show();
				} else if (!phno.equals("") && contact_url.equals("")) {
					Intent callIntent = new Intent(Intent.ACTION_CALL);
					callIntent.setData(Uri.parse("tel:" + phno));
					startActivity(callIntent);
				} else if (!contact_url.equals("")) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(contact_url));
					startActivity(browserIntent);
				}
			}
		});
		double latnew = this.place.getLatitude();
		double lonnew = this.place.getLongitude();
		// The origin is the position passed in the intent, not a live GPS fix.
		url = Constants.GOOGLE_API_URL + "directions/json?origin="
				+ currentlat + "," + currentlon + "&destination=" + latnew
				+ "," + lonnew + "&sensor=false";
		// Same format as in PlotterFragment, e.g. 2.5 gives "2.50 Km" or "2.50 Miles"; TimeTask
		// may later replace it with the route's distance.
		String disttosend = String.format("%.2f", place.getDist());
		if (distancemode == true) {
			disttosend = disttosend + " Km";
		} else if (distancemode == false) {
			disttosend = disttosend + " Miles";
		}
		timeTask = new TimeTask();
		// The task ignores its argument and reads the url and detailsUrl fields directly.
		timeTask.execute(new String[] { url });
		System.out.println("distance :" + disttosend);
		tv.setText(place.getPlaceAddress());
		distance.setText(disttosend);
		ttl.setText(place.getPlaceName());
		fManager = getSupportFragmentManager();
		// The fragment reads its place and unit flag from this activity's intent.
		loadMapFragment();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		/** Inflating the current activity's menu with res/menu/activity_place_details.xml */
		getMenuInflater().inflate(R.menu.activity_place_details, menu);
		
		return super.onCreateOptionsMenu(menu);

	}

	/**
	 * Chooses which reminder item onPrepareOptionsMenu shows.
	 */
	private boolean reminderAdded = false;

	public boolean isReminderAdded() {
		return this.reminderAdded;
	}

	public void setReminderAdded(boolean reminderAdded) {
		this.reminderAdded = reminderAdded;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Exactly one of the two reminder items is shown; findItem checks keep repeated
		// invalidations from adding a duplicate, and each item is added with its own id as group
		// id at order 102.
		if (isReminderAdded()) {
			menu.removeItem(R.id.menu_reminder);

			if (menu.findItem(R.id.menu_reminder_forget) == null) {
				menu.add(R.id.menu_reminder_forget,
						R.id.menu_reminder_forget, 102,
						R.string.reminder_forget);
			}
		} else {
			menu.removeItem(R.id.menu_reminder_forget);

			if (menu.findItem(R.id.menu_reminder) == null) {
				menu.add(R.id.menu_reminder, R.id.menu_reminder, 102,
						R.string.remindme);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.menu_search:
			String q = place.getPlaceName() + "," + place.getPlaceAddress();
			Intent iSearch = new Intent(Intent.ACTION_WEB_SEARCH);
			iSearch.putExtra(SearchManager.QUERY, q);
			startActivity(iSearch);

			break;

		case R.id.menu_navigation:
			// The google.navigation URI carries the place's coordinates as "lat,lng" for
			// turn-by-turn navigation.
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
					Uri.parse("google.navigation:q=" + place.getLatitude()
							+ "," + place.getLongitude()));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			break;
		// The database row and the alert are added only when Ok is pressed; dismissing the dialog
		// changes nothing.
		case R.id.menu_reminder:
			AlertDialog.Builder adb = new AlertDialog.Builder(MapDisplay.this);
			adb.setTitle("Add Location for Alert");
			adb.setMessage("You will be notified when you will reach "
					+ place.getPlaceName());
			adb.setIcon(R.drawable.icon);
			adb.setPositiveButton("Ok",
					new AlertDialog.OnClickListener() {

						public void onClick(DialogInterface dialog, int id) {
							double latnew = place.getLatitude();
							double lonnew = place.getLongitude();

							dbHelper.openDataBase();
							dbHelper.addRemindrecord(place.getPlaceName(),
									place.getPlaceAddress(), place.getReference());
							dbHelper.close();
							addProximityAlert(latnew, lonnew);
							setReminderAdded(true);
							supportInvalidateOptionsMenu();
						}
					});
			adb.show();
			break;
		case R.id.menu_reminder_forget:
			// The menu flips back first, then the row is deleted by name and address and the alert
			// removed.
			setReminderAdded(false);
			supportInvalidateOptionsMenu();
			dbHelper.openDataBase();
			dbHelper.delete(place.getPlaceName(), place.getPlaceAddress());
			dbHelper.close();
			// PendingIntent matching compares action and request code but not extras, so this bare
			// intent refers to the alert created with the same request code, the place's.
			Intent notificationIntent = new Intent(PROX_ALERT_INTENT);
			PendingIntent proximityIntent = PendingIntent.getBroadcast(this,
					place.getReference().hashCode(), notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			locationManager.removeProximityAlert(proximityIntent);
			break;

		}
		// Every case falls through to here, so the superclass's result is returned for handled
		// items too.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Registers a proximity alert for the place under its own request code, its reference's hash
	 * code, under which forgetting it and the Remind Me list remove it.
	 */
	private void addProximityAlert(double latnew, double lonnew) {

		requestcode = place.getReference().hashCode();
		Intent intent = new Intent(PROX_ALERT_INTENT);
		Bundle extra = new Bundle();
		extra.putString("name", place.getPlaceName());
		// The bundle holds the place name and the request code, so a broadcast can tell which
		// place triggered it.
		extra.putInt("id", requestcode);
		intent.putExtra(PROX_ALERT_INTENT, extra);

		// FLAG_CANCEL_CURRENT cancels an earlier PendingIntent with the same action and request
		// code and builds a new one carrying these extras.
		PendingIntent proximityIntent = PendingIntent.getBroadcast(this,
				requestcode, intent, PendingIntent.FLAG_CANCEL_CURRENT);

		// Without fine or coarse location permission, nothing is registered.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		// Fires when the device comes within 500 metres of the place.
		locationManager.addProximityAlert(latnew, lonnew, POINT_RADIUS,
				PROX_ALERT_EXPIRATION, proximityIntent); // ttl in ms

	}

	public class MyLocationListener implements LocationListener {

		@Override
		public void onLocationChanged(Location loc) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

	}

	/**
	 * Blocking network call; only called from TimeTask.doInBackground. Fields it does not find in
	 * the response, or all of them when the request fails, keep their previous values, initially "".
	 */
	public void FetchDetails() {
		// Runs on the caller's thread, so it blocks until the download ends.
		JSONParser jParser = new JSONParser();
		System.out.println("details :" + detailsUrl);
		JSONObject json = jParser.getJsonFromUrl(detailsUrl);
		try {
			System.out.println("details json:" + json);
			if (json == null) {
				return;
			}
			// A response without "status" throws JSONException, caught below, leaving all three
			// fields unchanged.
			String st = json.getString("status");
			if (st.equals("OK")) {
				// Only an "OK" status is read; each of the three values is taken only when present
				// and not JSON null.
				JSONObject result = json.getJSONObject("result");
				if (!result.isNull("formatted_address"))
					address = result.getString("formatted_address");
				if (!result.isNull("international_phone_number"))
					phno = result.getString("international_phone_number");
				if (!result.isNull("website"))
					contact_url = result.getString("website");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("rawtypes")
	public class TimeTask extends AsyncTask<String, Void, JSONObject> {
		ProgressDialog pdg;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Shown on the UI thread; onPostExecute dismisses it, and onDestroy dismisses it if
			// the activity goes first.
			pdg = ProgressDialog.show(MapDisplay.this, "", "Loading");

		}

		@Override
		protected JSONObject doInBackground(String... Url) {
			FetchDetails();
			JSONParser jParser = new JSONParser();
			// The Directions URL comes from the url field set in onCreate before execute.
			JSONObject json = jParser.getJsonFromUrl(url);

			return json;
		}

		@Override
		protected void onPostExecute(JSONObject json) {
			JSONArray routes;
			try {
				// A failed request (null) or an empty routes array (no route found) skips the route
				// block, not the address update.
				if (json != null && !json.isNull("routes") && json.getJSONArray("routes").length() > 0) {
					routes = json.getJSONArray("routes");

					// The label is hidden while its text is replaced and shown again once the
					// route values are set.
					distance.setVisibility(View.INVISIBLE);

					JSONArray legs = (JSONArray) routes.getJSONObject(0)
							.get("legs");
					if (legs.length() < 1) {
						time.setText("ERROR");
					}
					JSONObject leg;
					JSONObject duration;
					JSONObject value_distance;

					leg = legs.getJSONObject(0);
					duration = (JSONObject) leg.get("duration");
					value_distance = (JSONObject) leg
							.get("distance");
					if (value_distance.getString("text").contains("mi")
							&& distancemode == false) {
						// The value is in metres, shown in miles with two decimals, e.g. 3224 shows
						// "2.00 Miles". If neither unit check matches, the label keeps the text set
						// in onCreate.
						distance.setText(String.format("%.2f", value_distance.getInt("value") / 1609.344)
								+ " Miles");
					}
					// In kilometre mode the service's own text is shown as given, e.g. "5.3 km".
					if (value_distance.getString("text").contains("km")
							&& distancemode == true) {
						distance.setText(value_distance.getString("text"));
					}
					// The duration text is shown as the service formats it.
					String timetodisplay = (String) duration.get("text");
					time.setText(timetodisplay);
					bar.setVisibility(View.VISIBLE);
					distance.setVisibility(View.VISIBLE);
				}
				tv.setText(address);
				// The contact button shows when a phone number or a website was found.
				if (phno.equals("") && contact_url.equals(""))
					btnPhone.setVisibility(View.INVISIBLE);
				else
					btnPhone.setVisibility(View.VISIBLE);

			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Placed after the try block so a JSON error still closes the dialog.
			pdg.dismiss();

		}
	}

	/**
	 * Stops the GPS updates requested in onCreate, and drops the details and route still loading
	 * with their dialog.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the same listener instance passed to requestLocationUpdates in onCreate.
		locationManager.removeUpdates(locationListener);
		timeTask.cancel(true);
		timeTask.pdg.dismiss();
	}

	/**
	 * Setting up a Fragment inside an Activity
	 */
	private void loadMapFragment() {
		PlotterFragment plotterFragment = new PlotterFragment();
		FragmentTransaction ft = fManager.beginTransaction();
		// replace removes any fragment already in the frame layout before adding the new one.
		ft.replace(R.id.fragmentsFrameLayout, plotterFragment);
		ft.commit();

	}
}
