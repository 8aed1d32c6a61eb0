/*
 * Lists places found by a Google Places web search around the current location, for a category or
 * a typed or spoken query passed in the launching intent. onCreate builds the request URL and
 * starts a LoadTask. The task fetches JSON off the main thread, then turns each result into a
 * BeanPlace with a bearing and a distance, keeps the near ones, sorts them and refreshes
 * PlacesAdapter. The list alplaces is shared by the adapter, the task, the pull-to-refresh and
 * paging listeners, and setUpMap, which draws the same places on a MapView as markers. Tapping a
 * row or a marker's info window opens PlacesDetailsActivity.
 */
package com.meldatix.Activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.meldatix.Pojo.BeanPlace;
import com.meldatix.R;
import com.meldatix.Utils.Constants;
import com.meldatix.Utils.JSONParser;
import com.meldatix.Utils.LocationHelper;
import com.meldatix.Utils.RotateImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShowingPlacesActivity extends AppCompatActivity {

    JSONObject responseData = null;
    /**
     * results keeps the array from the last parsed page, and addressline the last addressLines
     * array read.
     */
    JSONArray results = null;
    JSONArray phonenumber = null;
    JSONArray addressline = null;
    protected String[] Option, MapOption;
    // TAGs
    private static final String TAG_ADDRESSLINES = "addressLines";
    // SharedPreferences
    SharedPreferences app_preferences;
    /**
     * True computes and shows distances in kilometres, false in miles. It is read from the KMS
     * preference, defaulting to kilometres, and is passed on to the details screen.
     */
    Boolean distancemode;
    PullToRefreshListView lvplaces;
    // Adapter for the list of places
    PlacesAdapter padpt;
    // ProgressDialog
    ProgressDialog pdg;
    // Bitmap
    Bitmap bm;
    /**
     * resId is the drawable shown beside every row, resolved from the category image name.
     * maptypeorder is the map type index kept in this class's own preferences file.
     */
    int resId, maptypeorder;
    Intent intent;
    // Strings
    String titleformat = "", address = "", searchUrl = "", Categoryname = "", catImg = "";
    /**
     * next_page_token holds the token from the last OK response, or is empty when the API sent
     * none, which stops further paging. categoryKeyword is either the query text or the place type
     * sent to the API.
     */
    String next_page_token = "", categoryKeyword = "";
    // distance logic
    final int EARTH_RADIUS = 6371; // Approx Earth radius in KM
    /**
     * Holds the last result of distance() and is overwritten on each call.
     */
    float d = 0;

    TextView tvfooter = null;
    View loadMoreView;
    boolean loadingMore = false;
    /**
     * Picks the sort of fetched places: 0 is name A to Z, 1 is name Z to A, 2 is nearest first and
     * 3 is farthest first. It starts at 2.
     */
    int currentpage = 0, order = 2;
    // intent variables
    String SearchType = "";

    // Marker
    MapView mv;
    /**
     * Maps each map marker to its place so an info window click can find what to open. It is
     * cleared along with the map each time the markers are redrawn.
     */
    HashMap<Marker, BeanPlace> hm = new HashMap<Marker, BeanPlace>();
    private GoogleMap mMap;

    /**
     * A single scratch Location, reused for every result so that bearingTo can be called on it.
     */
    Location ltemp = new Location(LocationManager.GPS_PROVIDER);
    ArrayList<BeanPlace> alplaces = new ArrayList<BeanPlace>();
    float direction = 0;

    long lastUpdated = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR);
        setContentView(R.layout.showing_places);

        app_preferences = PreferenceManager.getDefaultSharedPreferences(this);
        distancemode = app_preferences.getBoolean("KMS", true);

        // Array list
        alplaces.clear();

        Option = new String[]{getString(R.string.option1),
                getString(R.string.option2), getString(R.string.option3),
                getString(R.string.option4)};

        MapOption = new String[]{getString(R.string.Normal),
                getString(R.string.Hybrid), getString(R.string.Satellite)};

        // Getting reference of controls
        lvplaces = (PullToRefreshListView) findViewById(R.id.list);
        // Only a pull down from the top refreshes; reaching the bottom is handled by the last-item
        // listener instead.
        lvplaces.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

        // A pull empties the list and rebuilds the first-page URL from the current location, so
        // the results reflect where the user is now rather than where the screen was opened.
        lvplaces.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Do work to refresh the list here.

                alplaces.clear();
                padpt.notifyDataSetChanged();
                currentpage = 0;

                // Text and voice searches use text search within 50000 m of the current location.
                // Anything else uses nearby search ranked by distance, with the keyword sent as
                // the place type and the device language added.
                if (SearchType.equals("textSearch")
                        || SearchType.equals("VoiceSearch")) {
                    searchUrl = Constants.GOOGLE_API_URL + "place/textsearch/json?query="
                            + Uri.encode(categoryKeyword)
                            + "&location="
                            + LocationHelper.getCurrentLocation().getLatitude()
                            + ","
                            + LocationHelper.getCurrentLocation()
                            .getLongitude() + "&radius=50000" + "&sensor=false" +
                            "&key=" + getResources().getString(R.string.googleapikey);
                } else {
                    searchUrl = Constants.GOOGLE_API_URL + "place/nearbysearch/json?location="
                            + LocationHelper.getCurrentLocation().getLatitude()
                            + ","
                            + LocationHelper.getCurrentLocation()
                            .getLongitude()
                            + "&rankby=distance"
                            + "&types="
                            + categoryKeyword
                            + "&sensor=false"
                            + "&language="
                            + Locale.getDefault().getLanguage()
                            + "&key=" + getResources().getString(R.string.googleapikey);
                }

                // Formats the time of this refresh as an abbreviated date and time, shown under
                // the pull header.
                String label = DateUtils.formatDateTime(
                        getApplicationContext(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME
                                | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_ALL);
                // Update the LastUpdatedLabel
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                if (tvfooter != null) {
                    tvfooter.setText(getString(R.string.loading));
                }
                System.out.println("on refresh : " + searchUrl);
                // Call background thread
                new LoadTask().execute(searchUrl);

                // Call onRefreshComplete when the list has been refreshed.
                refreshView.onRefreshComplete();
            }
        });

        lvplaces.setEmptyView(tvfooter);
        // Fires when the last row becomes visible. A next page is requested only while the last OK
        // response carried a next_page_token.
        lvplaces.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                // Load the next page when the end of the list is reached
                currentpage += 8;
                if (!next_page_token.equals("")) {
                    // The page token alone identifies the follow-on query, so no location or
                    // keyword is repeated. The new results are appended to the existing list
                    // rather than replacing it.
                    searchUrl = Constants.GOOGLE_API_URL + "place/nearbysearch/json?pagetoken="
                            + next_page_token + "&sensor=false"
                            + "&language="
                            + Locale.getDefault().getLanguage()
                            + "&key=" + getResources().getString(R.string.googleapikey);

                    // Call background thread
                    new LoadTask().execute(searchUrl);
                }
            }
        });

        // Array Adapter
        alplaces = new ArrayList<BeanPlace>();
        // alplaces was just replaced with a new list, and this is the object the adapter keeps.
        // Every later add, clear and sort acts on it, so the field must not be reassigned again.
        // The layout id goes to the superclass, but getView inflates place_list_item itself.
        padpt = new PlacesAdapter(ShowingPlacesActivity.this, R.layout.showing_places,
                alplaces);
        lvplaces.setAdapter(padpt);

        intent = getIntent();
        // The launching intent must carry extras. SearchType must also be non-null, since equals
        // is called on it below.
        Categoryname = intent.getExtras().getString("categorytosend");
        catImg = intent.getExtras().getString("categoryimage");
        categoryKeyword = intent.getExtras().getString("categoryKeyword");
        SearchType = intent.getExtras().getString("SearchType");

        try {

            // getIdentifier returns 0 when no drawable has this name. A null name ends in the
            // NullPointerException branch, which falls back to the search icon.
            resId = getResources().getIdentifier(catImg, "drawable", getPackageName());

        } catch (NullPointerException npe) {
            resId = R.mipmap.ic_search;
        }
        // Makes the same URL choice as on refresh. getCurrentLocation must already return a
        // location, because its result is dereferenced here.
        if (SearchType.equals("textSearch")
                || SearchType.equals("VoiceSearch")) {
            searchUrl = Constants.GOOGLE_API_URL + "place/textsearch/json?query="
                    + Uri.encode(categoryKeyword)
                    + "&location="
                    + LocationHelper.getCurrentLocation().getLatitude()
                    + ","
                    + LocationHelper.getCurrentLocation().getLongitude()
                    + "&radius=50000" + "&sensor=false" +
                    "&key=" + getResources().getString(R.string.googleapikey);
        } else {
            searchUrl = Constants.GOOGLE_API_URL + "place/nearbysearch/json?location="
                    + LocationHelper.getCurrentLocation().getLatitude()
                    + ","
                    + LocationHelper.getCurrentLocation().getLongitude()
                    + "&rankby=distance"
                    + "&types="
                    + categoryKeyword
                    + "&sensor=false"
                    + "&language="
                    + Locale.getDefault().getLanguage()
                    + "&key=" + getResources().getString(R.string.googleapikey);
        }

        mv = (MapView) findViewById(R.id.map);

        mv.onCreate(savedInstanceState); // initialize the MapView

        // Initialising the maps library lets BitmapDescriptorFactory and CameraUpdateFactory be
        // used in setUpMap.
        MapsInitializer.initialize(getApplicationContext());

        lvplaces.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The pull-to-refresh list counts its header as position 0, so clicked position p
                // maps to alplaces index p - 1.
                viewDetails(alplaces.get(position - 1), catImg);
            }
        });

        // Without a network no request starts, and the list stays empty with no dialog.
        if (JSONParser.isNetworkAvailable(this)) {
            // Background Task
            new LoadTask().execute(searchUrl);
        }

    }

    /**
     * Puts the current places on the map. It saves the map type index, sorts the places nearest
     * first regardless of order, then redraws one marker per place and fits the camera around
     * them. It needs mv to be created already, and returns early, with no markers, if the map
     * cannot be obtained.
     */
    public void setUpMap() {
        // Save the current map type order

        SharedPreferences.Editor APP_EDITOR = getSharedPreferences(
                getClass().getSimpleName(), Context.MODE_PRIVATE).edit();
        APP_EDITOR.putInt("MapTypeorder", maptypeorder);
        APP_EDITOR.commit();

        // Sort places by distance

        Collections.sort(alplaces, new Comparator<BeanPlace>() {
            public int compare(BeanPlace place1, BeanPlace place2) {
                int retval = 0;
                double dist1 = place1.getDist();
                double dist2 = place2.getDist();
                retval = Double.compare(dist1, dist2);
                return retval;
            }
        });

        padpt.notifyDataSetChanged();

        // Loading map
        if (mMap == null) {
            mMap = mv.getMap();
            // getMap gives null while the map is not available (no Play services).
            if (mMap == null) {
                return;
            }
            // This setup runs only when the map is first obtained: it shows the location dot,
            // hides its recenter button and draws traffic.
            mMap.setMyLocationEnabled(true);
            mMap.getUiSettings().setMyLocationButtonEnabled(false);
            mMap.setTrafficEnabled(true);

        }

        maptypeorder = getSharedPreferences(getClass().getSimpleName(),
                Context.MODE_PRIVATE).getInt("MapTypeorder", 0);

        if (mMap != null) {
            // Old markers and their hm entries are dropped first, so repeated calls do not stack
            // duplicates.
            mMap.clear();
        }
        hm.clear();

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (int i = 0; i < alplaces.size(); i++) {

            String distancebycur = Double
                    .toString(alplaces.get(i).getDist());

            if (distancemode) {
                distancebycur += " Km";
            } else if (!distancemode) {
                distancebycur += " Miles";
            }

            double latitude = alplaces.get(i).getLatitude();
            double longitude = alplaces.get(i).getLongitude();

            // For example, 1.234 gives "1.23 Km" or "1.23 Miles". The value is already in the
            // chosen unit because distance() converted it, and the decimal separator follows the
            // default locale.
            String distanceText = String.format("%.2f",
                    alplaces.get(i).getDist());

            if (distancemode) {
                distanceText += " Km";
            } else if (!distancemode) {
                distanceText += " Miles";
            }

            Marker mkr = mMap.addMarker(new MarkerOptions()
                    .position(new LatLng(latitude, longitude))
                    .icon(BitmapDescriptorFactory
                            .fromResource(R.mipmap.ic_map_pin))
                    .title(alplaces.get(i).getPlaceName())
                    .snippet("Distance: " + distanceText));

            // Each marker key points back to the same BeanPlace object that is shown in the list.
            hm.put(mkr, alplaces.get(i));

            // include the place in the camera bounds
            builder.include(new LatLng(latitude, longitude));

        }
        // Bounds are built only when at least one point was included, since
        // LatLngBounds.Builder.build throws when it is empty. The camera fits them inside a 240 by
        // 270 pixel area with 5 pixels of padding.
        if (alplaces.size() > 0) {
            LatLngBounds bounds = builder.build();
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 240,
                    270, 5);
            mMap.animateCamera(cu);
        }

        // Clicking a marker's info window looks up its place in hm and opens the details for it.
        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            public void onInfoWindowClick(Marker marker) {

                viewDetails(hm.get(marker), catImg);
            }
        });

        // When the list preference is false, the second navigation item, index 1, is selected.
        if (!app_preferences.getBoolean("list", true)) {

            getSupportActionBar()
                    .setSelectedNavigationItem(1);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // MapView must receive the activity's lifecycle calls in order to draw and to release its
        // resources.
        mv.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mv.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Opens the details screen with the current coordinates, the place itself, the unit flag and
     * the category image name. putExtra accepts the place only because BeanPlace is Serializable
     * or Parcelable.
     */
    private void viewDetails(BeanPlace place, String catImg) {

        System.out.println("catImg : " + catImg);

        Intent in = new Intent(this, PlacesDetailsActivity.class);
        in.putExtra("curlat", LocationHelper.getCurrentLocation()
                .getLatitude());
        in.putExtra("curlon", LocationHelper.getCurrentLocation()
                .getLongitude());
        in.putExtra("place", place);
        in.putExtra("distancemode", distancemode);
        in.putExtra("catImage", catImg);
        startActivity(in);

    }

    /**
     * Row adapter over the shared places list. Each row shows the name, the address with its open
     * state, the distance in the chosen unit, and an arrow turned toward the place.
     */
    public class PlacesAdapter extends ArrayAdapter<BeanPlace> {

        List<BeanPlace> liPlaces = null;
        Context mContext;

        public PlacesAdapter(Context context, int textViewResourceId,
                             List<BeanPlace> objects) {
            super(context, textViewResourceId, objects);
            // The list is kept by reference and getCount reads it, so changes made through
            // alplaces appear after notifyDataSetChanged.
            this.liPlaces = objects;
            this.mContext = context;
        }

        @Override
        public int getCount() {
            return liPlaces.size();
        }

        /**
         * Caches a row's views in its tag, so recycled rows skip findViewById.
         */
        class ViewHolder {

            TextView tvPlaceName;
            TextView tvPlaceAddress;
            TextView tvPlaceDistance;
            ImageView imglogo;
            RotateImageView ivarrow;

        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {

            ViewHolder holder = null;
            View v = convertView;

            // A null convertView means there is no row to recycle, so one is inflated and a new
            // holder is bound to it. Otherwise the holder saved in the row's tag is reused.
            if (v == null) {
                holder = new ViewHolder();

                LayoutInflater vi = getLayoutInflater();

                v = vi.inflate(R.layout.place_list_item, null, false);

                holder.tvPlaceName = (TextView) v.findViewById(R.id.title);
                holder.tvPlaceAddress = (TextView) v.findViewById(R.id.address);
                holder.tvPlaceDistance = (TextView) v.findViewById(R.id.dist);
                holder.imglogo = (ImageView) v.findViewById(R.id.ivLogo);
                holder.ivarrow = (RotateImageView) v.findViewById(R.id.arrow);

                v.setTag(holder);

            } else {
                holder = (ViewHolder) v.getTag();
            }

            final BeanPlace ap = liPlaces.get(position);

            holder.tvPlaceName.setText(ap.getPlaceName());

            // Every row gets the same category icon.
            holder.imglogo.setImageResource(resId);

            holder.tvPlaceAddress.setText(ap.getPlaceAddress());

            // open_now is held as the text "true" or "false" and goes on a line under the
            // address; an empty value adds nothing.
            if (!ap.getOpened().equals("")) {

                if (ap.getOpened().equals("true")) {
                    holder.tvPlaceAddress.append("\nOpened");
                } else if (ap.getOpened().equals("false")) {
                    holder.tvPlaceAddress.append("\nClosed");
                }
            }

            // For example, 0.5 becomes "0.50 Km" in kilometre mode.
            String distance = String.format("%.2f", ap.getDist());

            System.out.println("distancemode : " + distance);

            if (distancemode) {
                distance += " Km";
            } else if (!distancemode) {
                distance += " Miles";
            }

            holder.tvPlaceDistance.setText(distance);

            // The arrow turns by the place's compass bearing from where the user was when the
            // result was parsed; it is not updated live.
            holder.ivarrow.setDegree(ap.getAngle());
            return v;

        }
    }

    /**
     * Fetches one page of results off the main thread and merges it into alplaces on the main
     * thread. Each request needs a new instance, because an AsyncTask can be executed only once.
     */
    public class LoadTask extends AsyncTask<String, Void, JSONObject> {

        /**
         * Fetches the URL given to execute, even when searchUrl has changed for a later request since.
         */
        @Override
        protected JSONObject doInBackground(String... params) {
            JSONParser parser = new JSONParser();

            System.out.println("url in loadtask :" + params[0]);
            return parser.getJsonFromUrl(params[0]);
        }

        // Haversine distance in km, converted to miles when distance mode is off
        private double distance(double lat1, double lng1, double lat2,
                                double lng2) {

            // Intermediate values are floats, so the result keeps only about seven significant
            // digits.
            float dLat = (float) Math.toRadians(lat2 - lat1);
            float dLng = (float) Math.toRadians(lng2 - lng1);
            double sindLat = Math.sin(dLat / 2.0f);
            double sindLng = Math.sin(dLng / 2.0f);
            float a = (float) (sindLat * sindLat
                    + Math.cos(Math.toRadians(lat1))
                    * Math.cos(Math.toRadians(lat2))
                    * sindLng * sindLng);
            float c = (float) (Math.atan2(Math.sqrt(a), Math.sqrt(1.0f - a)) * 2.0);

            // For example, two points 0.01 degrees of latitude apart give dLat of about 0.0001745
            // rad and c of about the same, so d is about 1.11 km.
            d = c * EARTH_RADIUS;

            if (distancemode) {
                System.out.println("distance : " + d);
                return d;
            } else if (!distancemode) {
                // 0.62 approximates miles per kilometre, so 10 km is returned as 6.2 and 1.11 km
                // as about 0.69.
                d = (float) (d * 0.62);
                System.out.println("distance : " + d);
                return d;

            }
            System.out.println("distance : " + d);
            return d;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Shows an indeterminate, non-cancelable dialog before the request; pdg keeps it so
            // that onPostExecute can dismiss it.
            pdg = ProgressDialog.show(
                    ShowingPlacesActivity.this,
                    getString(R.string.loading), getString(R.string.PleaseWait),
                    true, false);

            pdg.incrementProgressBy(1);

        }

        @Override
        protected void onPostExecute(JSONObject json) {
            super.onPostExecute(json);

            try {
                // Any status other than OK, including ZERO_RESULTS, leads to the no-places dialog
                // below. A null json or a missing required field throws, and the catch prints it.
                if (json.getString("status").equals("OK")) {

                    // A present token means the API holds another page. Clearing the token
                    // otherwise stops the last-item listener from requesting more.
                    if (!json.isNull("next_page_token")) {
                        next_page_token = json.getString("next_page_token");
                    } else {
                        next_page_token = "";
                    }

                    results = json.getJSONArray("results");

                    int i = 0;

                    while (i < results.length()) {

                        BeanPlace p = new BeanPlace();

                        JSONObject r = results.getJSONObject(i);

                        JSONObject location = r.getJSONObject("geometry")
                                .getJSONObject("location");

                        if (!location.isNull("lat")) {
                            p.setLatitude(location.optDouble("lat"));
                        }

                        if (!location.isNull("lng")) {
                            p.setLongitude(location.optDouble("lng"));
                        }

                        if (!r.isNull("id")) {
                            p.setId(r.getString("id"));
                        }

                        if (!r.isNull("name")) {
                            p.setPlaceName(r.getString("name"));
                        } else {
                            p.setPlaceName("");
                        }

                        if (!r.isNull("vicinity")) {
                            p.setPlaceAddress(r.optString("vicinity"));
                        }

                        // titleformat ends up holding the name of the last result on the page.
                        if (!r.isNull("name")) {
                            titleformat = r.getString("name");
                        }
                        if (!r.isNull("reference")) {
                            p.setReference(r.getString("reference"));
                        }

                        if (!r.isNull("opening_hours")) {
                            JSONObject openingHours = r
                                    .getJSONObject("opening_hours");
                            // getString turns the JSON boolean into the text "true" or "false",
                            // which the adapter compares against.
                            p.setOpened(openingHours.getString("open_now"));
                        }
                        if (!r.isNull("rating")) {
                            // getInt truncates a decimal rating, so 4.6 is stored as 4.
                            p.setRating(r.getInt("rating"));
                        }

                        ltemp.setLatitude(p.getLatitude());
                        ltemp.setLongitude(p.getLongitude());

                        // bearingTo gives degrees east of true north, in the range -180 to 180.
                        float bearing = LocationHelper.getCurrentLocation()
                                .bearingTo(ltemp);

                        // normalize the bearing(degree)
                        if (bearing < 0) {
                            // For example, -90, which is due west, becomes 270.
                            bearing = bearing + 360;
                            // bearing is now converted to compass
                        }
                        // The cast truncates, so 359.7 becomes 359.
                        p.setAngle((int) bearing);

                        // When addressLines is present, its first line replaces the vicinity as
                        // the address.
                        if (!r.isNull(TAG_ADDRESSLINES)) {

                            addressline = r.getJSONArray(TAG_ADDRESSLINES);
                            p.setPlaceAddress(addressline.getString(0));
                        }

                        // The distance runs from the place to the current location, in the unit
                        // chosen by distancemode.
                        p.setDist(distance(p.getLatitude(), p.getLongitude(),
                                LocationHelper.getCurrentLocation()
                                        .getLatitude(),
                                LocationHelper.getCurrentLocation()
                                        .getLongitude()));

                        // A place is kept only if it is closer than 50, meaning 50 km or 50 miles
                        // depending on the unit. It must also not already be in the list as judged
                        // by BeanPlace's equals. Pages are appended, so this check stops repeats
                        // across pages.
                        if (!alplaces.contains(p) && p.getDist() < 50) {

                            alplaces.add(p);
                        }

                        i++;
                    }

                    // The whole list, earlier pages included, is re-sorted by order after each
                    // page.
                    Collections.sort(alplaces, new Comparator<BeanPlace>() {
                        public int compare(BeanPlace place1, BeanPlace place2) {
                            int retval = 0;
                            double dist1 = place1.getDist();
                            double dist2 = place2.getDist();

                            switch (order) {

                                case 0:
                                    retval = place1.getPlaceName().compareToIgnoreCase(
                                            place2.getPlaceName());
                                    break;
                                case 1:
                                    retval = place2.getPlaceName().compareToIgnoreCase(
                                            place1.getPlaceName());
                                    break;
                                case 2:
                                    retval = Double.compare(dist1, dist2);
                                    break;

                                case 3:
                                    retval = Double.compare(dist2, dist1);
                                    break;

                                default:
                                    retval = Double.compare(dist1, dist2);
                                    break;
                            }

                            return retval;
                        }
                    });

                    padpt.notifyDataSetChanged();

                    // When nothing was kept from a successful response, a modal dialog appears
                    // whose Ok button finishes the activity. Because it is not cancelable, the
                    // back button cannot dismiss it.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if (alplaces.size() == 0) {

                                if (tvfooter != null) {
                                    tvfooter.setVisibility(View.VISIBLE);
                                    tvfooter.setText(getString(R.string.NoPlaces));
                                }

                                AlertDialog.Builder builder = new AlertDialog.Builder(
                                        ShowingPlacesActivity.this);
                                builder.setMessage(getString(R.string.NoPlaces))
                                        .setCancelable(false)
                                        .setPositiveButton("Ok",
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(
                                                            DialogInterface dialog,
                                                            int id) {
                                                        ShowingPlacesActivity.this
                                                                .finish();
                                                    }
                                                });
                                AlertDialog alert = builder.show();
                                alert.show();
                            }
                        }
                    });

                } else {

                    // A non-OK status gets the same no-places dialog, which also closes the
                    // screen.
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            ShowingPlacesActivity.this);
                    builder.setMessage(getString(R.string.NoPlaces))
                            .setCancelable(false)
                            .setPositiveButton("Ok",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog, int id) {
                                            ShowingPlacesActivity.this.finish();
                                        }
                                    });
                    AlertDialog alert = builder.show();
                    alert.show();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Reached after success or after any caught exception, so the dialog from onPreExecute
            // is closed in both cases.
            pdg.dismiss();

        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }
}
