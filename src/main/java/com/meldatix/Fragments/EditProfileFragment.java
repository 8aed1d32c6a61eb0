/*
 * Shows the signed-in user's profile from the session and sends edits back to the server. init
 * fills first name, email, phone and user name from the session and locks email and user name, so
 * only first name and phone can change. A tap on the update button runs validate(), whose checks
 * stop at the first failure; signUP then posts the whole profile. It takes password, country,
 * state, city and user id from the session rather than the screen. On status 1 the session is
 * overwritten with the field values and a confirmation dialog closes the host activity.
 */
package com.meldatix.Fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.VolleyError;
import com.meldatix.Activities.BaseActivity;
import com.meldatix.Interfaces.DialogListener;
import com.meldatix.R;
import com.meldatix.Utils.AppSession;
import com.meldatix.Utils.Constants;
import com.meldatix.Utils.CustomDialogManager;
import com.meldatix.Utils.GPSTracker;
import com.meldatix.volleyjolly.DataInObject;
import com.meldatix.volleyjolly.NetworkCall;
import com.meldatix.volleyjolly.TaskListener;
import com.meldatix.volleyjolly.VolleyHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class EditProfileFragment extends Fragment {
    EditText etPassword, etConfirm_password, etFName, etLName, etEmail, etPhone,
            etUserName, etCity, etState, etCountry;
    Button btnUpdateProfile;
    public String pswd;
    View view;
    Dialog mDialog;
    String firstname = "", lastname = "", contactEmail = "", phoneNumber = "", city1 = "", state1 = "", country1 = "";

    public EditProfileFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets this fragment take part in the host's options menu.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated root is kept in a field as well as passed to init and onClickAction.
        view = inflater.inflate(R.layout.fragment_edit_profile, container, false);
        init(view);
        onClickAction(view);
        return view;
    }

    private void init(View view) {
        btnUpdateProfile = (Button) view.findViewById(R.id.btnUpdateProfile);
        etFName = (EditText) view.findViewById(R.id.etFName);
        etEmail = (EditText) view.findViewById(R.id.etEmail);
        etPhone = (EditText) view.findViewById(R.id.etPhone);
        etUserName = (EditText) view.findViewById(R.id.etUserName);
        etState = (EditText) view.findViewById(R.id.etState);

        etFName.setText(AppSession.getInstance(getActivity()).getFname());
        // Each setSelection puts the cursor after the preloaded text, so typing continues at the
        // end.
        etFName.setSelection(etFName.getText().length());
        etEmail.setText(AppSession.getInstance(getActivity()).getEmail());
        etEmail.setSelection(etEmail.getText().length());
        etPhone.setText(AppSession.getInstance(getActivity()).getPhoneNumber());
        etPhone.setSelection(etPhone.getText().length());
        etUserName.setText(AppSession.getInstance(getActivity()).getUserProfile());
        etUserName.setSelection(etUserName.getText().length());
        // Email and user name are shown but read-only, so the values sent back are the ones loaded
        // from the session.
        etEmail.setEnabled(false);
        etEmail.setClickable(false);

        etUserName.setEnabled(false);
        etUserName.setClickable(false);
    }

    private void onClickAction(View view) {

        btnUpdateProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    validate();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void validate() throws JSONException {
        // Checks run in order (first name, phone present, phone length), and only the first
        // failure is shown.
        if (TextUtils.isEmpty(etFName.getText().toString().trim())) {
            CustomDialogManager.showOk_Dialog(getActivity(), getString(R.string.str_enter_fname));
        } else if (TextUtils.isEmpty(etPhone.getText().toString().trim())) {
            CustomDialogManager.showOk_Dialog(getActivity(), getString(R.string.str_enter_phone_number));
        } else if (etPhone.getText().toString().trim().length() < 10) {
            CustomDialogManager.showOk_Dialog(getActivity(), getString(R.string.str_enter_phn_nub_lmt));
        } else {
            GPSTracker gpsTracker = new GPSTracker(getActivity());
            final double myLat = gpsTracker.getLatitude();
            final double myLng = gpsTracker.getLongitude();
            // Last name, password, confirm password, country and state are passed as empty
            // strings; the request takes its lastName from this empty argument.
            signUP(etFName.getText().toString().trim(), "" ,
                    etEmail.getText().toString().trim(), etPhone.getText().toString().trim(), etUserName.getText().toString().trim(), "", "", "", "", myLat, myLng);
        }
    }

    /**
     * Reuses the registration endpoint and adds the session's user id as a string alongside the
     * profile fields.
     */
    private void signUP(String fname, String lname, String email, String phone, String uname, String pswd, String confirmPassword, String country, String state, final double myLat, final double myLng) throws JSONException {
        if (VolleyHelper.isNetworkAvailable(getActivity())) {
            mDialog = CustomDialogManager.showProgressDialog(getActivity());

            JSONObject data = new JSONObject();
            data.put("firstName", fname);
            data.put("lastName", lname);
            data.put("email", email);
            data.put("mobileNumber", phone);
            // Password, country, state and city are copied from the session as stored, since this
            // screen has no fields for them.
            data.put("userPWD", AppSession.getInstance(getContext()).getPassword());
            data.put("countryID", AppSession.getInstance(getContext()).getCountry());
            data.put("stateID", AppSession.getInstance(getContext()).getState());
            data.put("city", AppSession.getInstance(getContext()).getCity());
            data.put("userID", String.valueOf(AppSession.getInstance(getContext()).getUserID()));
            // Address and zip code are sent as a single space and photo as an empty string.
            data.put("address", " ");
            data.put("zipCode", " ");
            data.put("photo", "");

            DataInObject dio = new DataInObject(data, Constants.WEB_BASE_URL + "user/registration");
            new NetworkCall(getActivity()).jsonObjectPostRequest(dio, new TaskListener() {
                @Override
                public void onResponse(JSONObject jObject) {
                    super.onResponse(jObject);
                    // The spinner is dismissed before the attachment check, so it closes even when
                    // the screen is gone.
                    mDialog.dismiss();
                    if (!isAdded()) return;   // the screen was left (or turned) before the reply
                    try {
                        // Only a status of exactly 1 counts as success; any other value shows the
                        // generic error.
                        if (jObject.getInt("status") == 1) {
                            // The session is refreshed from the on-screen fields, not from the
                            // server reply.
                            AppSession.getInstance(getActivity()).setFname(etFName.getText().toString().trim());
                            AppSession.getInstance(getActivity()).setEmail(etEmail.getText().toString().trim());
                            AppSession.getInstance(getActivity()).setUserProfile(etUserName.getText().toString().trim());
                            AppSession.getInstance(getActivity()).setPhoneNumber(etPhone.getText().toString().trim());

                            // Whichever button type is reported, the listener finishes the host
                            // activity.
                            CustomDialogManager.showOkDialog_(getActivity(), getString(R.string.str_profile_updated), new DialogListener() {
                                @Override
                                public void onButtonClicked(int type) {
                                    getActivity().finish();
                                }
                            });
                        } else {
                            CustomDialogManager.showOk_Dialog(getActivity(), getString(R.string.str_something_went_wrong_try_again));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A missing or malformed status lands here and shows the same error as a
                        // non-1 status.
                        CustomDialogManager.showOk_Dialog(getActivity(), getString(R.string.str_something_went_wrong_try_again));
                    }
                }

                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    super.onErrorResponse(volleyError);
                    mDialog.dismiss();
                    // Skipped once the fragment is detached, since getString would need an
                    // attached context.
                    if (!isAdded()) return;
                    CustomDialogManager.showOk_Dialog(getActivity(), getString(R.string.str_something_went_wrong_try_again));
                }


            });
        } else {
            CustomDialogManager.showOk_Dialog(getActivity(), getString(R.string.str_no_internet_connection));
        }
    }

    @Override
    public void onResume() {
        // The title cast requires the host activity to be a BaseActivity.
        super.onResume();
        ((BaseActivity) getActivity()).setActionbarTitle("Edit Profile");
    }
}
