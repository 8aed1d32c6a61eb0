/*
 * Shows a form for one business of the signed-in user. It creates the business on the backend
 * after first adding it as a place through the Google Places add endpoint, and edits it later.
 * When AppSession holds a business ID other than -1, the form is filled from the backend and
 * locked; the activity's edit icon unlocks it and swaps register for update, and its done icon
 * locks it again. Creating runs validate, then UploadToGoogleApi, whose success stores the place
 * id in AppSession before its dialog button calls uploadSignFile, which reads that id back. Form
 * values are copied into fields before each request, and each successful reply is written into
 * AppSession.
 */
package com.meldatix.Fragments;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.meldatix.Activities.BaseActivity;
import com.meldatix.Interfaces.CustomSearchIconClickListener;
import com.meldatix.Interfaces.DialogListener;
import com.meldatix.R;
import com.meldatix.Utils.AppSession;
import com.meldatix.Utils.Constants;
import com.meldatix.Utils.CustomDialogManager;
import com.meldatix.Utils.CustomNetworkImageView;
import com.meldatix.Utils.DataManager;
import com.meldatix.Utils.GPSTracker;
import com.meldatix.volleyjolly.DataInObject;
import com.meldatix.volleyjolly.NetworkCall;
import com.meldatix.volleyjolly.StringListener;
import com.meldatix.volleyjolly.TaskListener;
import com.meldatix.volleyjolly.VolleyHelper;
import com.meldatix.volleyjolly.VollyJollyController;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener for the two time fields and the register and update buttons; the
 * logo, the radio group and the activity's icons get their own listeners.
 */
public class PostBusinessFragment extends Fragment implements View.OnClickListener {

    View view;
    Button btnRegister, btnUpdate;
    TextView tvBusinessCategory, tvOpeningTime, tvClosingTime, tvDaysSelection;
    EditText etBusinessName, etAddress, etWebsite, etPhoneNumberOne, etPhoneNumberTwo;
    String[] business_categories;
    public int sectionIndex = -1;
    CustomNetworkImageView ivBusinessLogo;
    RadioButton cbNo, cbYes;
    /**
     * Request code for the gallery pick; onActivityResult acts only on this code together with
     * RESULT_OK and non-null data.
     */
    private static int RESULT_LOAD_IMAGE = 1;
    /**
     * picturePath holds the picked gallery image's path. google_id, place_id, scope and reference
     * keep the Places add reply and are also copied into AppSession.
     */
    String picturePath, google_id = "", place_id = "", scope = "", reference = "";
    File imgPath;
    HashMap<String, String> map;
    /**
     * Fetched from the map fragment the first time the second radio option is checked, and reused
     * after that.
     */
    GoogleMap googleMap;
    MapFragment mapFragment;
    ImageLoader mImageLoader;
    RadioGroup radioGroup;
    /**
     * Copied from the form by validate or validateEditBusiness once every check passes; the
     * multipart requests read these fields, not the views.
     */
    String businessName = "", website = "", address = "", businessCategory = "", phoneNumberOne = "", phoneNumberTwo = "";
    /**
     * bus_* fields, open_time and close_time hold the last backend reply just before it is copied
     * into AppSession.
     */
    String openingTime = "", closingTime = "", bus_title = "", bus_website_url = "", bus_address = "", bus_category = "";
    String bus_phoneno1 = "", bus_phoneno2 = "", bus_image = "", open_time = "", close_time = "", image_details = "", openCloseDay = "", bus_open_close_days = "";
    /**
     * flag is 0 until a gallery image is picked and then 1; validateEditBusiness uses it to choose
     * between the picked file and the stored image value. pos is the checked radio child's index.
     */
    int bus_id, pos, pos1, flag = 0;
    /**
     * One shared slot for the progress dialog: each request overwrites it, and that request's
     * callbacks dismiss whatever it holds then.
     */
    Dialog mDialog;
    public String pswd;
    boolean[] selected = {false, false, false, false, false, false, false};

