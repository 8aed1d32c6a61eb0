/*
 * Shows the details screen for one place. It reads a BeanPlace, the user's coordinates and a
 * distance mode from the activity intent, fills the views from the parcel at once, and then
 * overwrites them with fields from a Places details request and a Directions request that TimeTask
 * runs one after the other. Bookmark and reminder actions run background tasks that write through
 * DataBaseHelper, and on their main paths they rerun LoadFragmentAsyncTask through
 * onFragmentShown. That task reloads the stored bookmarks and sets the DataManager dialog
 * selection that bookmarkclick reads. The reminderAdded flag picks which of the remind and forget
 * menu items is visible. Adding a reminder registers a proximity alert keyed by the place
 * reference's hash code, and removing it rebuilds a PendingIntent with that same code.
 */
package com.meldatix.Fragments;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.meldatix.Activities.BaseActivity;
import com.meldatix.Interfaces.CustomSearchIconClickListener;
import com.meldatix.Interfaces.DialogListener;
import com.meldatix.Interfaces.IShowedFragment;
import com.meldatix.Pojo.BeanPlace;
import com.meldatix.Pojo.Category;
import com.meldatix.R;
import com.meldatix.Utils.AppSession;
import com.meldatix.Utils.Constants;
import com.meldatix.Utils.CustomDialogManager;
import com.meldatix.Utils.DataBaseHelper;
import com.meldatix.Utils.DataManager;
import com.meldatix.Utils.JSONParser;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IShowedFragment; its onFragmentShown here restarts the bookmark and reminder reload
 * task.
 */
public class PlacesDetailsFragment extends Fragment implements IShowedFragment {

    /**
     * Both URLs are built once in onCreateView. FetchDetails fetches detailsUrl, and directionsUrl
     * is the single argument passed to TimeTask.
     */
    String directionsUrl, detailsUrl;
    /**
     * Text shown in tvType after the details arrive; stays "" if the details response has no
     * usable "types" array.
     */
    String type = "";
    ImageView ivPhoto, ivShare, ivEdit, ivModeBicycle, ivModeWalking, ivModeCar;
    /**
     * latnew and lonnew are the destination, taken from the place. currentlat and currentlon are
     * the origin, taken from the "curlat" and "curlon" extras, which default to 0.0 when absent.
     */
    double latnew, lonnew, currentlat, currentlon;
    int requestcode;  // request code for the proximity alert.
    /**
     * Intent extra "img", 0 when absent; it is passed to addBookmark and remove so the stored
     * bookmark row carries it.
     */
    int img;
    String catImg;
    String KEY_REQUESTCODE;
    /**
     * Filled from the parcel in onCreateView; TimeTask.onPostExecute later overwrites most of them
     * with the fetched details.
     */
    TextView tvAddress, distance, time, ttl, tvLink, tvAbout, tvAboutLable, tvType,
            tvreviewrate, tvphone, tvOpenCloseTime_mon, tvOpenCloseTime_tue, tvOpenCloseTime_wed,
            tvOpenCloseTime_thur, tvOpenCloseTime_fri, tvOpenCloseTime_sat, tvOpenCloseTime_sun;
    RatingBar rbReviews;
    /**
     * These defaults are what the screen shows when the details response lacks a field. The
     * Tuesday to Sunday texts start as "", and TimeTask hides a day's row while its text is still
     * "".
     */
    String address = "", review_rate = "NA", contact_url = "NA", phone = "NA", about = "", weekday_text1 = "NA";
    String weekday_text2 = "", weekday_text3 = "", weekday_text4 = "", weekday_text5 = "", weekday_text6 = "", weekday_text7 = "";
    /**
     * disttosend is the parcel distance with two decimals plus a unit, e.g. getDist() 3.456 in
     * kilometre mode gives "3.46 Km". It is also stored with a bookmark.
     */
    String dist, disttosend;
    /**
     * true selects kilometres, false miles. Being static, the value is shared by every instance of
     * this fragment until the next onCreateView reads the intent again.
     */
    static boolean distancemode;
    /**
     * The activity's support fragment manager; it must be set before loadMapFragment runs.
     */
    public FragmentManager fManager;
    private LocationManager locationManager;
    /**
     * Every callback is empty, so GPS fixes change nothing here; the listener is only what
     * requestLocationUpdates and removeUpdates refer to.
     */
    private MyLocationListener mLocationListener = new MyLocationListener();
    /**
     * Each task opens the database before its query and closes it afterwards.
     */
    DataBaseHelper dbHelper;
    /**
     * Loaded by LoadFragmentAsyncTask only while empty; onStop clears it so a later load reads it
     * again.
     */
    ArrayList<Category> reminders = new ArrayList<>();
    /**
     * Holds only the name and TEMP flag of each stored bookmark; bookmarkclick and
     * AddBookMarkAsyncTask compare this place's name against it.
     */
    ArrayList<BeanPlace> bookmark = new ArrayList<>();
    /**
     * indicator and temp are set by bookmarkclick. When the bookmark list is empty, temp is forced
     * to 1 but indicator keeps whatever value it had before.
     */
    int indicator =0;
    int temp = 0;
    /**
     * Parcel from the intent extra "place"; onResume reads it again each time.
     */
    BeanPlace place;

