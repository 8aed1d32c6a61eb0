/*
 * Shows places from a Google Places web search around the device position, as a pull-to-refresh
 * list and as map markers, with sorting, a map-type choice, an AR view and a button that saves the
 * query. onCreateView reads the fragment arguments, builds searchUrl from them and the GPS
 * position, and starts a LoadTask. The task's onPostExecute filters each result by the category
 * text, computes distance and bearing, appends the kept places to alplaces and re-sorts the list
 * by the current order. PlacesAdapter draws alplaces directly, so each change to that list is
 * followed by notifyDataSetChanged, and setUpMap redraws the markers from it whenever the map tab
 * is chosen. Reaching the end of the list loads the next page through next_page_token, and
 * onResume applies the sort picked in SortActivity and reloads the saved queries that onClick
 * checks against.
 */
package com.meldatix.Fragments;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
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
import com.meldatix.Activities.BaseActivity;
import com.meldatix.Activities.PlacesDetailsActivity;
import com.meldatix.Activities.SortActivity;
import com.meldatix.Interfaces.CustomSearchIconClickListener;
import com.meldatix.Interfaces.DialogListener;
import com.meldatix.Pojo.BeanPlace;
import com.meldatix.R;
import com.meldatix.Utils.AppSession;
import com.meldatix.Utils.Constants;
import com.meldatix.Utils.CustomDialogManager;
import com.meldatix.Utils.DataBaseHelper;
import com.meldatix.Utils.DataManager;
import com.meldatix.Utils.GPSTracker;
import com.meldatix.Utils.JSONParser;
import com.meldatix.Utils.LocationHelper;
import com.meldatix.Utils.RotateImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import jwetherell.augmented_reality.augmented_reality.activity.Demo;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fields are shared by the list, the map, the load tasks and the lifecycle callbacks. They are
 * set in onCreateView, so every other member assumes it has already run for the current view.
 */
public class ShowingPlacesFragment extends Fragment implements View.OnClickListener {
    private static final String TAG_ADDRESSLINES = "addressLines";
    protected String[] Option;
    protected String[] MapOption;
    PullToRefreshListView lvplaces;
    Intent intent;
    DataBaseHelper dbHelper;
    /**
     * next_page_token holds the token from the last OK response, or empty text when that response
     * had none. The empty value is what stops paging in onLastItemVisible.
     */
    String titleformat = "", searchUrl = "", Categoryname = "", catImg = "", next_page_token = "";
    JSONArray results = null, addressline = null;
    Dialog mDialog;
    GPSTracker gps;
    /**
     * The position is read once in onCreateView. Both the query location and every distance use
     * it, while the arrow bearing uses LocationHelper's current location instead.
     */
    double latitude;
    double longitude;
    /**
     * True shows kilometres and false shows miles. It is read from the KMS preference with true as
     * the default. It decides both the numbers distance() returns and the unit label, so values
     * and labels match within one load.
     */
    Boolean distancemode;
    String categoryKeyword = "";
    /**
     * Radius used by distance(). With it, one degree of latitude comes out at about 111.19 km.
     */
    final int EARTH_RADIUS = 6371; /* Approx Earth radius in KM */
    float lastDistance = 0;
    SharedPreferences app_preferences;
    TextView tvfooter = null;
    PlacesAdapter padpt;
    /**
     * order picks the sort applied after each page: 0 is name A–Z, 1 is name Z–A, 2 is nearest
     * first (the start value) and 3 is farthest first. setSortedItem maps DataManager sort items 1
     * to 4 onto these values.
     */
    int currentpage = 0, order = 2, loopIndex, resId;
    String SearchType = "", cat = "";
    /**
     * Stays 0 until the map-type panel is first opened. That first opening highlights Normal and
     * sets it to 1, so later openings keep whatever highlight was last chosen.
     */
    private int pos = 0;
    private Button btnSavedSearch;
    ArrayList<BeanPlace> savedSearchList = new ArrayList<>();
    MapView mv;
    /**
     * Links each drawn marker to its place, so the info window and its click listener can find the
     * place. It is rebuilt on every setUpMap.
     */
    HashMap<Marker, BeanPlace> hm = new HashMap<>();
    /**
     * Reused target for the bearing computation in onPostExecute, overwritten for each place.
     */
    Location ltemp = new Location(LocationManager.GPS_PROVIDER);
    TextView tvNormal, tvSatellite, tvHybrid;
    private CardView cvlist, cvMap;
    private LinearLayout linearLayout;
    private RelativeLayout rlDetails;
    /**
     * 0 is normal, 1 is satellite and 2 is hybrid, matching setBackgroundforMap. The map-type
     * buttons set it, and setUpMap stores it.
     */
    int maptypeorder;
    float direction = 0;
    private GoogleMap mMap;
    /**
     * The single list behind the adapter, the map markers and the AR view. After onCreateView
     * replaces it, it is only cleared, appended to or sorted in place.
     */
    ArrayList<BeanPlace> alplaces = new ArrayList<BeanPlace>();
    FrameLayout llMapType;