    /**
     * Builds the views, then either loads the saved business (ID other than -1) or hides the edit
     * icon because there is nothing to edit yet; the edit and done listeners are registered in
     * both cases.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_post_business, container, false);
        mImageLoader = VollyJollyController.getInstance().getImageLoader();
        // init must run before onClickAction and the fetch, since both use the view fields it
        // assigns.
        init(view);
        onClickAction(view);
        if (AppSession.getInstance(getActivity()).getBusinessID() != -1) {
            try {
                fetchBusinessDetails(AppSession.getInstance(getActivity()).getBusinessID());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            ((BaseActivity) getActivity()).hideEditIcon();
        }
        onEditIconClick();
        onDoneIconClick();
        return view;
    }

    /**
     * Posts the business ID as JSON to the fetch endpoint. On success, busDetails[0] and the
     * top-level imageDetails go into AppSession, then the form is filled from AppSession and
     * locked with disableClicks. Without a network, only the no-connection dialog is shown and no
     * request is made.
     */
    private void fetchBusinessDetails(int bus_id) throws JSONException {
        if (VolleyHelper.isNetworkAvailable(getActivity())) {
            mDialog = CustomDialogManager.showProgressDialog(getActivity());
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("Authentication_token", "YOUR_AUTH_TOKEN");
            jsonObject.put("bus_id", bus_id);
            DataInObject in = new DataInObject(jsonObject, Constants.WEB_BASE_URL + "pbusiness/fatchBusData");
            NetworkCall networkCall = new NetworkCall(getActivity());
            // Callbacks arrive after onCreateView has returned, so the views are filled later,
            // once the reply comes.
            networkCall.jsonObjectPostRequest(in, new TaskListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    super.onErrorResponse(error);
                    // The error path only closes the progress dialog and shows nothing.
                    mDialog.dismiss();
                }

                @Override
                public void onResponse(JSONObject response) {
                    super.onResponse(response);
                    mDialog.dismiss();
                    if (!isAdded()) return;   // the screen was left (or turned) before the reply
                    try {
                        // getJSONArray throws when busDetails is absent, and getJSONObject(0)
                        // throws when it is empty. Both land in the catch below before any
                        // AppSession value is written.
                        JSONObject object = response.getJSONArray("busDetails").getJSONObject(0);
                        image_details = response.optString("imageDetails");
                        AppSession.getInstance(getActivity()).setBusinessTitle(object.optString("bus_title"));
                        AppSession.getInstance(getActivity()).setBusinessWebUrl(object.optString("bus_website_url"));
                        AppSession.getInstance(getActivity()).setBusinessAddress(object.optString("bus_address"));
                        AppSession.getInstance(getActivity()).setBusinessCategory(object.optString("bus_category"));
                        AppSession.getInstance(getActivity()).setBusinessPhoneno1(object.optString("bus_phoneno1"));
                        AppSession.getInstance(getActivity()).setBusinessPhoneno2(object.optString("bus_phoneno2"));
                        // optInt gives 0 when bus_id is absent, and that 0 is then stored as the
                        // business ID.
                        AppSession.getInstance(getActivity()).setBusinessID(object.optInt("bus_id"));
                        AppSession.getInstance(getActivity()).setOpenTime(object.optString("open_time_from"));
                        AppSession.getInstance(getActivity()).setCloseTime(object.optString("close_time_to"));
                        AppSession.getInstance(getActivity()).setBusinessImg(image_details);
                        AppSession.getInstance(getActivity()).setOpenCloseDay(object.optString("open_close_day"));
                        ((BaseActivity) getActivity()).showEditIcon();
                        // The views are filled from AppSession rather than from object, so the
                        // form shows exactly what was stored.
                        ivBusinessLogo.setImageUrl(AppSession.getInstance(getActivity()).getBusinessImg(), mImageLoader);
                        etBusinessName.setText(AppSession.getInstance(getActivity()).getBusinessTitle());
                        etAddress.setText(AppSession.getInstance(getActivity()).getBusinessAddress());
                        tvBusinessCategory.setText(AppSession.getInstance(getActivity()).getBusinessCategory());
                        etWebsite.setText(AppSession.getInstance(getActivity()).getBusinessWebUrl());
                        etPhoneNumberOne.setText(AppSession.getInstance(getActivity()).getBusinessPhoneno1());
                        etPhoneNumberTwo.setText(AppSession.getInstance(getActivity()).getBusinessPhoneno2());
                        tvOpeningTime.setText(AppSession.getInstance(getActivity()).getOpenTime());
                        tvClosingTime.setText(AppSession.getInstance(getActivity()).getCloseTime());
                        // Locks the form after filling it; the edit icon's callback is the way
                        // back to editing.
                        disableClicks();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        CustomDialogManager.showOk_Dialog(getActivity(), getString(R.string.str_something_went_wrong_try_again));
                    }
                }
            });
        } else {
            CustomDialogManager.showOk_Dialog(getActivity(), getString(R.string.str_no_internet_connection));
        }
    }

    /**
     * Makes the form read-only: the logo can no longer open the gallery, and the register button
     * cannot start validate. The edit icon callback reverses each of these except the register
     * button, which it hides instead.
     */
    public void disableClicks() {
        ivBusinessLogo.setClickable(false);
        ivBusinessLogo.setEnabled(false);
        etBusinessName.setEnabled(false);
        etAddress.setEnabled(false);
        tvBusinessCategory.setEnabled(false);
        etWebsite.setEnabled(false);
        etPhoneNumberOne.setEnabled(false);
        etPhoneNumberTwo.setEnabled(false);
        tvOpeningTime.setEnabled(false);
        tvClosingTime.setEnabled(false);
        tvDaysSelection.setEnabled(false);
        btnRegister.setEnabled(false);
    }

    /**
     * Registers with the activity a callback that unlocks the form, shows update instead of
     * register, and shows done instead of edit.
     */
    public void onEditIconClick() {
        ((BaseActivity) getActivity()).onEditIconClick(new CustomSearchIconClickListener() {
            @Override
            public void onShareIconClick() {
                // The logo becomes clickable again so it can open the gallery for a new image.
                ivBusinessLogo.setClickable(true);
                ivBusinessLogo.setEnabled(true);
                etBusinessName.setEnabled(true);
                // setSelection puts the cursor after the text loaded from the server, e.g. at
                // index 12 for a 12-character name.
                etBusinessName.setSelection(etBusinessName.getText().length());
                etAddress.setEnabled(true);
                etAddress.setSelection(etAddress.getText().length());
                tvBusinessCategory.setEnabled(true);
                etWebsite.setEnabled(true);
                etWebsite.setSelection(etWebsite.getText().length());
                etPhoneNumberOne.setEnabled(true);
                etPhoneNumberOne.setSelection(etPhoneNumberOne.getText().length());
                etPhoneNumberTwo.setEnabled(true);
                etPhoneNumberTwo.setSelection(etPhoneNumberTwo.getText().length());
                tvOpeningTime.setEnabled(true);
                tvClosingTime.setEnabled(true);
                tvDaysSelection.setEnabled(true);
                // Update replaces register, so a button press goes to validateEditBusiness rather
                // than to validate, which creates a business.
                btnRegister.setVisibility(View.GONE);
                btnUpdate.setVisibility(View.VISIBLE);
                ((BaseActivity) getActivity()).showDoneIcon();
                ((BaseActivity) getActivity()).hideEditIcon();
            }
        });
    }

    /**
     * Registers a callback that relocks the form and restores the register button. It sends
     * nothing, so unsaved edits remain only in the views.
     */
    public void onDoneIconClick() {
        ((BaseActivity) getActivity()).onDoneIconClick(new CustomSearchIconClickListener() {
            @Override
            public void onShareIconClick() {
                ((BaseActivity) getActivity()).hideDoneIcon();
                ((BaseActivity) getActivity()).showEditIcon();
                disableClicks();
                btnRegister.setVisibility(View.VISIBLE);
                btnUpdate.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Looks up the views, loads the category names and wires the click and radio listeners; it
     * must run before any method that touches these fields.
     */
    private void init(View view) {
        ivBusinessLogo = (CustomNetworkImageView) view.findViewById(R.id.ivBusinessLogo);
        etBusinessName = (EditText) view.findViewById(R.id.etBusinessName);
        etAddress = (EditText) view.findViewById(R.id.etAddress);
        cbNo = (RadioButton) view.findViewById(R.id.cbNo);
        cbYes = (RadioButton) view.findViewById(R.id.cbYes);
        etWebsite = (EditText) view.findViewById(R.id.etWebsite);
        etPhoneNumberOne = (EditText) view.findViewById(R.id.etPhoneNumberOne);
        etPhoneNumberTwo = (EditText) view.findViewById(R.id.etPhoneNumberTwo);
        tvBusinessCategory = (TextView) view.findViewById(R.id.tvBusinessCategory);
        tvDaysSelection = (TextView) view.findViewById(R.id.tvDaysSelection);
        btnRegister = (Button) view.findViewById(R.id.btnRegister);
        btnUpdate = (Button) view.findViewById(R.id.btnUpdate);
        tvOpeningTime = (TextView) view.findViewById(R.id.tvOpeningTime);
        tvClosingTime = (TextView) view.findViewById(R.id.tvClosingTime);
        radioGroup = (RadioGroup) view.findViewById(R.id.radioGroup);
        business_categories = getResources().getStringArray(R.array.category_type_list);
        tvOpeningTime.setOnClickListener(this);
        tvClosingTime.setOnClickListener(this);
        btnRegister.setOnClickListener(this);
        btnUpdate.setOnClickListener(this);

        // MapFragment is a platform fragment, not a support one, so it is found through the
        // activity's framework FragmentManager. The lookup is lazy and cached in mapFragment.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // pos is the checked button's position among the group's children: 0 hides the map
                // and 1 shows it; other positions change nothing.
                pos = radioGroup.indexOfChild(view.findViewById(checkedId));
                switch (pos) {
                    case 0:
                        if (mapFragment == null) {
                            mapFragment = (MapFragment) getActivity().getFragmentManager().findFragmentById(R.id.map);
                        }
                        // With no map fragment in the layout there is nothing to show or hide, so
                        // the change is ignored.
                        if (mapFragment == null) {
                            return;
                        }
                        // Only the map's view is hidden; the fragment itself stays attached.
                        mapFragment.getView().setVisibility(View.GONE);
                        break;
                    case 1:
                        if (mapFragment == null) {
                            mapFragment = (MapFragment) getActivity().getFragmentManager().findFragmentById(R.id.map);
                        }
                        if (mapFragment == null) {
                            return;
                        }
                        mapFragment.getView().setVisibility(View.VISIBLE);
                        try {
                            if (googleMap == null) {
                                // getMap is called only once; later checks reuse the cached map.
                                googleMap = ((MapFragment) getActivity().getFragmentManager().findFragmentById(R.id.map)).getMap();
                            }
                            // Geocodes the address as typed at the moment the option is checked,
                            // not the saved one.
                            LatLng userLocation = getLocationFromAddress(getActivity(), etAddress.getText().toString().trim());
                            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                            googleMap.getUiSettings().setZoomControlsEnabled(true);
                            googleMap.getUiSettings().setZoomGesturesEnabled(true);
                            MarkerOptions options = new MarkerOptions().position(userLocation).title("Place location");
                            options.icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_map_pin));
                            googleMap.addMarker(options);
                            // moveCamera centres on the place first, then zoomTo(15) animates the
                            // zoom around that centre.
                            googleMap.moveCamera(CameraUpdateFactory.newLatLng(userLocation));
                            googleMap.animateCamera(CameraUpdateFactory.zoomTo(15));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        });
    }

    /**
     * Returns the first of up to five Geocoder matches as a LatLng, or null when the lookup yields
     * nothing.
     */
    public LatLng getLocationFromAddress(Context context, String address) {
        LatLng res = null;
        Geocoder coder = new Geocoder(context);
        List<Address> addresses;
        try {
            addresses = coder.getFromLocationName(address, 5);
            // A null list returns null at once. An empty list makes get(0) throw, and the catch
            // turns that into the same null result, as it does for a Geocoder I/O failure.
            if (addresses == null) {
                return null;
            }
            Address location = addresses.get(0);
            res = new LatLng(location.getLatitude(), location.getLongitude());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * The logo opens the system image picker; its result comes back to onActivityResult under
     * RESULT_LOAD_IMAGE.
     */
    private void onClickAction(View view) {
        ivBusinessLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(i, RESULT_LOAD_IMAGE);
            }
        });
    }

    /**
     * Resolves the picked image's content URI to a file path through the MediaStore DATA column.
     * It shows the image in the logo and sets flag to 1, so an edit sends this file.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a different request code leaves imgPath and flag as they were.
        if (requestCode == RESULT_LOAD_IMAGE && resultCode == getActivity().RESULT_OK && null != data) {
            Uri selectedImage = data.getData();
            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            Cursor cursor = getActivity().getContentResolver().query(selectedImage,
                    filePathColumn, null, null, null);
            // Only the first row is read, since a single picked URI names one image.
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            picturePath = cursor.getString(columnIndex);
            cursor.close();
            ivBusinessLogo.setLocalImageBitmap(BitmapFactory.decodeFile(picturePath));
            // imgPath is the file that uploadSignFile and updateEditBussiness send as bus_image.
            imgPath = new File(picturePath);
            flag = 1;
        }
    }

    /**
     * Checks run in a fixed order, and the first failing one shows its message and stops; the
     * request starts only when all pass. Phone numbers need at least ten characters after
     * trimming, so 12345 fails while 0123456789 passes.
     */
    public void validate() throws JSONException {
        if (ivBusinessLogo.getDrawable() == null) {
            CustomDialogManager.showOk_Dialog(getActivity(), getString(R.string.str_add_business_icon));
        } else if (TextUtils.isEmpty(etBusinessName.getText().toString().trim())) {
            CustomDialogManager.showOk_Dialog(getActivity(), getString(R.string.str_enter_business_name));
        } else if (TextUtils.isEmpty(etAddress.getText().toString().trim())) {
            CustomDialogManager.showOk_Dialog(getActivity(), getString(R.string.str_enter_business_address));
        } else if (TextUtils.isEmpty(tvBusinessCategory.getText().toString().trim())) {
            CustomDialogManager.showOk_Dialog(getActivity(), getString(R.string.str_plz_select_business_category));
        } else if (tvBusinessCategory.getText().toString().trim().matches("")) {
            CustomDialogManager.showOk_Dialog(getActivity(), getString(R.string.str_plz_select_business_category));
        } else if (TextUtils.isEmpty(etWebsite.getText().toString().trim())) {
            CustomDialogManager.showOk_Dialog(getActivity(), getString(R.string.str_enter_website));
        } else if (!(Patterns.WEB_URL.matcher(etWebsite.getText().toString().trim()).matches())) {
            CustomDialogManager.showOk_Dialog(getActivity(), getString(R.string.str_enter_valid_website));
        } else if (TextUtils.isEmpty(etPhoneNumberOne.getText().toString().trim())) {
            CustomDialogManager.showOk_Dialog(getActivity(), getString(R.string.str_enter_wrk_phn_nu1));
        } else if (etPhoneNumberOne.getText().toString().trim().length() < 10) {
            CustomDialogManager.showOk_Dialog(getActivity(), getString(R.string.str_enter_phn_nub_lmt));
        } else if (TextUtils.isEmpty(etPhoneNumberTwo.getText().toString().trim())) {
            CustomDialogManager.showOk_Dialog(getActivity(), getString(R.string.str_enter_wrk_phn_nu2));
        } else if (etPhoneNumberTwo.getText().toString().trim().length() < 10) {
            CustomDialogManager.showOk_Dialog(getActivity(), getString(R.string.str_enter_phn_nub_lmt));
        } else if (TextUtils.isEmpty(tvOpeningTime.getText().toString().trim())) {
            CustomDialogManager.showOk_Dialog(getActivity(), getString(R.string.str_plz_select_business_opening_time));
        } else if (TextUtils.isEmpty(tvClosingTime.getText().toString().trim())) {
            CustomDialogManager.showOk_Dialog(getActivity(), getString(R.string.str_plz_select_business_closing_time));
        } else {
            businessName = etBusinessName.getText().toString().trim();
            website = etWebsite.getText().toString().trim();
            address = etAddress.getText().toString().trim();
            // The category is lowercased here for creation, and this value also becomes the Places
            // types entry; validateEditBusiness keeps its case.
            businessCategory = tvBusinessCategory.getText().toString().trim().toLowerCase();
            phoneNumberOne = etPhoneNumberOne.getText().toString().trim();
            phoneNumberTwo = etPhoneNumberTwo.getText().toString().trim();
            openingTime = tvOpeningTime.getText().toString().trim();
            closingTime = tvClosingTime.getText().toString().trim();
            // Creation starts with the Places request; the backend upload follows only from that
            // request's success dialog.
            UploadToGoogleApi(businessName, address, businessCategory, website, phoneNumberOne);
        }
    }

    /**
     * Sends the form fields and the picked image as one multipart request to the create endpoint,
     * with the image under the part name bus_image. bus_place_id is read from AppSession, so
     * UploadToGoogleApi must have stored it first.
     */
    private void uploadSignFile(File file) {
        if (VolleyHelper.isNetworkAvailable(getActivity())) {
            mDialog = CustomDialogManager.showProgressDialog(getActivity());
            DataInObject object = null;
            HashMap<String, String> map = new HashMap<>();
            map.put("Authentication_token", "YOUR_AUTH_TOKEN");
            map.put("user_id", AppSession.getInstance(getActivity()).getUserID() + "");
            map.put("bus_title", businessName);
            map.put("bus_linked_with_google", "1");
            map.put("bus_website_url", website);
            map.put("bus_address", address);
            map.put("bus_category", businessCategory);
            map.put("bus_phoneno1", phoneNumberOne);
            map.put("bus_phoneno2", phoneNumberTwo);
            map.put("bus_place_id", AppSession.getInstance(getActivity()).getPlaceId());
            map.put("open_time_from", openingTime);
            map.put("close_time_to", closingTime);
            map.put("open_close_day", openCloseDay);
            if (file != null) {
                object = new DataInObject(file, Constants.WEB_BASE_URL + "pbusiness/postbusiness",
                        map, "bus_image");
            }
            NetworkCall call = new NetworkCall(getActivity());
            call.multipartUpload(object, new StringListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    super.onErrorResponse(error);
                    mDialog.dismiss();
                    if (!isAdded()) return;
                    // Any transport failure is shown as the already-added message.
                    CustomDialogManager.showOk_Dialog(getActivity(), getString(R.string.str_business_added_already));
                }

                @Override
                public void onResponse(String response) {
                    mDialog.dismiss();
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // Success is recognised only by this exact message, ignoring case; any
                        // other message shows the generic error.
                        if (jsonObject.optString("message").equalsIgnoreCase("Added Business successful.")) {
                            JSONObject object = jsonObject.getJSONArray("busDetails").getJSONObject(0);
                            bus_title = object.optString("bus_title");
                            bus_website_url = object.optString("bus_website_url");
                            bus_address = object.optString("bus_address");
                            bus_category = object.optString("bus_category");
                            bus_phoneno1 = object.optString("bus_phoneno1");
                            bus_phoneno2 = object.optString("bus_phoneno2");
                            bus_image = object.optString("bus_image");
                            // The create reply carries the business ID under id, while the fetch
                            // reply uses bus_id.
                            bus_id = object.optInt("id");

                            // Times and days come from a separate timeDetails array, and
                            // imageDetails from the top level, not from busDetails.
                            JSONObject timeDetails = jsonObject.optJSONArray("timeDetails").optJSONObject(0);
                            open_time = timeDetails.optString("open_time_from");
                            close_time = timeDetails.optString("close_time_to");
                            bus_open_close_days = timeDetails.optString("open_close_day");
                            image_details = jsonObject.optString("imageDetails");
                            AppSession.getInstance(getActivity()).setBusinessTitle(bus_title);
                            AppSession.getInstance(getActivity()).setBusinessWebUrl(bus_website_url);
                            AppSession.getInstance(getActivity()).setBusinessAddress(bus_address);
                            AppSession.getInstance(getActivity()).setBusinessCategory(bus_category);
                            AppSession.getInstance(getActivity()).setBusinessPhoneno1(bus_phoneno1);
                            AppSession.getInstance(getActivity()).setBusinessPhoneno2(bus_phoneno2);
                            // Storing the new ID makes the next onCreateView fetch this business
                            // instead of showing an empty form.
                            AppSession.getInstance(getActivity()).setBusinessID(bus_id);
                            AppSession.getInstance(getActivity()).setOpenTime(open_time);
                            AppSession.getInstance(getActivity()).setCloseTime(close_time);
                            AppSession.getInstance(getActivity()).setBusinessImg(image_details);
                            AppSession.getInstance(getActivity()).setOpenCloseDay(bus_open_close_days);

                            // Set before the isAdded check below, so it is recorded even when no
                            // dialog can be shown.
                            DataManager.getInstance().setFromPostBusiness(1);
                            // A screen left (or turned) before the reply keeps the new business
                            // above and shows nothing.
                            if (!isAdded()) return;
                            CustomDialogManager.showOkDialog_(getActivity(), getString(R.string.str_added_business), new DialogListener() {
                                @Override
                                public void onButtonClicked(int btnType) {
                                }
                            });
                        } else if (isAdded()) {
                            CustomDialogManager.showOk_Dialog(getActivity(), getString(R.string.str_something_went_wrong_try_again));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // The isAdded checks keep getString and the dialog from running on a
                        // fragment that is no longer attached.
                        if (isAdded())
                            CustomDialogManager.showOk_Dialog(getActivity(), getString(R.string.str_something_went_wrong_try_again));
                    }
                }
            });
        } else {
            CustomDialogManager.showOk_Dialog(getActivity(), getString(R.string.str_no_internet_connection));
        }
    }

    /**
     * Adds the business as a place through the Google Places add endpoint, with the device
     * position, accuracy 1, the first phone number and the category as the only type. On status
     * OK, the returned id, place_id, scope and reference go into AppSession, and the success
     * dialog's button calls uploadSignFile with imgPath. Any other status shows the
     * invalid-request dialog.
     */
    private void UploadToGoogleApi(String bus_title, String bus_address, String bus_category, String bus_website_url, String bus_phoneno1) throws JSONException {
        if (VolleyHelper.isNetworkAvailable(getActivity())) {
            mDialog = CustomDialogManager.showProgressDialog(getActivity());
            JSONObject jsonObject = new JSONObject();
            JSONObject location = new JSONObject();
            // Two GPSTracker instances are made, one for each coordinate. The position sent is the
            // device's, not the geocoded address.
            double lat = new GPSTracker(getActivity()).getLatitude();
            double longi = new GPSTracker(getActivity()).getLongitude();
            location.put("lat", lat);
            location.put("lng", longi);
            jsonObject.put("location", location);
            jsonObject.put("accuracy", 1);
            jsonObject.put("name", bus_title);
            jsonObject.put("phone_number", bus_phoneno1);
            jsonObject.put("address", bus_address);
            JSONArray jsonArray = new JSONArray();
            // types holds a single entry, the lowercased category from validate, e.g.
            // ["restaurant"].
            jsonArray.put(bus_category);
            jsonObject.put("types", jsonArray);
            jsonObject.put("website", bus_website_url);
            jsonObject.put("language", "en-IN");
            DataInObject in = new DataInObject(jsonObject, Constants.GOOGLE_API_URL + "place/add/json?key=YOUR_PLACES_API_KEY");
            NetworkCall networkCall = new NetworkCall(getActivity());
            networkCall.jsonObjectPostRequest(in, new TaskListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    super.onErrorResponse(error);
                    mDialog.dismiss();
                    if (!isAdded()) return;   // the screen was left (or turned) before the reply
                    // A failed Places call ends the flow here, so no backend upload is made.
                    CustomDialogManager.showOk_Dialog(getActivity(), getString(R.string.str_business_added_already));
                }

                @Override
                public void onResponse(JSONObject response) {
                    super.onResponse(response);
                    mDialog.dismiss();
                    // A reply that reaches a detached fragment is dropped, so no session value is
                    // written and no upload follows.
                    if (!isAdded()) return;
                    try {
                        if (response.getString("status").equalsIgnoreCase("OK")) {
                            // getString throws when any of the four keys is absent; that shows the
                            // generic error and skips the upload.
                            google_id = response.getString("id");
                            place_id = response.getString("place_id");
                            scope = response.getString("scope");
                            reference = response.getString("reference");
                            AppSession.getInstance(getActivity()).setGoogleId(google_id);
                            AppSession.getInstance(getActivity()).setPlaceId(place_id);
                            AppSession.getInstance(getActivity()).setScope(scope);
                            AppSession.getInstance(getActivity()).setReference(reference);
                            CustomDialogManager.showOkDialog_(getActivity(), getString(R.string.str_added_business_on_google_map), new DialogListener() {
                                @Override
                                public void onButtonClicked(int i) {
                                    // The backend upload starts only when the user presses the
                                    // dialog button, by which time place_id is already in
                                    // AppSession.
                                    uploadSignFile(imgPath);
                                }
                            });
                        } else {
                            CustomDialogManager.showOk_Dialog(getActivity(), getString(R.string.str_INVALID_REQUEST));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        CustomDialogManager.showOk_Dialog(getActivity(), getString(R.string.str_something_went_wrong_try_again));
                    }
                }
            });
        } else {
            CustomDialogManager.showOk_Dialog(getActivity(), getString(R.string.str_no_internet_connection));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Sets the action bar title each time this screen comes back to the front.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((BaseActivity) getActivity()).setActionbarTitle("My Business");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The layout's map is a fragment of the activity: it goes with this view, so that the
        // layout can be inflated again when My Business is reopened in the same activity.
        android.app.Fragment map = getActivity().getFragmentManager().findFragmentById(R.id.map);
        // isDestroyed keeps the transaction from running while the whole activity is going away.
        if (map != null && !getActivity().isDestroyed()) {
            // commitAllowingStateLoss lets the removal go through even after the activity has
            // saved its state. executePendingTransactions applies it now rather than on a later
            // pass, so a new inflate finds no leftover fragment with that id.
            getActivity().getFragmentManager().beginTransaction().remove(map).commitAllowingStateLoss();
            getActivity().getFragmentManager().executePendingTransactions();
        }
        // The categories underneath get their title back, without this screen's edit and done icons.
        ((BaseActivity) getActivity()).setActionbarTitle("Categories");
        ((BaseActivity) getActivity()).hideEditIcon();
        ((BaseActivity) getActivity()).hideDoneIcon();
    }

    /**
     * Routes clicks by view id; a JSONException from either validation is only printed.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvOpeningTime:
                setTime(tvOpeningTime);
                break;
            case R.id.tvClosingTime:
                setTime(tvClosingTime);
                break;
            case R.id.btnRegister:
                try {
                    validate();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.btnUpdate:
                try {
                    validateEditBusiness();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Runs the same checks in the same order as validate, for the update path. The logo check
     * returns early, and imgPath is chosen before the other checks run: the picked file when flag
     * is 1, otherwise a File built from the stored business image value.
     */
    public void validateEditBusiness() throws JSONException {
        if (ivBusinessLogo.getDrawable() == null) {
            CustomDialogManager.showOk_Dialog(getActivity(), getString(R.string.str_add_business_icon));
            return;
        }
        // No new image picked: reuse the stored business image
        if (flag == 0) {
            // getBusinessImg holds the imageDetails string from the last reply, so the File is
            // built with that string as its path.
            imgPath = new File(AppSession.getInstance(getActivity()).getBusinessImg());
        }
        if (TextUtils.isEmpty(etBusinessName.getText().toString().trim())) {
            CustomDialogManager.showOk_Dialog(getActivity(), getString(R.string.str_enter_business_name));
        } else if (TextUtils.isEmpty(etAddress.getText().toString().trim())) {
            CustomDialogManager.showOk_Dialog(getActivity(), getString(R.string.str_enter_business_address));
        } else if (TextUtils.isEmpty(tvBusinessCategory.getText().toString().trim())) {
            CustomDialogManager.showOk_Dialog(getActivity(), getString(R.string.str_plz_select_business_category));
        } else if (tvBusinessCategory.getText().toString().trim().matches("")) {
            CustomDialogManager.showOk_Dialog(getActivity(), getString(R.string.str_plz_select_business_category));
        } else if (TextUtils.isEmpty(etWebsite.getText().toString().trim())) {
            CustomDialogManager.showOk_Dialog(getActivity(), getString(R.string.str_enter_website));
        } else if (!(Patterns.WEB_URL.matcher(etWebsite.getText().toString().trim()).matches())) {
            CustomDialogManager.showOk_Dialog(getActivity(), getString(R.string.str_enter_valid_website));
        } else if (TextUtils.isEmpty(etPhoneNumberOne.getText().toString().trim())) {
            CustomDialogManager.showOk_Dialog(getActivity(), getString(R.string.str_enter_wrk_phn_nu1));
        } else if (etPhoneNumberOne.getText().toString().trim().length() < 10) {
            CustomDialogManager.showOk_Dialog(getActivity(), getString(R.string.str_enter_phn_nub_lmt));
        } else if (TextUtils.isEmpty(etPhoneNumberTwo.getText().toString().trim())) {
            CustomDialogManager.showOk_Dialog(getActivity(), getString(R.string.str_enter_wrk_phn_nu2));
        } else if (etPhoneNumberTwo.getText().toString().trim().length() < 10) {
            CustomDialogManager.showOk_Dialog(getActivity(), getString(R.string.str_enter_phn_nub_lmt));
        } else if (TextUtils.isEmpty(tvOpeningTime.getText().toString().trim())) {
            CustomDialogManager.showOk_Dialog(getActivity(), getString(R.string.str_plz_select_business_opening_time));
        } else if (TextUtils.isEmpty(tvClosingTime.getText().toString().trim())) {
            CustomDialogManager.showOk_Dialog(getActivity(), getString(R.string.str_plz_select_business_closing_time));
        } else {
            businessName = etBusinessName.getText().toString().trim();
            website = etWebsite.getText().toString().trim();
            address = etAddress.getText().toString().trim();
            // Unlike validate, the category is sent with the case shown in the view.
            businessCategory = tvBusinessCategory.getText().toString().trim();
            phoneNumberOne = etPhoneNumberOne.getText().toString().trim();
            phoneNumberTwo = etPhoneNumberTwo.getText().toString().trim();
            openingTime = tvOpeningTime.getText().toString().trim();
            closingTime = tvClosingTime.getText().toString().trim();
            // Edits go straight to the backend; no Places request is made, and the stored place_id
            // is sent again.
            updateEditBussiness(imgPath);
        }
    }

    /**
     * Sends the form and imgPath to the edit endpoint as a multipart request, adding bus_id from
     * AppSession to name the business. A success reply is written into AppSession the same way as
     * after creation.
     */
    private void updateEditBussiness(File file) {
        if (VolleyHelper.isNetworkAvailable(getActivity())) {
            mDialog = CustomDialogManager.showProgressDialog(getActivity());
            DataInObject object = null;
            HashMap<String, String> map = new HashMap<>();
            map.put("Authentication_token", "YOUR_AUTH_TOKEN");
            map.put("bus_id", AppSession.getInstance(getActivity()).getBusinessID() + "");
            map.put("user_id", AppSession.getInstance(getActivity()).getUserID() + "");
            map.put("bus_title", businessName);
            map.put("bus_linked_with_google", "1");
            map.put("bus_website_url", website);
            map.put("bus_address", address);
            map.put("bus_category", businessCategory);
            map.put("bus_phoneno1", phoneNumberOne);
            map.put("bus_phoneno2", phoneNumberTwo);
            map.put("bus_place_id", AppSession.getInstance(getActivity()).getPlaceId());
            map.put("open_time_from", openingTime);
            map.put("close_time_to", closingTime);
            map.put("open_close_day", openCloseDay);
            if (file != null) {
                object = new DataInObject(file, Constants.WEB_BASE_URL + "pbusiness/editPostBusiness",
                        map, "bus_image");
            }
            NetworkCall call = new NetworkCall(getActivity());
            call.multipartUpload(object, new StringListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    super.onErrorResponse(error);
                    mDialog.dismiss();
                    if (!isAdded()) return;   // the screen was left (or turned) before the reply
                    // Any transport failure is shown as the invalid-details message.
                    CustomDialogManager.showOk_Dialog(getActivity(), getString(R.string.str_plz_enter_valid_details));
                }

                @Override
                public void onResponse(String response) {
                    mDialog.dismiss();
                    // The isAdded check comes before parsing here, so a detached fragment stores
                    // nothing from the edit reply.
                    if (!isAdded()) return;
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // The expected message comes from a string resource here and is compared
                        // ignoring case, whereas creation compares with a literal.
                        if (jsonObject.optString("message").equalsIgnoreCase(getString(R.string.str_business_updated))) {
                            JSONObject object = jsonObject.getJSONArray("busDetails").getJSONObject(0);
                            bus_title = object.optString("bus_title");
                            bus_website_url = object.optString("bus_website_url");
                            bus_address = object.optString("bus_address");
                            bus_category = object.optString("bus_category");
                            bus_phoneno1 = object.optString("bus_phoneno1");
                            bus_phoneno2 = object.optString("bus_phoneno2");
                            bus_image = object.optString("bus_image");
                            bus_id = object.optInt("id");

                            JSONObject timeDetails = jsonObject.optJSONArray("timeDetails").optJSONObject(0);
                            open_time = timeDetails.optString("open_time_from");
                            close_time = timeDetails.optString("close_time_to");
                            bus_open_close_days = timeDetails.optString("open_close_day");
                            image_details = jsonObject.optString("imageDetails");
                            AppSession.getInstance(getActivity()).setBusinessTitle(bus_title);
                            AppSession.getInstance(getActivity()).setBusinessWebUrl(bus_website_url);
                            AppSession.getInstance(getActivity()).setBusinessAddress(bus_address);
                            AppSession.getInstance(getActivity()).setBusinessCategory(bus_category);
                            AppSession.getInstance(getActivity()).setBusinessPhoneno1(bus_phoneno1);
                            AppSession.getInstance(getActivity()).setBusinessPhoneno2(bus_phoneno2);
                            // The ID from the reply replaces the stored one.
                            AppSession.getInstance(getActivity()).setBusinessID(bus_id);
                            AppSession.getInstance(getActivity()).setOpenTime(open_time);
                            AppSession.getInstance(getActivity()).setCloseTime(close_time);
                            AppSession.getInstance(getActivity()).setBusinessImg(image_details);
                            AppSession.getInstance(getActivity()).setOpenCloseDay(bus_open_close_days);

                            DataManager.getInstance().setFromPostBusiness(1);
                            CustomDialogManager.showOkDialog_(getActivity(), getString(R.string.str_updated_business), new DialogListener() {
                                @Override
                                public void onButtonClicked(int btnType) {
                                }
                            });
                        } else {
                            CustomDialogManager.showOk_Dialog(getActivity(), getString(R.string.str_something_went_wrong_try_again));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        CustomDialogManager.showOk_Dialog(getActivity(), getString(R.string.str_something_went_wrong_try_again));
                    }
                }
            });
        } else {
            CustomDialogManager.showOk_Dialog(getActivity(), getString(R.string.str_no_internet_connection));
        }
    }

    /**
     * Opens a 24-hour time picker that starts at the current time and writes the choice into the
     * given view as hour:minute without zero padding, so 09:05 appears as 9:5.
     */
    public void setTime(final TextView tvTime) {
        final Calendar c = Calendar.getInstance();
        int mHour = c.get(Calendar.HOUR_OF_DAY);
        int mMinute = c.get(Calendar.MINUTE);
        TimePickerDialog mTimePicker;
        mTimePicker = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                tvTime.setText(selectedHour + ":" + selectedMinute);
            }
        }, mHour, mMinute, true);
        mTimePicker.setTitle("Select Time");
        mTimePicker.show();
    }
}