    /**
     * Each running task is kept in one of these fields so onDestroy can cancel it.
     */
    private AsyncTask mAddBookMarkAsyncTask;
    private AsyncTask mAddPlaceToRemindmeAsyncTask;
    private AsyncTask mLoadFragmentAsyncTask;
    private AsyncTask mGetRemindDetailsAsyncTAsk;
    private AsyncTask mRemovePlaceFromRemindMeAsyncTask;
    private AsyncTask mRemoveBookMarkAsyncTask;
    private AsyncTask mTimeTask;
    /**
     * Set by FetchDetails from the first element of "photos"; stays null when there are none.
     */
    private String photoReference;
    /**
     * The details "url" field; until FetchDetails stores it, sharing sends only the "Link of
     * place" line.
     */
    private String urlShare = "";
    private boolean reminderAdded = false;
    /**
     * One field for every task that shows a progress dialog. Each onPreExecute overwrites it, and
     * hideDialog dismisses whichever dialog is stored at that moment.
     */
    private Dialog mDialog;

    /**
     * Reads the place and extras, starts GPS updates when permitted and wires the navigation and
     * share buttons. It shows the parcel's fields at once, then starts the details, reminder and
     * bookmark loads and puts the map child fragment in place.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_places_details, container, false);

        {
            ((BaseActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            // Must exist before onFragmentShown below starts LoadFragmentAsyncTask, which uses it.
            dbHelper = new DataBaseHelper(getActivity());

            setHasOptionsMenu(true);

            locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

            // Either permission is enough. Without both, no updates are requested; nothing else is
            // affected, because the listener ignores every callback.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, Constants.MINIMUM_TIME_BETWEEN_UPDATE, Constants.MINIMUM_DISTANCECHANGE_FOR_UPDATE, mLocationListener);
            }

            // The place extra must be present, since the lines below dereference it without a null
            // check.
            final Intent i = getActivity().getIntent();
            place = i.getParcelableExtra("place");
            catImg = i.getStringExtra("catImage");

            // A Places details request keyed by the place reference, in the device language
            // (getLanguage() gives codes such as "en"), with the key taken from resources.
            detailsUrl = Constants.GOOGLE_API_URL + "place/details/json?reference=" + place.getReference()
                    + "&sensor=true&language=" + Locale.getDefault().getLanguage() + "&key="
                    + getResources().getString(R.string.googleapikey);


            // Reset to 0 so the bookmark icon offers "add" until LoadFragmentAsyncTask finds a
            // stored bookmark with this name and sets 1.
            DataManager.getInstance().setCustomDialogSelection(0);
            // onResume calls onFragmentShown again, so on a fresh screen the second call cancels
            // this first load and starts another.
            onFragmentShown(true);

            // When these extras are missing, the Directions origin becomes 0.0,0.0.
            currentlat = i.getDoubleExtra("curlat", 0.0);
            currentlon = i.getDoubleExtra("curlon", 0.0);
            img = i.getIntExtra("img", 0);
            dist = i.getStringExtra("dist");
            // getBoolean returns false for a missing key, which selects miles.
            distancemode = i.getExtras().getBoolean("distancemode");
            tvAddress = (TextView) view.findViewById(R.id.address);
            distance = (TextView) view.findViewById(R.id.txtdistance);
            time = (TextView) view.findViewById(R.id.txttime);
            ttl = (TextView) view.findViewById(R.id.tvPlacename);
            tvLink = (TextView) view.findViewById(R.id.tvLink_detail);
            tvphone = (TextView) view.findViewById(R.id.tvphone_detail);
            tvAbout = (TextView) view.findViewById(R.id.tvAbout);
            tvAboutLable = (TextView) view.findViewById(R.id.tvAboutLable);
            tvType = (TextView) view.findViewById(R.id.tvType);
            ivPhoto = (ImageView) view.findViewById(R.id.ivPhoto);
            tvreviewrate = (TextView) view.findViewById(R.id.tvreviewrate);
            tvOpenCloseTime_mon = (TextView) view.findViewById(R.id.tvOpenCloseTime_mon);
            tvOpenCloseTime_tue = (TextView) view.findViewById(R.id.tvOpenCloseTime_tue);
            tvOpenCloseTime_wed = (TextView) view.findViewById(R.id.tvOpenCloseTime_wed);
            tvOpenCloseTime_thur = (TextView) view.findViewById(R.id.tvOpenCloseTime_thur);
            tvOpenCloseTime_fri = (TextView) view.findViewById(R.id.tvOpenCloseTime_fri);
            tvOpenCloseTime_sat = (TextView) view.findViewById(R.id.tvOpenCloseTime_sat);
            tvOpenCloseTime_sun = (TextView) view.findViewById(R.id.tvOpenCloseTime_sun);

            rbReviews = (RatingBar) view.findViewById(R.id.rbReviews);
            ivModeCar = (ImageView) view.findViewById(R.id.ivModeCar);
            ivModeWalking = (ImageView) view.findViewById(R.id.ivModeWalking);
            ivModeBicycle = (ImageView) view.findViewById(R.id.ivModeBicycle);
            ((BaseActivity) getActivity()).onMapIconClick(new CustomSearchIconClickListener() {
                @Override
                public void onShareIconClick() {
                }
            });


            // Each mode button starts turn-by-turn navigation in the Google Maps package. Because
            // setPackage limits the intent to that app, startActivity throws
            // ActivityNotFoundException when it is not installed.
            ivModeBicycle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // For example, latnew 51.5 and lonnew -0.12 give
                    // "google.navigation:q=51.5,-0.12&mode=b".
                    Uri gmmIntentUri = Uri.parse("google.navigation:q=" + latnew + "," + lonnew + "&mode=b");
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    mapIntent.setPackage("com.google.android.apps.maps");
                    startActivity(mapIntent);
                }
            });


            // Same as the bicycle button, with mode w.
            ivModeWalking.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Uri gmmIntentUri = Uri.parse("google.navigation:q=" + latnew + "," + lonnew + "&mode=w");
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    mapIntent.setPackage("com.google.android.apps.maps");
                    startActivity(mapIntent);
                }
            });

            // Same as the bicycle button, with mode d.
            ivModeCar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Uri gmmIntentUri = Uri.parse("google.navigation:q=" + latnew + "," + lonnew + "&mode=d");
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    mapIntent.setPackage("com.google.android.apps.maps");
                    startActivity(mapIntent);
                }
            });

            ivShare = (ImageView) view.findViewById(R.id.ivShare);

            ivShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sends plain text through the system chooser, whose title is the share URL
                    // itself.
                    String shareBody = "Link of place\n" + urlShare;
                    Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                    startActivity(Intent.createChooser(sharingIntent, urlShare));
                }
            });

            // The click listeners above read latnew and lonnew when they are clicked, not when
            // they are created, so they see these values.
            latnew = place.getLatitude();
            lonnew = place.getLongitude();

            // For example, origin 12.9,77.6 and place 13.0,77.7 give
            // "origin=12.9,77.6&destination=13.0,77.7&sensor=false".
            directionsUrl = Constants.GOOGLE_API_URL + "directions/json?" + "origin=" + currentlat + "," + currentlon + "&destination=" + latnew + "," + lonnew + "&sensor=false";

            // String.format uses the default locale, so some locales print a decimal comma, e.g.
            // "3,46".
            disttosend = String.format("%.2f", place.getDist());
            if (distancemode) {
                disttosend += " Km";
            } else if (!distancemode) {
                disttosend += " Miles";
            }

            // TimeTask runs the details fetch and then the Directions request; its onPostExecute
            // overwrites the views filled below.
            mTimeTask = new TimeTask().execute(directionsUrl);

            // Sets reminderAdded if a reminder row exists, which switches the visible menu item.
            mGetRemindDetailsAsyncTAsk = new GetRemindDetailsAsyncTAsk().execute();

            System.out.println("distance :" + disttosend);
            tvAddress.setText(place.getPlaceAddress());
            distance.setText(disttosend);
            ttl.setText(place.getPlaceName());
            tvLink.setText(place.getUrl());
            tvphone.setText(place.getPhone());
            tvAbout.setText(place.getAbout());
            tvreviewrate.setText(place.getCustomerReview());
            // Until the details arrive, Monday and Tuesday show getOpened() and the other days
            // show getOpenCloseTime().
            tvOpenCloseTime_mon.setText(place.getOpened());
            tvOpenCloseTime_tue.setText(place.getOpened());
            tvOpenCloseTime_wed.setText(place.getOpenCloseTime());
            tvOpenCloseTime_thur.setText(place.getOpenCloseTime());
            tvOpenCloseTime_fri.setText(place.getOpenCloseTime());
            tvOpenCloseTime_sat.setText(place.getOpenCloseTime());
            tvOpenCloseTime_sun.setText(place.getOpenCloseTime());
            tvType.setText(place.getType());


            fManager = (getActivity().getSupportFragmentManager());
            // Depends on fManager, which is assigned on the line before.
            loadMapFragment();
            // Registers the handler for the activity's bookmark icon.
            bookmarkclick();
        }
        return view;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * Runs again each time the options menu is invalidated, so the two items always reflect the
     * current reminderAdded value.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_details, menu);
        {
            final MenuItem menu_remind_me = menu.findItem(R.id.menu_remind_me);
            final MenuItem menu_forgot_me = menu.findItem(R.id.menu_forgot_me);

            // Follows this place's reminder: found on open, set by adding and cleared by forgetting.
            menu_remind_me.setVisible(!isReminderAdded());
            menu_forgot_me.setVisible(isReminderAdded());
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Returns false for every item, so the selection is never reported as consumed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation closes the whole hosting activity, not just this fragment.
                getActivity().finish();
                break;
            case R.id.menu_google_maps: {
                // Only the destination is given; the maps handler chooses the start.
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse("http://maps.google.com/maps?f=d&daddr=" + latnew + "," + lonnew));
                startActivity(intent);
            }
            break;
            case R.id.menu_search_in_google: {
                // address stays "" until FetchDetails stores formatted_address, so a search opened
                // before the details arrive has an empty query.
                String url = "http://www.google.com/search?q=" + address;
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
            break;
            case R.id.menu_remind_me: {

                // The add task's onPostExecute sets the flag and registers the alert, so the menu
                // switches only after the row is written.
                CustomDialogManager.showOkDialog_(getActivity(), getString(R.string.AlertMessage), new DialogListener() {
                    @Override
                    public void onButtonClicked(int type) {
                        mAddPlaceToRemindmeAsyncTask = new AddPlaceToRemindmeAsyncTask().execute();

                    }
                });

            }
            break;

            case R.id.menu_forgot_me: {
                CustomDialogManager.showOkDialog_(getActivity(), getString(R.string.remove_reminder), new DialogListener() {
                    @Override
                    public void onButtonClicked(int type) {
                        // The flag is cleared and the menu rebuilt before the delete runs, so the
                        // item switches at once.
                        setReminderAdded(false);
                        getActivity().supportInvalidateOptionsMenu();
                        mRemovePlaceFromRemindMeAsyncTask = new RemovePlaceFromRemindMeAsyncTask().execute();
                    }
                });
            }
            break;

            default:
                // Any other item only rebuilds the options menu.
                getActivity().invalidateOptionsMenu();
                break;
        }
        return false;
    }


    // Alert section
    private void addProximityAlert(double lat, double lon) {
        // Each place's alert has its own request code, its reference's hash code, under which the
        // forget item and the Remind Me list remove it.
        requestcode = place.getReference().hashCode();
        // The name and the id (the request code) travel in a bundle stored under the same action
        // string as the intent's action.
        Intent intent = new Intent(Constants.PROX_ALERT_INTENT);
        Bundle bundle = new Bundle();
        bundle.putString("name", place.getPlaceName());
        bundle.putInt("id", requestcode);
        intent.putExtra(Constants.PROX_ALERT_INTENT, bundle);
        // FLAG_CANCEL_CURRENT cancels an earlier matching PendingIntent with this request code, so
        // adding the reminder again replaces the earlier alert's intent.
        PendingIntent pi = PendingIntent.getBroadcast(getActivity(), requestcode, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Without fine or coarse location permission, nothing is registered.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Radius and expiry come from Constants; the alert is tied to the given coordinates, which
        // are the place's own.
        locationManager.addProximityAlert(lat, lon, Constants.POINT_RADIUS, Constants.PROX_ALERT_EXPIRATION, pi);
    }


    /**
     * Called from onCreateView and again after a bookmark is added. A tap shows guests only a
     * message; other users get either the add or the remove confirmation.
     */
    public void bookmarkclick() {

        ((BaseActivity) getActivity()).bookmarkclick(new CustomSearchIconClickListener() {
            @Override
            public void onShareIconClick() {
                {
                    // temp ends as 0 (offer "remove") if a stored bookmark has this place's name,
                    // else as 1 (offer "add"). indicator follows the same rule.
                    for (BeanPlace beanplace : bookmark) {
                        // Example: bookmarks "Cafe A" and "Park" with place "park". "Cafe A" sets
                        // both flags to 1, then "Park" matches ignoring case, sets both to 0 and
                        // stops, so the remove dialog is offered.
                        if (beanplace.getPlaceName().equalsIgnoreCase(place.getPlaceName())) {
                            indicator = 0;
                            temp = 0;
                            break;
                        } else {
                            indicator = 1;
                            temp = 1;
                        }
                    }
                    // The loop body never runs on an empty list, so temp must be set here;
                    // indicator keeps its old value.
                    if (bookmark.size() == 0) {
                        temp = 1;
                    }
                    // The flags above are updated even for guests, who only see the message.
                    if (AppSession.getInstance(getContext()).isGuest()) {
                        CustomDialogManager.showOk_Dialog(getActivity(), getString(R.string.guest_user_msg));
                    } else {
                        // "Add" needs both signals: the last load found no match (selection 0) and
                        // this scan found none (temp 1). Otherwise the remove dialog is offered.
                        if (DataManager.getInstance().getCustomDialogSelection() == 0 && temp == 1) {

                            CustomDialogManager.showYesCancelDialog(getActivity(), getString(R.string.do_u_want_to_add_to_bookmark), "Yes", "No", new DialogListener() {
                                @Override
                                public void onButtonClicked(int type) {
                                    // AddBookMarkAsyncTask decides whether to insert from bookmark
                                    // and the indicator set just above.
                                    mAddBookMarkAsyncTask = new AddBookMarkAsyncTask().execute();
                                }
                            });

                        } else {
                            CustomDialogManager.showYesCancelDialog(getActivity(), getString(R.string.do_u_want_to_remove_from_bookmark), "Yes", "No", new DialogListener() {
                                @Override
                                public void onButtonClicked(int type) {
                                    ((BaseActivity) getActivity()).bookmark_un_selected();
                                    mRemoveBookMarkAsyncTask = new RemoveBookMarkAsyncTask().execute();
                                }
                            });

                        }
                    }
                }

            }
        });
    }