    /**
     * Order matters in this method: alplaces must exist before the adapter wraps it, the arguments
     * must be read before searchUrl is built, and the map view must get onCreate before any tab
     * can call setUpMap.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View v = inflater.inflate(R.layout.showing_places, container, false);
        tvNormal = (TextView) v.findViewById(R.id.tvNormal);
        lvplaces = (PullToRefreshListView) v.findViewById(R.id.list);
        alplaces = new ArrayList<BeanPlace>();
        // ArrayAdapter keeps this list object itself, so later clears and sorts of alplaces show
        // after notifyDataSetChanged.
        padpt = new PlacesAdapter(getActivity(), R.layout.showing_places, alplaces);
        lvplaces.setAdapter(padpt);
        cvlist = (CardView) v.findViewById(R.id.cv_list);
        cvMap = (CardView) v.findViewById(R.id.cv_map);
        tvSatellite = (TextView) v.findViewById(R.id.tvSatellite);
        tvHybrid = (TextView) v.findViewById(R.id.tvHybrid);
        // Created in code and set as the list's empty view below, so it is seen only while
        // alplaces is empty. LoadTask writes the no-places or error text into it.
        tvfooter = new TextView(getActivity());
        tvfooter.setGravity(Gravity.CENTER_HORIZONTAL);
        tvfooter.setPadding(10, 20, 10, 0);
        dbHelper = new DataBaseHelper(getActivity());
        ((BaseActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The request is skipped when the system says a rationale should be shown, so a user who
        // has denied once is not asked from here. The answer goes to the activity's permission
        // callback.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, getTargetRequestCode());
        }
        setHasOptionsMenu(true);
        btnSavedSearch = (Button) v.findViewById(R.id.btnSavedSearch);
        // The save button is offered only when DataManager's saved-search flag is 1. onPostExecute
        // shows it again whenever results are present.
        if (DataManager.getInstance().getSavedSearch() == 1) {
            btnSavedSearch.setVisibility(View.VISIBLE);
        } else {
            btnSavedSearch.setVisibility(View.GONE);
        }
        btnSavedSearch.setOnClickListener(this);
        DataManager.getInstance().setSelect(1);
        app_preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Read before any load starts, because distance() and the row labels both depend on it.
        distancemode = app_preferences.getBoolean("KMS", true);

        alplaces.clear();
        rlDetails = (RelativeLayout) v.findViewById(R.id.rlDetails);
        ((BaseActivity) getActivity()).hideEditIcon();
        Option = new String[]{getString(R.string.option1), getString(R.string.option2), getString(R.string.option3), getString(R.string.option4)};
        MapOption = new String[]{getString(R.string.Normal), getString(R.string.Hybrid), getString(R.string.Satellite)};
        gps = new GPSTracker(getActivity());
        latitude = gps.getLatitude();
        longitude = gps.getLongitude();
        linearLayout = (LinearLayout) v.findViewById(R.id.llMap);
        // Only a pull from the top refreshes the list; further pages come from the last-item
        // listener.
        lvplaces.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        lvplaces.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {

                // A pull restarts from the first page: the list is emptied and searchUrl is rebuilt
                // exactly as in onCreateView, using the position captured at creation.
                alplaces.clear();
                padpt.notifyDataSetChanged();
                currentpage = 0;
                if (SearchType.equals("textSearch") || SearchType.equals("VoiceSearch")) {
                    searchUrl = Constants.GOOGLE_API_URL + "place/textsearch/json?query=" + Uri.encode(categoryKeyword) + "&location=" + latitude + "," + longitude + "&radius=50000&sensor=false&key=" + getResources().getString(R.string.googleapikey);
                } else {
                    searchUrl = Constants.GOOGLE_API_URL + "place/nearbysearch/json?location=" + latitude + "," + longitude + "&rankby=distance&types=" + categoryKeyword + "&sensor=false&language=" + Locale.getDefault().getLanguage() + "&key=" + getResources().getString(R.string.googleapikey);
                }
                // The pull header shows this as the time of the last refresh.
                String label = DateUtils.formatDateTime(getActivity().getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // The API key is left out of the log
                System.out.println("on refresh : " + searchUrl.replaceAll("&key=.*", ""));
                if (JSONParser.isNetworkAvailable(getActivity()))
                    new LoadTask().execute(searchUrl);
                // Called straight away, so the pull spinner stops while LoadTask's own progress
                // dialog covers the load.
                refreshView.onRefreshComplete();
            }
        });

        lvplaces.setEmptyView(tvfooter);

        lvplaces.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                currentpage = (currentpage + 8);

                // An empty token means the last response had no further page, so reaching the end
                // of the list does nothing.
                if (!next_page_token.equals("")) {

                    // The page request carries only the token, the language and the key, with no
                    // location or keyword; the token stands for the earlier query.
                    searchUrl = Constants.GOOGLE_API_URL + "place/nearbysearch/json?pagetoken=" + next_page_token + "&sensor=false&language=" + Locale.getDefault().getLanguage() + "&key=" + getResources().getString(R.string.googleapikey);
                    if (JSONParser.isNetworkAvailable(getActivity()))
                        new LoadTask().execute(searchUrl);
                }
            }
        });


        intent = getActivity().getIntent();
        // The arguments must be read before searchUrl is built below, because SearchType and
        // categoryKeyword decide which endpoint and which query are used.
        Categoryname = getArguments().getString("categorytosend");
        catImg = getArguments().getString("categoryimage");
        categoryKeyword = getArguments().getString("categoryKeyword");
        SearchType = getArguments().getString("SearchType");
        // The "cat" argument must be present, because toLowerCase on a missing value throws here.
        // It is lower-cased because LoadTask compares it with lower-cased names and vicinities.
        cat = getArguments().getString("cat").toLowerCase();
        // getIdentifier gives 0 for an unknown name, and getView then shows default_cat. The catch
        // covers a lookup that throws and falls back to the search icon.
        try {
            resId = getResources().getIdentifier(catImg, "mipmap", getActivity().getPackageName());
        } catch (NullPointerException e) {
            resId = R.mipmap.ic_search;
        }
        // Text and voice searches send free text, URL-encoded, limited to 50,000 m around the
        // position. Every other search type asks for places of the given type, ranked by distance.
        if (SearchType.equals("textSearch") || SearchType.equals("VoiceSearch")) {
            searchUrl = Constants.GOOGLE_API_URL + "place/textsearch/json?query=" + Uri.encode(categoryKeyword) + "&location=" + latitude + "," + longitude + "&radius=50000&sensor=false&key=" + getResources().getString(R.string.googleapikey);
        } else {
            searchUrl = Constants.GOOGLE_API_URL + "place/nearbysearch/json?location=" + latitude + "," + longitude + "&rankby=distance&types=" + categoryKeyword + "&sensor=false&language=" + Locale.getDefault().getLanguage() + "&key=" + getResources().getString(R.string.googleapikey);
        }
        mv = (MapView) v.findViewById(R.id.map);
        // MapView needs its lifecycle calls passed on by hand: onCreate here, then onResume and
        // onPause below.
        mv.onCreate(savedInstanceState);
        MapsInitializer.initialize(getActivity().getApplicationContext());
        llMapType = (FrameLayout) v.findViewById(R.id.llMapType);
        // Without a network no request starts, and the list stays on its empty footer, which holds
        // no text yet.
        if (JSONParser.isNetworkAvailable(getActivity())) {
            new LoadTask().execute(searchUrl);
        }
        // Tab 0 is the list and tab 1 is the map; the listener below relies on these positions.
        TabLayout tabLayout = (TabLayout) v.findViewById(R.id.tab_);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.addTab(tabLayout.newTab().setText("   List   "));
        tabLayout.addTab(tabLayout.newTab().setText("   Map   "));
        tabLayout.setTabGravity(TabLayout.GRAVITY_CENTER);
        changeTabsFont(tabLayout);
        tabLayout.setSelectedTabIndicatorColor(Color.TRANSPARENT);
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                switch (tab.getPosition()) {
                    case 0:
                        lvplaces.setVisibility(View.VISIBLE);
                        cvlist.setVisibility(View.VISIBLE);
                        mv.setVisibility(View.GONE);
                        cvMap.setVisibility(View.GONE);
                        ((BaseActivity) getActivity()).showFilterIcon();
                        ((BaseActivity) getActivity()).hideMapIcon();
                        ((BaseActivity) getActivity()).showARIcon();
                        linearLayout.setVisibility(View.GONE);
                        // On the list tab, the save button returns only in saved-search mode and
                        // only when there are results to save.
                        if (DataManager.getInstance().getSavedSearch() == 1) {
                            if (alplaces.size() > 0) {
                                btnSavedSearch.setVisibility(View.VISIBLE);
                            } else {
                                btnSavedSearch.setVisibility(View.GONE);
                            }
                        } else {
                            btnSavedSearch.setVisibility(View.GONE);
                        }
                        break;
                    case 1:
                        lvplaces.setVisibility(View.GONE);
                        cvlist.setVisibility(View.GONE);
                        mv.setVisibility(View.VISIBLE);
                        cvMap.setVisibility(View.VISIBLE);
                        ((BaseActivity) getActivity()).hideFilterIcon();
                        ((BaseActivity) getActivity()).showMapIcon();
                        btnSavedSearch.setVisibility(View.GONE);
                        // The markers are redrawn from the current alplaces each time the map tab
                        // is picked, so pages loaded since the last visit appear.
                        setUpMap();
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        // The icon handlers are registered with the activity once per view creation.
        onFilterIconClick();
        onMapIconClick(v);
        onARIconClick();
        return v;
    }

    /**
     * Walks the TabLayout's inner views: its first child holds one view per tab, and each TextView
     * found in a tab gets the asset font, mixed case and padding. This depends on TabLayout's
     * internal layout, and tabs added after the call are not changed.
     */
    private void changeTabsFont(TabLayout tabLayout) {
        Typeface typeface = Typeface.createFromAsset(getContext().getAssets(),"fonts/AvenirLTStd-Medium.otf");
        ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
        int tabsCount = vg.getChildCount();
        for (int j = 0; j < tabsCount; j++) {
            ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
            int tabChildCount = vgTab.getChildCount();
            for (int i = 0; i < tabChildCount; i++) {
                View tabViewChild = vgTab.getChildAt(i);
                if (tabViewChild instanceof TextView) {
                    ((TextView) tabViewChild).setTypeface(typeface);
                    ((TextView) tabViewChild).setAllCaps(false);
                    ((TextView) tabViewChild).setPadding(20, 5, 20, 5);
                }
            }
        }
    }

