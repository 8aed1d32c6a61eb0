/*
 * Shows one place passed in the launching intent: its name, address and distance, a map fragment,
 * and details loaded in the background. onCreate starts two tasks. One checks the local database
 * for a stored reminder for this place and updates the menu. The other fetches the place details
 * and then a directions route, and fills the text views and the contact button. The menu switches
 * between adding a reminder, which writes a database row and registers a proximity alert, and
 * forgetting it, which deletes the row and removes the alert under the same request code.
 */
package com.meldatix.Activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.meldatix.Fragments.PlotterFragment;
import com.meldatix.Pojo.BeanPlace;
import com.meldatix.R;
import com.meldatix.Utils.Constants;
import com.meldatix.Utils.CustomDialogManager;
import com.meldatix.Utils.DataBaseHelper;
import com.meldatix.Utils.JSONParser;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapDisplayActivity extends HomeActivity {
	/**
	 * Minimum distance in meters between GPS updates, passed to requestLocationUpdates.
	 */
	private final static long MINIMUM_DISTANCECHANGE_FOR_UPDATE = 1;
	/**
	 * Minimum time in milliseconds between GPS updates.
	 */
	private final static long MINIMUM_TIME_BETWEEN_UPDATE = 1000;
	private final static long POINT_RADIUS = 500; //  500 Meters
	private final static long PROX_ALERT_EXPIRATION = -1;    //  Never expires.
	/**
	 * Static, so every instance sees the value from the latest intent; true shows kilometers,
	 * false shows miles.
	 */
	static boolean distancemode = false;
	/**
	 * url is the directions request and detailsUrl the place details request, both built in
	 * onCreate from place and the current position.
	 */
	String url, detailsUrl;
	/**
	 * Request code of the last proximity alert, set in addProximityAlert from the place reference.
	 */
	int requestcode;
	private LocationManager locationManager;
	private MyLocationListener mLocationListener = new MyLocationListener();

	String keylat;
	BeanPlace place;
	public FragmentManager fManager;

	double currentlat, currentlon;
	TextView ttl, distance, time;
	SharedPreferences prefs2;
	/**
	 * Filled by FetchDetails on TimeTask's background thread and read in its onPostExecute; an
	 * empty string means the value was not found.
	 */
	String address = "";
	String phno = "";
	String contact_url = ""; // Number and url
	ImageButton btnPhone;
	/**
	 * Action of the proximity broadcast; RemovePlaceFromRemindMeAsyncTask builds an intent with
	 * the same action and request code so that the same PendingIntent is matched.
	 */
	private static final String PROX_ALERT_INTENT = "com.places.ProximityAlert";
	/**
	 * Progress dialog shared by the three database tasks; each task replaces the reference, and
	 * hideDialog dismisses only the current one.
	 */
	private Dialog mDialog;
	private AsyncTask mGetRemindMeDetailsAsyncTask;
	/**
	 * Decides which reminder item onPrepareOptionsMenu shows.
	 */
	private boolean reminderAdded = false;
	DataBaseHelper dbHelper;
	private AsyncTask mAddPlaceFromRemindMeAsyncTask;
	private AsyncTask mRemovePlaceFromRemindMeAsyncTask;
	private TimeTask mTimeTask;
	TextView bar, tv;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		supportRequestWindowFeature(Window.FEATURE_ACTION_BAR);
		setContentView(R.layout.mapdisplay);
		overridePendingTransition(0, 0);

		bar = (TextView) findViewById(R.id.bar);

		dbHelper = new DataBaseHelper(MapDisplayActivity.this);

		btnPhone = (ImageButton) findViewById(R.id.btnphone);
		/** Locaion Sevices **/
		locationManager = (LocationManager) this
				.getSystemService(Context.LOCATION_SERVICE);

		// Without either location permission, no GPS updates are requested; the rest of the
		// screen is set up all the same.
		if (ActivityCompat.checkSelfPermission(MapDisplayActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(MapDisplayActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			locationManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, MINIMUM_TIME_BETWEEN_UPDATE,
					MINIMUM_DISTANCECHANGE_FOR_UPDATE, mLocationListener);
		}

		Intent intent = getIntent();
		// place must be present: the details URL, the directions URL, the views and the tasks all
		// read it.
		place = intent.getParcelableExtra("place");
		
		// Details request keyed by the place's reference, in the device's language.
		detailsUrl = Constants.GOOGLE_API_URL + "place/details/json?reference="
				+ place.getReference()
				+ "&sensor=true&language="
				+ Locale.getDefault().getLanguage()
				+ "&key="
				+ getResources().getString(R.string.googleapikey);

		// Current position from the intent, each 1.0 when missing; it is used only as the
		// directions origin.
		currentlat = intent.getDoubleExtra("curlat", 1.0);
		currentlon = intent.getDoubleExtra("curlon", 1.0);

		// A missing extra reads as false, which means miles.
		distancemode = intent.getExtras().getBoolean("distancemode");

		tv = (TextView) findViewById(R.id.address);
		distance = (TextView) findViewById(R.id.txtdistance);
		time = (TextView) findViewById(R.id.txttime);
		ttl = (TextView) findViewById(R.id.ttl);

		// This must run after place is set, because the task reads it.
		mGetRemindMeDetailsAsyncTask = new GetRemindMeDetailsAsyncTask()
				.execute();

		// The button stays hidden until TimeTask finds a phone number or a website.
		btnPhone.setVisibility(View.INVISIBLE);
		btnPhone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// With both a phone number and a website, a chooser offers calling (item 0) or
				// opening the site (item 1).
				if (!phno.equals("") && !contact_url.equals("")) {
					String items[] = {
							getString(R.string.Call),
							getString(R.string.VisitWebsite) };

					AlertDialog.Builder ab = new AlertDialog.Builder(
							MapDisplayActivity.this);
					ab.setTitle(getString(R.string.Contact));

					ab.setItems(items, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							if (which == 0) {
								Intent callIntent = new Intent(Intent.ACTION_CALL);
								callIntent.setData(Uri.parse("tel:"+phno));
								// Without the CALL_PHONE permission the choice does nothing.
								if (ActivityCompat.checkSelfPermission(MapDisplayActivity.this,
										Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
									return;
								}
								startActivity(callIntent);
								
								
							}

							else if (which == 1) {
								Intent intent = new Intent(Intent.ACTION_VIEW,
										Uri.parse(contact_url));
								startActivity(intent);

							}

						}
					});
					AlertDialog al = ab.create();
					al.show();

				} else if ((!phno.equals("")) && (contact_url.equals(""))) {
						// With only a phone number, the call starts at once, again only when
						// CALL_PHONE is granted.
						Intent callIntent = new Intent(Intent.ACTION_CALL);
						callIntent.setData(Uri.parse("tel:"+phno));
							if (ActivityCompat.checkSelfPermission(MapDisplayActivity.this,
									Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
								return;
							}
							startActivity(callIntent);
				}

				else {
					// With only a website it is opened; with neither, the tap does nothing.
					if (!contact_url.equals("")) {
						Intent intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse(contact_url));
						startActivity(intent);
					}

				}

			}
		});

		double pl_latitude = place.getLatitude();
		double pl_longitude = place.getLongitude();

		// Directions request from the current position to the place; TimeTask parses the reply.
		url = Constants.GOOGLE_API_URL + "directions/json?origin="
				+ currentlat + "," + currentlon + "&destination="
				+ pl_latitude + "," + pl_longitude + "&sensor=false";
		// Initial distance from the place bean with two decimals, so 3.456 gives "3.46", plus the
		// unit chosen by distancemode; TimeTask may replace it with the route distance.
		String distanceText = String.format("%.2f", place.getDist());

		if (distancemode == true) {
			distanceText += " Km";
		}

		else if (distancemode == false) {
			distanceText += " Miles";
		}

		// FetchDetails and the directions request run one after the other on this task's
		// background thread.
		mTimeTask = (TimeTask) new TimeTask().execute(url);

		System.out.println("distance :" + distanceText);
		tv.setText(place.getPlaceAddress());
		
		distance.setText(distanceText);
		ttl.setText(place.getPlaceName());

		fManager = getSupportFragmentManager();
		// The map is drawn by PlotterFragment in the frame layout.
		loadMapFragment();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		/*
		 * Inflate the menu; this adds items to the action bar if it is present.
		 */

		getMenuInflater().inflate(R.menu.activity_place_details, menu);
		return super.onCreateOptionsMenu(menu);

	}

	public boolean isReminderAdded() {
		return reminderAdded;
	}

	public void setReminderAdded(boolean reminderAdded) {
		this.reminderAdded = reminderAdded;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// show either the "remind me" or the "forget reminder" item

		if (isReminderAdded()) {
			menu.removeItem(R.id.menu_reminder);
			// Items are added back only when absent, so repeated invalidations never duplicate
			// them; the group id equals the item id and the order is 102.
			if (menu.findItem(R.id.menu_reminder_forget) == null)
				menu.add(R.id.menu_reminder_forget, R.id.menu_reminder_forget,
						102, R.string.reminder_forget);
		} else {
			menu.removeItem(R.id.menu_reminder_forget);
			if (menu.findItem(R.id.menu_reminder) == null)
				menu.add(R.id.menu_reminder, R.id.menu_reminder, 102,
						R.string.remindme);
		}
		return super.onPrepareOptionsMenu(menu);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case R.id.menu_reminder:
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(
					MapDisplayActivity.this);
			alertDialog.setTitle(getString(R.string.AlertTitle));
			alertDialog.setMessage(getString(R.string.AlertMessage) + " "
					+ place.getPlaceName());

			// Setting Icon to Dialog

			alertDialog.setIcon(R.mipmap.app_icon);

			// On pressing Ok button
			alertDialog.setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The task writes the record first, then registers the alert and
							// switches the menu on the main thread.
							mAddPlaceFromRemindMeAsyncTask = new AddPlaceFromRemindMeAsyncTask()
									.execute(place);
					

						}
					});

			alertDialog.show();
			break;

		case R.id.menu_reminder_forget:

			// The menu switches at once, before the background delete and the alert removal
			// finish.
			setReminderAdded(false);

			supportInvalidateOptionsMenu();

			mRemovePlaceFromRemindMeAsyncTask = new RemovePlaceFromRemindMeAsyncTask()
					.execute();

			break;

		case R.id.menu_navigation:

			// Starts turn-by-turn navigation to the place's coordinates through the
			// google.navigation URI.
			Intent navIntent = new Intent(
					android.content.Intent.ACTION_VIEW,
					Uri.parse("google.navigation:q=" + place.getLatitude() + ","
							+ place.getLongitude()));
			navIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(navIntent);

			break;

		case R.id.menu_search:

			// Web search for the name and the address joined by a comma.
			String nameAddress = place.getPlaceName() + ","
					+ place.getPlaceAddress();
			Intent searchIntent = new Intent(Intent.ACTION_WEB_SEARCH);
			searchIntent.putExtra(SearchManager.QUERY, nameAddress);

			startActivity(searchIntent);

			break;

		default:

			break;
		}

		// Every item, handled or not, is also passed on to the superclass.
		return super.onOptionsItemSelected(item);

	}

	// Registers a proximity alert around the given point
	private void addProximityAlert(double latitude, double longitude) {

		// Each place's alert has its own request code, its reference's hash code, under which
		// forgetting it and the Remind Me list remove it.
		requestcode = place.getReference().hashCode();
		Intent notificationIntent = new Intent(PROX_ALERT_INTENT);
		Bundle bundle = new Bundle();
		bundle.putString("name", place.getPlaceName());
		bundle.putInt("id", requestcode);

		notificationIntent.putExtra(PROX_ALERT_INTENT, bundle);
		// FLAG_CANCEL_CURRENT replaces an earlier PendingIntent with the same request code, so
		// adding the same place twice leaves one alert.
		PendingIntent proximityIntent = PendingIntent.getBroadcast(this,
				requestcode, notificationIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		/*
		 * context where the intent should be prepared, the intent to be
		 * broadcast, the PendingIntent flags are used to cancel the old pending
		 * intent and generate a new one on each request
		 */
		if (ActivityCompat.checkSelfPermission(MapDisplayActivity.this,
				Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(MapDisplayActivity.this,
				Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		// The alert covers a 500 m circle around the point and has no expiry.
		locationManager.addProximityAlert(latitude, longitude, POINT_RADIUS,
				PROX_ALERT_EXPIRATION, proximityIntent);
		
		
	}

	// Fetches address, phone number and website from the place details JSON.
	public void FetchDetails() {
		// Request for JSON data

		JSONParser jParser = new JSONParser();
		System.out.println("details :" + detailsUrl);
		JSONObject jsonObj = jParser.getJsonFromUrl(detailsUrl);
		try {

			System.out.println("details json:" + jsonObj);
			// A failed request (null) leaves the fields empty.
			if (jsonObj == null) {
				return;
			}
			String status = jsonObj.getString("status");
			// A status other than OK leaves the fields unchanged; each field is set only when its
			// key is present and not null.
			if (status.equals("OK")) {
				JSONObject result = jsonObj.getJSONObject("result");

				if (!result.isNull("formatted_address")) {
					address = result.getString("formatted_address");
				}

				if (!result.isNull("international_phone_number")) {
					phno = result.getString("international_phone_number");

				}

				if (!result.isNull("website")) {
					contact_url = result.getString("website");
				}

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Puts a new PlotterFragment in the frame without adding it to the back stack.
	 */
	private void loadMapFragment() {

		PlotterFragment fragment = new PlotterFragment();
		FragmentTransaction transaction = fManager.beginTransaction();
		transaction.replace(R.id.fragmentsFrameLayout, fragment);

		transaction.commit();
	}
	
	/**
	 * Dismisses the shared dialog only if it exists and is on screen.
	 */
	private void hideDialog() {
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
	}

	// For getting the time
	public class TimeTask extends AsyncTask<String, Void, JSONObject>  {
		/**
		 * Shown in onPreExecute, dismissed at the end of onPostExecute, and also in onDestroy.
		 */
		ProgressDialog pdg;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			pdg = ProgressDialog.show(MapDisplayActivity.this, "", getString(R.string.loading));

		}

		@Override
		protected JSONObject doInBackground(String... params) {
			// Request for JSON data

			FetchDetails();
			// By this point FetchDetails has filled the address, phone and website; the directions
			// JSON is handed to the main thread.
			JSONParser jParser = new JSONParser();
			JSONObject jsonObj = jParser.getJsonFromUrl(url);

			return jsonObj;
		}

		protected void onPostExecute(JSONObject jsonObj) {
			try {
				// A failed request (null) or an empty routes array (no route found) skips the route
				// block, so the address and the contact button are still set.
				if (jsonObj != null && !jsonObj.isNull("routes") && jsonObj.getJSONArray("routes").length() > 0) {
					// Only the first route and its first leg are read.
					JSONArray routes = jsonObj.getJSONArray("routes");
					// The distance view is hidden while the route values are read, and shown again
					// at the end of this block.
					distance.setVisibility(View.INVISIBLE);

					JSONArray legs = (JSONArray) routes.getJSONObject(0).get(
							"legs");
					if (legs.length() < 1) {
						time.setText("ERROR");

					}
					JSONObject leg = legs.getJSONObject(0);
					JSONObject duration_val = (JSONObject) leg.get("duration");
					JSONObject distance_val = (JSONObject) leg.get("distance");

					// A leg in miles in miles mode is recomputed from its meter value; a leg in km
					// in km mode shows the API text as it is; any other pairing keeps the distance
					// from onCreate.
					if (distance_val.getString("text").contains("mi")
							&& distancemode == false) {
						// The value is in meters, shown in miles with two decimals. For example,
						// 5000 gives 3.11 Miles.
						String dist_Mile = String.format("%.2f", distance_val.getInt("value") / 1609.344);
						distance.setText(dist_Mile + " Miles");
					}
					if (distance_val.getString("text").contains("km")
							&& distancemode == true) {
						distance.setText(distance_val.getString("text"));
					}
					String duration_text = (String) duration_val.get("text");

					// The duration text is shown as the API gives it, with no unit conversion.
					time.setText(duration_text);
					bar.setVisibility(View.VISIBLE);
					distance.setVisibility(View.VISIBLE);

				}

				// setting text to Address
				tv.setText(address);

				// The address view has just been overwritten with the details address, which is
				// empty if the request failed; the contact button is shown when either a phone
				// number or a website exists.
				if (phno.equals("") && contact_url.equals("")) {
					btnPhone.setVisibility(View.INVISIBLE);

				} else {
					btnPhone.setVisibility(View.VISIBLE);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
			pdg.dismiss();
		}
	}

	/**
	 * Receives the GPS updates requested in onCreate; every callback is empty, so the positions
	 * are never used.
	 */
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
	 * Stores the place's name, address and reference, then on the main thread registers the
	 * proximity alert at its coordinates and switches the menu to the forget item.
	 */
	private class AddPlaceFromRemindMeAsyncTask extends
			AsyncTask<BeanPlace, Void, BeanPlace> {

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
			mDialog = CustomDialogManager.showProgressDialog(MapDisplayActivity.this);
		}

		@Override
		protected BeanPlace doInBackground(BeanPlace... place) {

			dbHelper.openDataBase();
			dbHelper.addRemindrecord(place[0].getPlaceName(),
					place[0].getPlaceAddress(), place[0].getReference());
			dbHelper.close();

			return place[0];
		}

		@Override
		protected void onPostExecute(BeanPlace place) {
			super.onPostExecute(place);

			hideDialog();
			addProximityAlert(place.getLatitude(), place.getLongitude());

						setReminderAdded(true);

			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Checks whether this place already has a reminder row; when one is found, the flag is set and
	 * the menu is invalidated from the background thread.
	 */
	private class GetRemindMeDetailsAsyncTask extends
			AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mDialog = CustomDialogManager
					.showProgressDialog(MapDisplayActivity.this);

		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			hideDialog();
		}

		@Override
		protected Void doInBackground(Void... params) {
			dbHelper.openDataBase();

			// The record is matched by the place name and address, under which it is stored.
			Cursor cursor = dbHelper.getReminddetail(place.getPlaceName(), place.getPlaceAddress());
			if (cursor.moveToFirst()) {
				setReminderAdded(true);
				supportInvalidateOptionsMenu();
			}
			dbHelper.close();
		    // The cursor is closed after the database.
		    cursor.close();

			return null;
		}
	}

	/**
	 * Deletes the row by name and address, then cancels the alert by rebuilding its PendingIntent
	 * with the same action and the reference's hash code.
	 */
	private class RemovePlaceFromRemindMeAsyncTask extends
			AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {

			dbHelper.openDataBase();
			dbHelper.delete(place.getPlaceName(), place.getPlaceAddress());
			dbHelper.close();

			return null;

		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
			mDialog = CustomDialogManager.showProgressDialog(MapDisplayActivity.this);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			hideDialog();

			Intent notificationIntent = new Intent(PROX_ALERT_INTENT);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(
					MapDisplayActivity.this, place.getReference().hashCode(), notificationIntent,
					PendingIntent.FLAG_CANCEL_CURRENT);

			locationManager.removeProximityAlert(pendingIntent);
		}

	}

	/**
	 * Stops the GPS updates and cancels the tasks; the dialog of one still running is dismissed.
	 */
	@Override
	 protected void onDestroy() {
		super.onDestroy();
		// Stops the GPS updates registered in onCreate.
		locationManager.removeUpdates(mLocationListener);
		if (mTimeTask != null) {
			mTimeTask.cancel(true);
			mTimeTask.pdg.dismiss();
		}

		if (mGetRemindMeDetailsAsyncTask != null) {
			// cancel to avoid handling results
			mGetRemindMeDetailsAsyncTask.cancel(true);
		}
		if (mAddPlaceFromRemindMeAsyncTask != null) {
			// cancel to avoid handling results
			mAddPlaceFromRemindMeAsyncTask.cancel(true);
		}
		if (mRemovePlaceFromRemindMeAsyncTask != null) {
			// cancel to avoid handling results
			mRemovePlaceFromRemindMeAsyncTask.cancel(true);
		}
		hideDialog();

	}
}