    /**
     * Hides the activity icons this screen showed. It clears both lists so the load rerun by
     * onResume reads them fresh.
     */
    @Override
    public void onStop() {
        super.onStop();
        ((BaseActivity) getActivity()).hideBookmarkIcon();
        ((BaseActivity) getActivity()).hideEditIcon();
        reminders.clear();
        // place stays set: a task still running when the screen stops reads it.
        bookmark.clear();
    }

    public boolean isReminderAdded() {
        return reminderAdded;
    }

    /**
     * Only changes the flag; every caller then invalidates the options menu so onCreateOptionsMenu
     * reads it again.
     */
    public void setReminderAdded(boolean reminderAdded) {
        this.reminderAdded = reminderAdded;
    }

    @Override
    public void onFragmentShown(boolean status) {
        // A reload replaces one still running, so the one onDestroy cancels is the only one left.
        if (mLoadFragmentAsyncTask != null) {
            mLoadFragmentAsyncTask.cancel(true);
        }
        mLoadFragmentAsyncTask = new LoadFragmentAsyncTask().execute();
    }


    // FetchDetails method from google place api...............................................
    public void FetchDetails() {
        JSONParser jparser = new JSONParser();
        System.out.println("details :" + detailsUrl);
        final JSONObject jobj = jparser.getJsonFromUrl(detailsUrl);
        JSONObject resultobj;
        JSONArray weekdayarray, photosarray;
        String status;
        JSONArray typesarray;
        try {
            System.out.println("details json:" + jobj);
            if (jobj == null) {
                return;
            }
            // Only "OK" is parsed; any other status leaves every field unchanged.
            status = jobj.getString("status");
            if (status.equals("OK")) {

                resultobj = jobj.getJSONObject("result");
                // getString throws when "url" is missing, which skips every field after it.
                urlShare = resultobj.getString("url");
                // Throws when "types" is missing, so type keeps its default.
                typesarray = resultobj.getJSONArray("types");


                if (!(resultobj.isNull("types"))) {
                    type = resultobj.getString("types");
                }
                // type ends as the primary (first) entry of "types".
                type = typesarray.get(0).toString();
                // isNull is true for both a missing key and JSON null, so either keeps the
                // default.
                if (!resultobj.isNull("formatted_address")) {
                    address = resultobj.getString("formatted_address");
                }
                if (!resultobj.isNull("international_phone_number")) {
                    phone = resultobj.getString("international_phone_number");
                }
                if (!resultobj.isNull("website")) {
                    contact_url = resultobj.getString("website");
                }
                if (!resultobj.isNull("user_ratings_total")) {
                    // For example, user_ratings_total 128 gives "128 Customer Reviews".
                    review_rate = resultobj.getString("user_ratings_total") + " Customer Reviews";
                }
                // An empty photos array makes get(0) throw, which ends parsing before the hours.
                if (resultobj.has("photos")) {
                    photosarray = resultobj.getJSONArray("photos");
                    JSONObject objphotoRef = (JSONObject) photosarray.get(0);
                    photoReference = objphotoRef.getString("photo_reference");
                }
                // getJSONObject throws when "opening_hours" is missing, so the hours are then left
                // unset.
                JSONObject objopentiming = resultobj.getJSONObject("opening_hours");
                // Each of the seven blocks copies weekday_text[n] into the matching field, and
                // TimeTask shows index 0 in the Monday row through index 6 in the Sunday row. If
                // the array has fewer than seven entries, get throws at the first missing index,
                // and the later days keep "" and are hidden.
                weekdayarray = objopentiming.getJSONArray("weekday_text");
                if ((resultobj.length() > 1) && !(resultobj.isNull("opening_hours"))) {
                    weekday_text1 = resultobj.optString("opening_hours");
                    weekday_text1 = weekdayarray.get(0).toString();
                }

                JSONObject objopentiming2 = resultobj.getJSONObject("opening_hours");
                weekdayarray = objopentiming2.getJSONArray("weekday_text");
                if ((resultobj.length() > 1) && !(resultobj.isNull("opening_hours"))) {
                    weekday_text2 = resultobj.optString("opening_hours");
                    weekday_text2 = weekdayarray.get(1).toString();
                }
                JSONObject opentiming3 = resultobj.getJSONObject("opening_hours");
                weekdayarray = opentiming3.getJSONArray("weekday_text");
                if ((resultobj.length() > 1) && !(resultobj.isNull("opening_hours"))) {
                    weekday_text3 = resultobj.optString("opening_hours");
                    weekday_text3 = weekdayarray.get(2).toString();
                }
                JSONObject opentiming4 = resultobj.getJSONObject("opening_hours");
                weekdayarray = opentiming4.getJSONArray("weekday_text");
                if ((resultobj.length() > 1) && !(resultobj.isNull("opening_hours"))) {
                    weekday_text4 = resultobj.optString("opening_hours");
                    weekday_text4 = weekdayarray.get(3).toString();
                }
                JSONObject opentiming5 = resultobj.getJSONObject("opening_hours");
                weekdayarray = opentiming5.getJSONArray("weekday_text");
                if ((resultobj.length() > 1) && !(resultobj.isNull("opening_hours"))) {
                    weekday_text5 = resultobj.optString("opening_hours");
                    weekday_text5 = weekdayarray.get(4).toString();
                }
                JSONObject opentiming6 = resultobj.getJSONObject("opening_hours");
                weekdayarray = opentiming6.getJSONArray("weekday_text");
                if ((resultobj.length() > 1) && !(resultobj.isNull("opening_hours"))) {
                    weekday_text6 = resultobj.optString("opening_hours");
                    weekday_text6 = weekdayarray.get(5).toString();
                }
                JSONObject opentiming7 = resultobj.getJSONObject("opening_hours");
                weekdayarray = opentiming7.getJSONArray("weekday_text");
                if ((resultobj.length() > 1) && !(resultobj.isNull("opening_hours"))) {
                    weekday_text7 = resultobj.optString("opening_hours");
                    weekday_text7 = weekdayarray.get(6).toString();
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //...................End of FetchDetails method...........................................


    private void loadMapFragment() {
        PlotterFragment plotterFragment = new PlotterFragment();
        FragmentTransaction fTransaction = fManager.beginTransaction();
        fTransaction.replace(R.id.fragmentsFrameLayout, plotterFragment);
        fTransaction.commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        final Intent i = getActivity().getIntent();
        // Read again from the activity intent on every resume.
        place = i.getParcelableExtra("place");
        ((BaseActivity) getActivity()).setActionbarTitle(place.getPlaceName());
        ((BaseActivity) getActivity()).showBookmarkIcon();
        ((BaseActivity) getActivity()).changeNavIcon();
        ((BaseActivity) getActivity()).hideMoreOptionsIcon();
        ((BaseActivity) getActivity()).invalidateOptionsMenu();
        // Reruns the bookmark and reminder load so changes made while the screen was away are
        // picked up.
        onFragmentShown(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the GPS updates, then cancels the tracked tasks with interruption and dismisses
        // the dialog of one still running.
        locationManager.removeUpdates(mLocationListener);
        if (mTimeTask != null) {
            mTimeTask.cancel(true);
        }
        if (mGetRemindDetailsAsyncTAsk != null) {
            mGetRemindDetailsAsyncTAsk.cancel(true);
        }
        if (mAddPlaceToRemindmeAsyncTask != null) {
            mAddPlaceToRemindmeAsyncTask.cancel(true);
        }
        if (mRemovePlaceFromRemindMeAsyncTask != null) {
            mRemovePlaceFromRemindMeAsyncTask.cancel(true);
        }
        if (mAddBookMarkAsyncTask != null) {
            mAddBookMarkAsyncTask.cancel(true);
        }
        if (mRemoveBookMarkAsyncTask != null) {
            mRemoveBookMarkAsyncTask.cancel(true);
        }
        if (mLoadFragmentAsyncTask != null) {
            mLoadFragmentAsyncTask.cancel(true);
        }
        // Cancelled tasks do not reach onPostExecute, where the dialog would normally be
        // dismissed, so it is dismissed here.
        hideDialog();
    }

    /**
     * Dismisses only a dialog that exists and is still on screen.
     */
    private void hideDialog() {
        if (mDialog != null) {
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }
        }
    }

    /**
     * Reloads the stored reminders and bookmarks off the UI thread. Then, on the UI thread, it
     * fills the bookmark icon and sets selection 1 when one of the bookmarks has this place's
     * name.
     */
    private class LoadFragmentAsyncTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {


            // Reminders are read only while the list is empty; onStop empties it.
            if (reminders.size() == 0) {
                dbHelper.openDataBase();
                Cursor cursor = dbHelper.fetchReminderRecords();
                // Each row is read before moving, so fetchReminderRecords must return a cursor
                // already on its first row, or past the end when there are no rows.
                while (!cursor.isAfterLast()) {
                    Category cat = new Category();
                    // The TITTLE column goes into the image name and ADDRESS into the category
                    // name, whose lowercase copy becomes the keyword.
                    cat.setCategoryImageName(cursor.getString(cursor.getColumnIndex("TITTLE")));
                    cat.setCategoryName(cursor.getString(cursor.getColumnIndex("ADDRESS")));
                    cat.setKeyword(cat.getCategoryName().toLowerCase());
                    reminders.add(cat);
                    cursor.moveToNext();
                }
                cursor.close();
                dbHelper.close();
            }

            // Because of this clear, the size check below always passes, so bookmarks are read
            // again on every run.
            bookmark.clear();

            if (bookmark.size() == 0) {
                dbHelper.openDataBase();
                Cursor cursor = dbHelper.fetchBookmarkRecords();
                while (!cursor.isAfterLast()) {
                    BeanPlace beanPlace = new BeanPlace();
                    beanPlace.setPlaceName(cursor.getString(cursor.getColumnIndex("TITTLE")));
                    // TEMP is stored as text. parseBoolean gives true only for "true" in any case,
                    // and false for anything else, including null.
                    beanPlace.setTemp(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("TEMP"))));
                    bookmark.add(beanPlace);
                    cursor.moveToNext();
                }
                cursor.close();
                dbHelper.close();
            }


            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            hideDialog();
            // A match sets selection 1. No match leaves the selection unchanged; only
            // RemoveBookMarkAsyncTask and onCreateView reset it to 0.
            for (BeanPlace aBookmark : bookmark) {
                if (aBookmark.getPlaceName().equalsIgnoreCase(place.getPlaceName())) {
                    ((BaseActivity) getActivity()).showFillBookmark();
                    DataManager.getInstance().setCustomDialogSelection(1);
                }
            }
            ((BaseActivity) getActivity()).changeNavIcon();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Deletes the bookmark row matching this place's name, address, image, distance text and
     * coordinates. It then resets the selection to 0 and restarts the load.
     */
    private class RemoveBookMarkAsyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            dbHelper.openDataBase();
            dbHelper.remove(place.getPlaceName(), place.getPlaceAddress(), img, disttosend, latnew, lonnew, true);
            dbHelper.close();
            DataManager.getInstance().setCustomDialogSelection(0);
            onFragmentShown(true);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            hideDialog();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mDialog = CustomDialogManager.showProgressDialog(getContext());

        }
    }

    // Add book mark.............................................................................
    private class AddBookMarkAsyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            if (bookmark.size() == 0) {
                dbHelper.openDataBase();
                // The bookmark also stores the place reference, which the remove call does not
                // use.
                dbHelper.addBookmark(place.getPlaceName(), place.getPlaceAddress(), img, disttosend, latnew, lonnew, true, place.getReference());
                dbHelper.close();
                DataManager.getInstance().setCustomDialogSelection(1);
            } else if (indicator == 1) {
                dbHelper.openDataBase();
                dbHelper.addBookmark(place.getPlaceName(), place.getPlaceAddress(), img, disttosend, latnew, lonnew, true, place.getReference());
                dbHelper.close();
                DataManager.getInstance().setCustomDialogSelection(1);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            hideDialog();
            // Registers the bookmark icon handler again before the icon and list are refreshed.
            bookmarkclick();
            if (bookmark.size() == 0) {
                ((BaseActivity) getActivity()).showFillBookmark();
                onFragmentShown(true);
            } else if (indicator == 1) {
                ((BaseActivity) getActivity()).showFillBookmark();
                onFragmentShown(true);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mDialog = CustomDialogManager.showProgressDialog(getContext());

        }
    }

    // Remove place from Remind me ...................................................
    private class RemovePlaceFromRemindMeAsyncTask extends AsyncTask<Void, Void, Void> {
        /**
         * Deletes the reminder row and removes the proximity alert registered under this place's
         * request code.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mDialog = CustomDialogManager.showProgressDialog(getContext());
        }

        @Override
        protected Void doInBackground(Void... params) {

            dbHelper.openDataBase();
            // The reminder row is matched by place name and address.
            dbHelper.delete(place.getPlaceName(), place.getPlaceAddress());
            dbHelper.close();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            hideDialog();
            Intent intent = new Intent(Constants.PROX_ALERT_INTENT);
            // Extras do not take part in PendingIntent matching, so this bare intent, with the
            // same action and the same hash-code request code, refers to the alert that
            // addProximityAlert registered.
            PendingIntent pi = PendingIntent.getBroadcast(getActivity(), place.getReference().hashCode(), intent, PendingIntent.FLAG_CANCEL_CURRENT);

            // Without location permission, both the alert removal and the reload are skipped,
            // though the row is already deleted.
            if ((ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) && (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                return;
            }
            locationManager.removeProximityAlert(pi);
            onFragmentShown(true);
        }
    }

    // Add place to Remind me ...................................................
    private class AddPlaceToRemindmeAsyncTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            dbHelper.openDataBase();
            // Stores the reference along with the name and address used later for lookup and
            // delete.
            dbHelper.addRemindrecord(place.getPlaceName(), place.getPlaceAddress(), place.getReference());
            dbHelper.close();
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
            // addProximityAlert registers nothing without location permission, but the row and the
            // flag below are kept either way.
            addProximityAlert(place.getLatitude(), place.getLongitude());
            setReminderAdded(true);
            getActivity().supportInvalidateOptionsMenu();
            onFragmentShown(true);
        }
    }

    // Get Remind me details ...................................................
    private class GetRemindDetailsAsyncTAsk extends AsyncTask<Void, Void, Void> {

        /**
         * Checks whether a reminder row already exists for this place's name and address.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mDialog = CustomDialogManager.showProgressDialog(getContext());
        }

        @Override
        protected Void doInBackground(Void... params) {


            // Remind functionality.
            dbHelper.openDataBase();
            // The reminder is stored under the place name and address.
            {

                // moveToFirst is true when at least one row matches.
                Cursor cursor = dbHelper.getReminddetail(place.getPlaceName(), place.getPlaceAddress());
                if (cursor.moveToFirst()) {
                    // This task only ever sets the flag to true; with no row it stays false from
                    // construction.
                    setReminderAdded(true);
                    getActivity().supportInvalidateOptionsMenu();
                }
                dbHelper.close();
                cursor.close();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            hideDialog();
        }
    }

    /**
     * Its result is the Directions JSON. onPostExecute also applies the detail fields that
     * FetchDetails filled in doInBackground.
     */
    public class TimeTask extends AsyncTask<String, Void, JSONObject> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(String... urls) {
            // FetchDetails fills address, phone, hours, type, urlShare and photoReference on this
            // background thread. It must finish before onPostExecute, which reads those fields on
            // the UI thread. The task's url is the Directions request.
            FetchDetails();
            JSONParser jsonParser = new JSONParser();
            return jsonParser.getJsonFromUrl(urls[0]);
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            try {
                // photoReference stays null when the details have no photos. A failed image load falls
                // back to R.drawable.na.
                Picasso.with(getContext()).load(Constants.GOOGLE_API_URL + getString(R.string.places_image, photoReference))
                        .error(R.drawable.na)
                        .into(ivPhoto);

                // json is null when the request failed, and routes is empty when no route was
                // found. The route block is then skipped, and only the detail fields are applied.
                if (json != null && !json.isNull("routes") && json.getJSONArray("routes").length() > 0) {

                    JSONArray routes = json.getJSONArray("routes");
                    JSONArray legs;
                    JSONObject route1 = routes.getJSONObject(0);

                    JSONObject duration;
                    JSONObject distanceObj;
                    // An empty legs array sets "ERROR", but getJSONObject(0) on the next line then
                    // throws, and the catch skips every view update below it.
                    legs = (JSONArray) route1.get("legs");
                    if (legs.length() < 1) {
                        time.setText("ERROR");
                    }
                    JSONObject leg = legs.getJSONObject(0);
                    duration = (JSONObject) leg.get("duration");
                    distanceObj = (JSONObject) leg.get("distance");
                    // The "value" field is in metres, shown in miles with two decimals. This branch
                    // only applies when the text is in miles and the miles mode is selected.
                    if (distanceObj.getString("text").contains("mi")) {
                        if (!distancemode) {

                            // For example, value 8047 gives 8047 / 1609.344 = 5.0002, shown as
                            // "5.00 Miles".
                            distance.setText(String.format("%.2f", distanceObj.getInt("value") / 1609.344) + " Miles");
                        }
                    }
                    // Kilometre text is shown unchanged only in kilometre mode. If the unit and
                    // the mode differ, the distance keeps the parcel value set in onCreateView.
                    if (distanceObj.getString("text").contains("km")) {
                        if (distancemode) {

                            distance.setText(distanceObj.getString("text"));
                        }
                    }
                    // The duration text is shown as the Directions response gives it.
                    time.setText((String) duration.get("text"));
                    distance.setVisibility(View.VISIBLE);
                }
                // These run whether or not a route was found, unless a JSONException above skipped
                // them.
                tvAddress.setText(address);
                tvLink.setText(contact_url);
                tvphone.setText(phone);
                tvAbout.setText(about);
                tvOpenCloseTime_mon.setText(weekday_text1);
                tvOpenCloseTime_tue.setText(weekday_text2);
                tvOpenCloseTime_wed.setText(weekday_text3);
                tvOpenCloseTime_thur.setText(weekday_text4);
                tvOpenCloseTime_fri.setText(weekday_text5);
                tvOpenCloseTime_sat.setText(weekday_text6);
                tvOpenCloseTime_sun.setText(weekday_text7);
                tvreviewrate.setText(review_rate);
                tvType.setText(type);

                tvLink.setVisibility(View.VISIBLE);
                // Only Tuesday to Sunday can be hidden. Monday defaults to "NA" and is always
                // shown; with no opening hours, Monday reads "NA" and the other rows are hidden.
                if (weekday_text2.equals("")) {
                    tvOpenCloseTime_tue.setVisibility(View.GONE);
                } else {
                    tvOpenCloseTime_tue.setVisibility(View.VISIBLE);
                }
                if (weekday_text3.equals("")) {
                    tvOpenCloseTime_wed.setVisibility(View.GONE);
                } else {
                    tvOpenCloseTime_wed.setVisibility(View.VISIBLE);
                }
                if (weekday_text4.equals("")) {
                    tvOpenCloseTime_thur.setVisibility(View.GONE);
                } else {
                    tvOpenCloseTime_thur.setVisibility(View.VISIBLE);
                }
                if (weekday_text5.equals("")) {
                    tvOpenCloseTime_fri.setVisibility(View.GONE);
                } else {
                    tvOpenCloseTime_fri.setVisibility(View.VISIBLE);
                }
                if (weekday_text6.equals("")) {
                    tvOpenCloseTime_sat.setVisibility(View.GONE);
                } else {
                    tvOpenCloseTime_sat.setVisibility(View.VISIBLE);
                }
                if (weekday_text7.equals("")) {
                    tvOpenCloseTime_sun.setVisibility(View.GONE);
                } else {
                    tvOpenCloseTime_sun.setVisibility(View.VISIBLE);
                }
                tvType.setVisibility(View.VISIBLE);


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Every callback is empty; the origin used for directions comes only from the intent extras.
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
    //....................End MyLocationListener class..........................


}