    /**
     * Opens the AR screen with the whole current list. putExtra sends the ArrayList as
     * Serializable, so every BeanPlace in it must be serializable.
     */
    public void onARIconClick() {
        ((BaseActivity) getActivity()).onARIconClick(new CustomSearchIconClickListener() {
            @Override
            public void onShareIconClick() {
                Intent intent = new Intent(getActivity(), Demo.class);
                intent.putExtra("places", alplaces);
                getActivity().startActivity(intent);
            }
        });
    }

    /**
     * Highlights the button of the chosen map type and greys the other two: 0 is normal, 1 is
     * satellite and 2 is hybrid. Any other value changes nothing.
     */
    public void setBackgroundforMap(int pos) {
        if (pos == 0) {
            tvNormal.setBackgroundResource(R.drawable.dialog_selected_normal);
            tvNormal.setTextColor(getResources().getColor(R.color.colorWhite));
            tvSatellite.setTextColor(getResources().getColor(R.color.colorBlack));
            tvHybrid.setTextColor(getResources().getColor(R.color.colorBlack));
            tvSatellite.setBackgroundResource(R.drawable.dialog_unselected_satellite);
            tvHybrid.setBackgroundResource(R.drawable.dialog_unselected_hybrid);
        }
        if (pos == 1) {
            tvSatellite.setBackgroundResource(R.drawable.dailog_selected_satellite);
            tvNormal.setTextColor(getResources().getColor(R.color.colorBlack));
            tvSatellite.setTextColor(getResources().getColor(R.color.colorWhite));
            tvHybrid.setTextColor(getResources().getColor(R.color.colorBlack));
            tvNormal.setBackgroundResource(R.drawable.dialog_unselected_normal);
            tvHybrid.setBackgroundResource(R.drawable.dialog_unselected_hybrid);
        }
        if (pos == 2) {
            tvHybrid.setBackgroundResource(R.drawable.dialog_selecte_hybrid);
            tvNormal.setTextColor(getResources().getColor(R.color.colorBlack));
            tvSatellite.setTextColor(getResources().getColor(R.color.colorBlack));
            tvHybrid.setTextColor(getResources().getColor(R.color.colorWhite));
            tvNormal.setBackgroundResource(R.drawable.dialog_unselected_normal);
            tvSatellite.setBackgroundResource(R.drawable.dialog_unselected_satellite);
        }

    }

    /**
     * Shows the map-type panel over the map. The three buttons get fresh listeners on every
     * opening. Each one sets the map type, records it in maptypeorder, closes the panel and moves
     * the highlight, and tapping rlDetails closes the panel without a change.
     */
    public void onMapIconClick(View v) {
        ((BaseActivity) getActivity()).onMapIconClick(new CustomSearchIconClickListener() {
            @Override
            public void onShareIconClick() {
                // No map types to offer while the map is not available (setUpMap found none).
                if (mMap == null) {
                    return;
                }
                linearLayout.setVisibility(View.VISIBLE);
                rlDetails.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        linearLayout.setVisibility(View.GONE);
                    }
                });
                // Only the first opening forces the Normal highlight; pos then stays 1, so later
                // openings leave the highlight as setBackgroundforMap last set it.
                if (pos == 0) {
                    pos++;
                    tvNormal.setBackgroundResource(R.drawable.dialog_selected_normal);
                    tvNormal.setTextColor(getResources().getColor(R.color.colorWhite));
                    tvSatellite.setTextColor(getResources().getColor(R.color.colorBlack));
                    tvHybrid.setTextColor(getResources().getColor(R.color.colorBlack));
                    tvSatellite.setBackgroundResource(R.drawable.dialog_unselected_satellite);
                    tvHybrid.setBackgroundResource(R.drawable.dialog_unselected_hybrid);
                }
                tvNormal.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        maptypeorder = 0;
                        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        linearLayout.setVisibility(View.GONE);
                        setBackgroundforMap(0);
                    }
                });
                tvSatellite.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        maptypeorder = 1;
                        mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                        linearLayout.setVisibility(View.GONE);
                        setBackgroundforMap(1);
                    }
                });
                tvHybrid.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        maptypeorder = 2;
                        mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                        linearLayout.setVisibility(View.GONE);
                        setBackgroundforMap(2);
                    }
                });

            }
        });
    }

    /**
     * Sets BaseActivity.isSort and opens SortActivity. The choice made there is applied by
     * setSortedItem when this fragment resumes.
     */
    public void onFilterIconClick() {
        ((BaseActivity) getActivity()).onFilterIconClick(new CustomSearchIconClickListener() {
            @Override
            public void onShareIconClick() {
                BaseActivity.isSort = true;
                Intent i = new Intent(getActivity(), SortActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                i.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                startActivity(i);

            }
        });
    }


    /**
     * Stores maptypeorder, sorts the list nearest first, gets the map on first use, then draws one
     * marker per place and zooms to fit them all. The sort also reorders the list view, whatever
     * order the user had picked.
     */
    public void setUpMap() {
        // commit writes synchronously, so the value read back further down, after the map setup,
        // is the one stored here.
        SharedPreferences.Editor editor = getActivity().getSharedPreferences(getClass().getSimpleName(), Context.MODE_PRIVATE).edit();
        editor.putInt("MapTypeorder", maptypeorder);
        editor.commit();
        Collections.sort(alplaces, new Comparator<BeanPlace>() {
            public int compare(BeanPlace lhs, BeanPlace rhs) {
                return Double.compare(lhs.getDist(), rhs.getDist());
            }
        });
        padpt.notifyDataSetChanged();
        // The map is fetched once and kept. If location permission is missing on that first call,
        // the method returns before any marker is drawn; because mMap is then already set, later
        // calls skip this block and draw markers. While the map is not available (no Play
        // services), getMap gives null and the method returns before using it.
        if (mMap == null) {
            mMap = mv.getMap();
            if (mMap == null) {
                return;
            }
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            mMap.setMyLocationEnabled(true);
            mMap.getUiSettings().setMyLocationButtonEnabled(true);
            mMap.setTrafficEnabled(true);
        }
        maptypeorder = getActivity().getSharedPreferences(getClass().getSimpleName(), Context.MODE_PRIVATE).getInt("MapTypeorder", 0);
        if (mMap != null) {
            mMap.clear();
        }
        // The old marker keys are dropped together with the cleared markers, so hm only holds
        // markers that are on the map now.
        hm.clear();

        // Gathers every marker position so the camera can frame all places at once.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (loopIndex = 0; loopIndex < alplaces.size(); loopIndex++) {
            double lat = alplaces.get(loopIndex).getLatitude();
            double lng = alplaces.get(loopIndex).getLongitude();
            Marker marker = mMap.addMarker(new MarkerOptions().position(new LatLng(lat, lng))
                    .icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_map_pin)));
            hm.put(marker, alplaces.get(loopIndex));
            builder.include(new LatLng(lat, lng));
        }
        mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                // A view returned from getInfoWindow replaces the whole default window, so
                // getInfoContents is not consulted.
                View convertView = getActivity().getLayoutInflater().inflate(R.layout.map_info_window_layout, null);
                TextView name = (TextView) convertView.findViewById(R.id.tvName);
                TextView dist = (TextView) convertView.findViewById(R.id.tvDistance);
                // The distance shows two decimals in the unit set by distancemode; for example,
                // 1.234 in km mode becomes "1.23 KM".
                dist.setText(String.format("%.2f", hm.get(marker).getDist()) + (distancemode ? " KM" : " Miles"));
                name.setText("" + hm.get(marker).getPlaceName());
                return convertView;
            }

            @Override
            public View getInfoContents(Marker marker) {
                return null;
            }
        });
        // LatLngBounds.Builder.build throws when nothing was included, so the camera moves only
        // when there is at least one place.
        if (alplaces.size() > 0) {
            LatLngBounds bounds = builder.build();
            int padding = 5;
            // Fits the bounds into a 240 by 270 pixel area with 5 pixels of padding. Giving the
            // size lets the update work before the map view has been laid out.
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 240, 270, padding);
            mMap.animateCamera(cu);
        }
        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                // A tap on the info window opens the same details screen as a tap on the list row.
                viewDetails(hm.get(marker), catImg);
            }
        });
    }

    /**
     * Handles the save-search button. Guests only get a message. For other users, the current
     * query from DataManager is compared with the saved queries that onResume loaded, and a new
     * query is written to the database. In both cases the fragment closes after the message.
     */
    @Override
    public void onClick(View v) {
        if (AppSession.getInstance(getContext()).isGuest()) {
            CustomDialogManager.showOk_Dialog(getContext(), getString(R.string.guest_user_msg));
            return;
        }
        int flag = 0;
        // The match ignores case; for example, a saved "Coffee Shop" matches a current "coffee
        // shop", so the query is not added a second time.
        for (int i = 0; i < savedSearchList.size(); i++) {
            if (savedSearchList.get(i).getPlaceName().equalsIgnoreCase(DataManager.getInstance().getSaveSearch())) {
                flag = 1;
                break;
            }
        }
        if (flag == 0) {
            dbHelper.openDataBase();
            dbHelper.addSavedSearchrecord(DataManager.getInstance().getSaveSearch());
            dbHelper.close();
            CustomDialogManager.showOk_Dialog(getActivity(), getString(R.string.You_have_added_this_query_into_saved_search));
            btnSavedSearch.setVisibility(View.GONE);
            getFragmentManager().popBackStack();
        } else {
            CustomDialogManager.showOk_Dialog(getActivity(), getString(R.string.You_have_already_added_this_query_into_saved_search));
            btnSavedSearch.setVisibility(View.GONE);
            getFragmentManager().popBackStack();
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                getFragmentManager().popBackStack();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Pauses the map and drops any progress dialog so it does not outlive the visible screen. A
     * LoadTask that finishes later then finds mDialog null.
     */
    @Override
    public void onPause() {
        super.onPause();
        mv.onPause();
        if (mDialog != null) {
            mDialog.dismiss();
        }
        mDialog = null;
    }

    /**
     * Re-applies the sort chosen in SortActivity, resets the action bar for this screen, reloads
     * the saved queries from the database and resumes the map.
     */
    @Override
    public void onResume() {
        super.onResume();
        setSortedItem();
        ((BaseActivity) getActivity()).setActionbarTitle("Nearby '" + Categoryname + "s'");
        ((BaseActivity) getActivity()).showFilterIcon();
        ((BaseActivity) getActivity()).hideARIcon();
        ((BaseActivity) getActivity()).hideEditIcon();
        ((BaseActivity) getActivity()).hideDoneIcon();
        ((BaseActivity) getActivity()).hideEditIcon();
        ((BaseActivity) getActivity()).changeNavIcon();
        ((BaseActivity) getActivity()).setbShowSearchMenuItem(false);
        ((BaseActivity) getActivity()).invalidateOptionsMenu();
        // The save button stays hidden until a load finishes with results.
        DataManager.getInstance().setHide(1);
        btnSavedSearch.setVisibility(View.GONE);
        savedSearchList.clear();
        if (savedSearchList.size() == 0) {
            dbHelper.openDataBase();
            Cursor savedSearchRecords = dbHelper.fetchSavedSearchRecords();
            // Reads from the cursor's current position until it is past the last row, so
            // fetchSavedSearchRecords must return a cursor that is already on its first row.
            while (savedSearchRecords.isAfterLast() == false) {
                BeanPlace bp = new BeanPlace();
                bp.setPlaceName(savedSearchRecords.getString(savedSearchRecords.getColumnIndex("search_query")));
                savedSearchList.add(bp);
                savedSearchRecords.moveToNext();
            }
            savedSearchRecords.close();
            dbHelper.close();
        }
        mv.onResume();
    }

    /**
     * Sorts alplaces in place by the item chosen in SortActivity and stores the same choice in
     * order so that later pages keep it. Item 1 is name A–Z, 2 is name Z–A (both ignoring case), 3
     * is nearest first and 4 is farthest first. Any other value leaves both the list and order
     * unchanged.
     */
    public void setSortedItem() {
        if (DataManager.getInstance().getSortItem() == 1) {
            order = 0;
            Collections.sort(alplaces, new Comparator<BeanPlace>() {
                @Override
                public int compare(BeanPlace lhs, BeanPlace rhs) {
                    return lhs.getPlaceName().compareToIgnoreCase(rhs.getPlaceName());
                }
            });
            padpt.notifyDataSetChanged();
        }
        if (DataManager.getInstance().getSortItem() == 2) {
            order = 1;
            Collections.sort(alplaces, new Comparator<BeanPlace>() {
                @Override
                public int compare(BeanPlace lhs, BeanPlace rhs) {
                    return rhs.getPlaceName().compareToIgnoreCase(lhs.getPlaceName());
                }
            });
            padpt.notifyDataSetChanged();
        }
        if (DataManager.getInstance().getSortItem() == 3) {
            order = 2;
            Collections.sort(alplaces, new Comparator<BeanPlace>() {
                public int compare(BeanPlace lhs, BeanPlace rhs) {
                    return Double.compare(lhs.getDist(), rhs.getDist());
                }
            });
            padpt.notifyDataSetChanged();
        }
        if (DataManager.getInstance().getSortItem() == 4) {
            order = 3;
            Collections.sort(alplaces, new Comparator<BeanPlace>() {
                public int compare(BeanPlace lhs, BeanPlace rhs) {
                    return Double.compare(rhs.getDist(), lhs.getDist());
                }
            });
            padpt.notifyDataSetChanged();
        }
    }

    /**
     * Draws each place with the category icon, its address and open state, its distance in the
     * current unit and an arrow turned to its bearing. Tapping a row opens that place's details.
     */
    public class PlacesAdapter extends ArrayAdapter<BeanPlace> {

        Context mContext;
        List<BeanPlace> liPlaces = null;


        public PlacesAdapter(Context context, int textViewResourceId,
                             List<BeanPlace> objects) {
            super(context, textViewResourceId, objects);
            liPlaces = objects;
            mContext = context;
        }

        @Override
        public int getCount() {

            // Counts the shared list directly, so the row count follows alplaces.
            return liPlaces.size();
        }

        @Override
        public View getView(int position, View convertView,
                            ViewGroup parent) {
            ViewHolder holder;
            // New rows are inflated once, and their subviews are kept in a ViewHolder tag that
            // recycled rows reuse. Every field below is set again because a recycled row still
            // shows its previous place.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = getActivity().getLayoutInflater().inflate(
                        R.layout.place_list_item, null, false);

                holder.tvPlaceName = (TextView) convertView.findViewById(R.id.title);
                holder.tvPlaceAddress = (TextView) convertView.findViewById(R.id.address);
                holder.tvPlaceDistance = (TextView) convertView.findViewById(R.id.dist);
                holder.imglogo = (ImageView) convertView.findViewById(R.id.ivLogo);
                holder.ivarrow = (RotateImageView) convertView.findViewById(R.id.arrow);
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final BeanPlace p = liPlaces.get(position);

            holder.tvPlaceName.setText(p.getPlaceName());
            if (resId == 0) {
                holder.imglogo.setImageDrawable(getResources().getDrawable(R.drawable.default_cat));
            } else
                holder.imglogo.setImageResource(resId);
            // The open status goes on a line under the address.
            holder.tvPlaceAddress.setText(p.getPlaceAddress());
            // open_now is kept as text: "true" adds Opened, "false" adds Closed, and an empty
            // value adds nothing.
            if (!p.getOpened().equals("")) {
                if (p.getOpened().equals("true")) {
                    holder.tvPlaceAddress.append("\nOpened");
                } else if (p.getOpened().equals("false")) {
                    holder.tvPlaceAddress.append("\nClosed");
                }
            }
            // The number uses two decimals in the default locale; for example, 3.456 becomes "3.46
            // Km", or "3.46 Miles" in miles mode.
            String distanceText = String.format("%.2f", p.getDist());
            System.out.println("distancemode : " + distanceText);
            if ((distancemode)) {
                distanceText = distanceText + " " + "Km";
            } else if ((distancemode == false)) {
                distanceText = distanceText + " " + "Miles";
            }
            holder.tvPlaceDistance.setText(distanceText);
            // The angle comes from onPostExecute and lies between 0 and 359 degrees.
            holder.ivarrow.setDegree(p.getAngle());
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewDetails(p, catImg);
                }
            });

            return convertView;

        }

        class ViewHolder {
            TextView tvPlaceName;
            TextView tvPlaceAddress;
            TextView tvPlaceDistance;
            RotateImageView ivarrow;
            ImageView imglogo;
        }
    }


    /**
     * Downloads one Places JSON page off the main thread and merges it into alplaces on the main
     * thread. Separate instances are started for the first load, each refresh and each further
     * page. onPreExecute shows a progress dialog that onPostExecute dismisses.
     */
    public class LoadTask extends AsyncTask<String, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(String... params) {
            JSONParser jsonParser = new JSONParser();
            // The API key is left out of the log
            System.out.println("url in loadtask :" + params[0].replaceAll("&key=.*", ""));
            // The request reads what was passed to execute(), even when searchUrl has changed since.
            return jsonParser.getJsonFromUrl(params[0]);
        }

        @Override
        protected void onPostExecute(final JSONObject json) {
            super.onPostExecute(json);
            try {

                // Any JSONException or NullPointerException in this block, including a null json
                // from a failed download, jumps to the catch below and abandons the rest of the
                // page. Places already added stay in the list; an empty list shows the footer's
                // ask to try again.
                if (json.getString("status").equals("OK")) {

                    // A missing token sets empty text, which ends paging after this page.
                    if (!json.isNull("next_page_token"))
                        next_page_token = json.getString("next_page_token");
                    else
                        next_page_token = "";
                    results = json.getJSONArray("results");
                    for (int i = 0; i < results.length(); i++) {
                        BeanPlace place = new BeanPlace();
                        JSONObject jsonObject = results.getJSONObject(i);
                        JSONObject geometryObject = jsonObject.getJSONObject("geometry");
                        JSONObject locationObject = geometryObject.getJSONObject("location");
                        boolean ischekcattitle = false, isChecktype = false, ischeckexecutecondition = false;
                        // When the category equals the search keyword, every result is kept.
                        // Otherwise a result must mention the category in its name or vicinity,
                        // either as the whole phrase or word by word.
                        if (cat.equalsIgnoreCase(categoryKeyword)) {
                            isChecktype = true;
                        } else {
                            // name and vicinity are read with getString, so a result missing
                            // either one throws, and the catch below ends this page.
                            String name = jsonObject.getString("name").toLowerCase();
                            String vicinity = jsonObject.getString("vicinity").toLowerCase();
                            if (name.contains(cat)) {
                                ischekcattitle = true;
                            }
                            if (vicinity.contains(cat)) {
                                ischekcattitle = true;
                            }
                            String nameAndVicinity = name + " , " + vicinity;
                            if (nameAndVicinity.contains(cat)) {
                                ischekcattitle = true;
                            } else {
                                // Keep the place only if every word of the category occurs in it
                                String[] searchCat = cat.split("\\s+");
                                // For example, cat "coffee shop" with name "joe's coffee" and
                                // vicinity "5 shop st" gives "joe's coffee , 5 shop st", which
                                // lacks the phrase but holds both words, so the place is kept.
                                boolean wordMissing = false;
                                for (String s : searchCat) {
                                    Boolean contains = nameAndVicinity.contains(s);
                                    if (contains == false) {
                                        wordMissing = true;
                                        break;
                                    }
                                }
                                if (wordMissing)
                                    ischeckexecutecondition = false;
                                else
                                    ischeckexecutecondition = true;
                            }
                        }
                        // Only places that passed one of the three checks are built and considered
                        // for the list.
                        if (isChecktype == true || ischekcattitle == true || ischeckexecutecondition == true) {
                            // A missing lat or lng leaves that setter uncalled. A missing name
                            // becomes empty text, so name sorting always has a value to compare.
                            if (!locationObject.isNull("lat"))
                                place.setLatitude(locationObject.optDouble("lat"));
                            if (!locationObject.isNull("lng"))
                                place.setLongitude(locationObject.optDouble("lng"));
                            if (!jsonObject.isNull("id"))
                                place.setId(jsonObject.getString("id"));
                            if (!jsonObject.isNull("name"))
                                place.setPlaceName(jsonObject.getString("name"));
                            else
                                place.setPlaceName("");
                            if (!jsonObject.isNull("vicinity"))
                                place.setPlaceAddress(jsonObject.optString("vicinity"));
                            if (!jsonObject.isNull("name"))
                                titleformat = jsonObject.getString("name");
                            if (!jsonObject.isNull("reference"))
                                place.setReference(jsonObject.getString("reference"));
                            if (!jsonObject.isNull("opening_hours")) {
                                JSONObject openingHours = jsonObject.getJSONObject("opening_hours");
                                // The value is stored as the text "true" or "false", which getView
                                // turns into Opened or Closed.
                                place.setOpened(openingHours.getString("open_now"));
                            }
                            ltemp.setLatitude(place.getLatitude());
                            ltemp.setLongitude(place.getLongitude());
                            // bearingTo gives degrees east of true north, from -180 to 180.
                            // Negative values are moved into 0 to 360, so -90 (due west) becomes
                            // 270, and the int cast drops the fraction.
                            float angle = LocationHelper.getCurrentLocation().bearingTo(ltemp);
                            if (angle < 0)
                                angle = angle + 360;
                            place.setAngle((int) angle);

                            // When the result has address lines, the first one replaces the
                            // vicinity as the shown address.
                            if (!jsonObject.isNull(TAG_ADDRESSLINES)) {

                                addressline = jsonObject
                                        .getJSONArray(TAG_ADDRESSLINES);

                                place.setPlaceAddress(addressline.getString(0));
                            }
                            // The distance is measured from the position fixed in onCreateView,
                            // not from the live location used for the bearing.
                            place.setDist(distance(place.getLatitude(),
                                    place.getLongitude(), latitude,
                                    longitude));
                            // contains relies on BeanPlace's equals. The 50 limit is in the
                            // current unit, so in miles mode it admits places up to about 80.6 km
                            // away (50 / 0.62).
                            if (!alplaces.contains(place)) {
                                if (place.getDist() < 50.0)
                                    alplaces.add(place);
                            }
                        }
                    }
                    // Each page is merged and the whole list is re-sorted by order, so the places
                    // from a new page take their place in the user's chosen sort.
                    Collections.sort(alplaces, new Comparator<BeanPlace>() {
                        public int compare(BeanPlace lhs, BeanPlace rhs) {
                            double distance1 = lhs.getDist();
                            double distance2 = rhs.getDist();
                            switch (order) {
                                case 0:
                                    return lhs.getPlaceName().compareToIgnoreCase(rhs.getPlaceName());
                                case 1:
                                    return rhs.getPlaceName().compareToIgnoreCase(lhs.getPlaceName());
                                case 2:
                                    return Double.compare(distance1, distance2);
                                case 3:
                                    return Double.compare(distance2, distance1);
                                default:
                                    return Double.compare(distance1, distance2);
                            }
                        }
                    });
                    padpt.notifyDataSetChanged();
                    // onPostExecute already runs on the UI thread, so runOnUiThread runs this
                    // block at once.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Nothing passed the filters, so the footer and a dialog say so, and
                            // the dialog's button closes the fragment.
                            if (alplaces.size() == 0) {
                                tvfooter.setVisibility(View.VISIBLE);
                                tvfooter.setText(getString(R.string.NoPlaces));
                                btnSavedSearch.setVisibility(View.GONE);
                                CustomDialogManager.showOkDialog_(getActivity(), getString(R.string.NoPlaces), new DialogListener() {
                                    @Override
                                    public void onButtonClicked(int button) {
                                        getFragmentManager().popBackStack();
                                    }
                                });

                            }
                        }
                    });

                } else {
                    // Any other status, such as no results or an error from the service, shows the
                    // same message. In saved-search mode the button leaves the fragment open.
                    btnSavedSearch.setVisibility(View.GONE);
                    CustomDialogManager.showOkDialog_(getActivity(), getString(R.string.NoPlaces), new DialogListener() {
                        @Override
                        public void onButtonClicked(int button) {
                            if (DataManager.getInstance().getSavedSearch() != 1) {
                                getFragmentManager().popBackStack();
                            }
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
                tvfooter.setText(R.string.str_something_went_wrong_try_again);
                if (mDialog != null) {
                    mDialog.dismiss();
                }
            }
            // Runs after both success and failure: the save button appears whenever the list holds
            // places, and the progress dialog is dismissed.
            if (alplaces.size() > 0) {
                btnSavedSearch.setVisibility(View.VISIBLE);
            }
            if (mDialog != null) {
                mDialog.dismiss();
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mDialog = CustomDialogManager.showProgressDialog(getActivity());
        }

        /* Haversine distance between two locations, in km, or in miles when distancemode is off */
        private double distance(double lat1, double lng1, double lat2,
                                double lng2) {

            // Haversine with float intermediates: a is the squared half-chord and c is the central
            // angle in radians. For example, points one degree of latitude apart give dlat
            // 0.01745, a 7.62e-5 and c 0.01745, which is 111.19 km, or 68.94 miles after the 0.62
            // factor.
            float dlat = (float) Math.toRadians(lat2 - lat1);
            float dlng = (float) Math.toRadians(lng2 - lng1);

            float a = (float) (Math.sin(dlat / 2.0f) * Math.sin(dlat / 2.0f) + Math.cos(Math.toRadians(lat1))
                    * Math.cos(Math.toRadians(lat2)) * Math.sin(dlng / 2.0f) * Math.sin(dlng / 2.0f));

            float c = (float) (2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)));
            // lastDistance keeps the most recent result in a field shared by the whole fragment.
            lastDistance = c * EARTH_RADIUS;
            if (distancemode == true) {
                System.out.println("distance : " + lastDistance);
                return lastDistance;
            } else if (distancemode == false) {
                // Converts with 0.62 miles per kilometre, a rounded factor.
                lastDistance = (float) (lastDistance * 0.62);
                System.out.println("distance : " + lastDistance);
                return lastDistance;
            } else {
                System.out.println("distance : " + lastDistance);
                return lastDistance;
            }

        }

    }

    /**
     * View details method which will start PlacesDetailsActivity
     */
    private void viewDetails(BeanPlace place, String catimg) {


        // Passes the place, a fresh GPS reading as the start point, the unit flag, the category
        // image name, the resolved icon id and the distance already formatted with its unit, for
        // example "2.50 Km".
        Intent intent = new Intent(getActivity(), PlacesDetailsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        intent.putExtra("curlat", new GPSTracker(getContext()).getLatitude());
        intent.putExtra("curlon", new GPSTracker(getContext()).getLongitude());
        intent.putExtra("place", place);
        intent.putExtra("distancemode", distancemode);
        intent.putExtra("catImage", catimg);
        intent.putExtra("img", resId);
        intent.putExtra("dist", String.format("%.2f", place.getDist()) + (distancemode ? " Km" : " Miles"));

        getActivity().startActivity(intent);
        // Closes a progress dialog that is still showing so it is not left behind the new screen.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * Resets the action bar for the screen left underneath: the category list when DataManager's
     * title flag is 1, and saved searches otherwise. It then records the hide-icon flag in
     * AppSession.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (DataManager.getInstance().getTitleToCategory() == 1) {
            ((BaseActivity) getActivity()).setActionbarTitle("Categories");
            ((BaseActivity) getActivity()).showEditIcon();
            ((BaseActivity) getActivity()).hideFilterIcon();
            ((BaseActivity) getActivity()).hideMapIcon();
            ((BaseActivity) getActivity()).hideARIcon();
            ((BaseActivity) getActivity()).setbShowSearchMenuItem(true);
            ((BaseActivity) getActivity()).invalidateOptionsMenu();
        } else {
            ((BaseActivity) getActivity()).setActionbarTitle("Saved Search");
            ((BaseActivity) getActivity()).hideEditIcon();
            ((BaseActivity) getActivity()).hideFilterIcon();
            ((BaseActivity) getActivity()).hideMapIcon();
            ((BaseActivity) getActivity()).hideARIcon();
            ((BaseActivity) getActivity()).setbShowSearchMenuItem(false);
            ((BaseActivity) getActivity()).invalidateOptionsMenu();
        }
        AppSession.getInstance(getActivity()).setHideIcon(1);

    }
}
