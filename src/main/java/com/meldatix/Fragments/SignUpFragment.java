/*
 * Collects a new user's registration details, checks them on the device and against the server,
 * then submits them. When the email or user-name field loses focus, a POST to the matching verify
 * endpoint sets isEmailAvailable or isUserNameAvailable. The sign-up button runs validate, which
 * checks each field in order and calls signUP only once both flags are true. signUP posts the form
 * and, on status 1, stores the entered details in AppSession. After the success dialog is
 * dismissed, it opens OTP verification for the entered email and finishes the host activity.
 * Country and state fields get suggestion lists from JSON held in the session.
 */
package com.meldatix.Fragments;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.meldatix.Activities.ActivityVerifyOTP;
import com.meldatix.Activities.LoginActivity;
import com.meldatix.Interfaces.DialogListener;
import com.meldatix.R;
import com.meldatix.Utils.AppDataHolderNoFlushOnLogOut;
import com.meldatix.Utils.AppSession;
import com.meldatix.Utils.Constants;
import com.meldatix.Utils.CustomDialogManager;
import com.meldatix.Utils.GPSTracker;
import com.meldatix.Utils.Helper;
import com.meldatix.Utils.JsonHelper;
import com.meldatix.Utils.PasswordEncryptionHelper;
import com.meldatix.Utils.PasswordHelper;
import com.meldatix.volleyjolly.DataInObject;
import com.meldatix.volleyjolly.NetworkCall;
import com.meldatix.volleyjolly.TaskListener;
import com.meldatix.volleyjolly.VolleyHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the click listener for the old-user and terms text views, while the sign-up
 * button uses a separate anonymous listener set up in onClickAction.
 */
public class SignUpFragment extends Fragment implements View.OnClickListener
{
    EditText etFName, etEmail, etUserName, etPhone, etLName, etPassword, etConfirm_password, etCity;
    private AutoCompleteTextView etState, etCountry;
    /**
     * Both availability flags start false and become true only when the matching verify request
     * returns status 1. Any other status, an unreadable reply, or never leaving the field keeps
     * sign-up blocked.
     */
    private boolean isEmailAvailable = false;
    private boolean isUserNameAvailable = false;
    Button btnSignUp;
    View view;
    /**
     * Holds the most recently shown progress dialog; each request overwrites it and that request's
     * callbacks dismiss it.
     */
    Dialog mDialog;
    CheckBox cbterms_conditions;
    TextView tvterms_conditions, tvOldUser;

    /**
     * Set to the trimmed password inside validate just before it is compared with the confirmation
     * text.
     */
    public String pswd;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The view is inflated without attaching it to the container, because the fragment manager
        // adds the returned view itself.
        view = inflater.inflate(R.layout.sign_up_fragment, container, false);
        // init must run before onClickAction, because onClickAction sets a listener on btnSignUp,
        // which is only looked up in init.
        init(view);
        onClickAction(view);
        return view;
    }

    private void init(View v)
    {
        tvOldUser = (TextView) v.findViewById(R.id.tvOldUser);
        tvterms_conditions = (TextView) v.findViewById(R.id.tvterms_conditions);
        cbterms_conditions = (CheckBox) v.findViewById(R.id.cbterms_conditions);
        btnSignUp = (Button) v.findViewById(R.id.btnSignUp);
        etFName = (EditText) v.findViewById(R.id.etFName);
        etLName = (EditText) v.findViewById(R.id.etLName);
        etEmail = (EditText) v.findViewById(R.id.etEmail);
        etPhone = (EditText) v.findViewById(R.id.etPhone);
        etUserName = (EditText) v.findViewById(R.id.etUserName);
        etPassword = (EditText) v.findViewById(R.id.etPassword);
        etState = (AutoCompleteTextView) v.findViewById(R.id.etState);
        etCountry = (AutoCompleteTextView) v.findViewById(R.id.etCountry);
        etCity = (EditText) v.findViewById(R.id.etCity);
        etConfirm_password = (EditText) v.findViewById(R.id.etConfirm_password);

        // Only these two views route clicks to this fragment's onClick; the focus and button
        // listeners are separate anonymous classes.
        tvOldUser.setOnClickListener(this);
        tvterms_conditions.setOnClickListener(this);

        ArrayAdapter<String> adapter;

        // Both suggestion arrays come from JSON strings stored in AppDataHolderNoFlushOnLogOut and
        // pass through the same JsonHelper method. A null result leaves that field without an
        // adapter, so it still takes free text but shows no dropdown.
        final String[] countryJsonArray = JsonHelper.getListOFCountries(AppDataHolderNoFlushOnLogOut.getSession(getContext()).
                getCountryJsonArray());
        final String[] stateJsonArray = JsonHelper.getListOFCountries(AppDataHolderNoFlushOnLogOut.getSession(getContext()).
                getStateJsonArray());

        if (countryJsonArray != null)
        {
            adapter = new ArrayAdapter<>(getContext(), R.layout.spinner_item, countryJsonArray);
            // Widens the suggestion dropdown to the full display width in pixels instead of the
            // field's width.
            etCountry.setDropDownWidth(getResources().getDisplayMetrics().widthPixels);
            etCountry.setAdapter(adapter);
        }
        if (stateJsonArray != null)
        {
            adapter = new ArrayAdapter<>(getContext(), R.layout.spinner_item, stateJsonArray);
            etState.setDropDownWidth(getResources().getDisplayMetrics().widthPixels);
            etState.setAdapter(adapter);
        }


        // When focus leaves the email field, the trimmed text goes to the server only if
        // Helper.validateEmail accepts it. Malformed input triggers no request and leaves
        // isEmailAvailable as it was.
        etEmail.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (!hasFocus)
                {
                    String email = etEmail.getText().toString().trim();
                    if (Helper.validateEmail(email))
                    {
                        verifyEmailId(email);
                    }
                }
            }
        });
        // Same pattern for the user name, except that any non-empty trimmed text is enough to
        // trigger the server check.
        etUserName.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (!hasFocus)
                {
                    String userName = etUserName.getText().toString().trim();
                    if (!TextUtils.isEmpty(userName))
                    {
                        verifyUserName(userName);
                    }
                }
            }
        });
    }

    /**
     * Posts {"userName": value} to user/VerifyUserName while a progress dialog shows. Status 1
     * marks the name free, and any other status shows the already-exists dialog. A missing or
     * unreadable status lands in the inner catch and clears the flag. An error response only
     * dismisses the dialog and leaves the flag unchanged.
     */
    private void verifyUserName(String userName)
    {
        // Without a network only a dialog is shown and no request is made, so isUserNameAvailable
        // keeps its previous value.
        if (VolleyHelper.isNetworkAvailable(getActivity()))
        {
            try
            {
                mDialog = CustomDialogManager.showProgressDialog(getActivity());
                JSONObject mJsonObject = new JSONObject();
                mJsonObject.put("userName", userName);
                DataInObject dataInObject = new DataInObject(mJsonObject, Constants.WEB_BASE_URL + "user/VerifyUserName");
                NetworkCall networkCall = new NetworkCall(getActivity());
                networkCall.jsonObjectPostRequest(dataInObject, new TaskListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        super.onErrorResponse(error);
                        if (mDialog != null)
                            mDialog.dismiss();
                    }

                    @Override
                    public void onResponse(JSONObject response)
                    {
                        super.onResponse(response);
                        if (mDialog != null)
                            mDialog.dismiss();

                        try
                        {
                            if (response.getInt("status") == 1)
                            {
                                isUserNameAvailable = true;
                            } else
                            {
                                isUserNameAvailable = false;
                                CustomDialogManager.showOk_Dialog(getActivity(), getString(R.string.str_user_name_already_exist));
                            }

                        } catch (Exception e)
                        {
                            isUserNameAvailable = false;
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception e)
            {
                // Reached when building or sending the request throws, for example a JSONException
                // from put. The progress dialog is dismissed here so it does not stay on screen.
                e.printStackTrace();
                if (mDialog != null)
                    mDialog.dismiss();
            }
        } else
        {
            CustomDialogManager.showOk_Dialog(getActivity(), getString(R.string.str_no_internet_connection));
        }
    }

    /**
     * Mirrors verifyUserName, but posts {"email": value} to user/VerifyEmail and drives
     * isEmailAvailable instead.
     */
    private void verifyEmailId(String emailID)
    {
        if (VolleyHelper.isNetworkAvailable(getActivity()))
        {
            try
            {
                mDialog = CustomDialogManager.showProgressDialog(getActivity());
                JSONObject mJsonObject = new JSONObject();
                mJsonObject.put("email", emailID);
                DataInObject dataInObject = new DataInObject(mJsonObject, Constants.WEB_BASE_URL + "user/VerifyEmail");
                NetworkCall networkCall = new NetworkCall(getActivity());
                networkCall.jsonObjectPostRequest(dataInObject, new TaskListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        super.onErrorResponse(error);
                        if (mDialog != null)
                            mDialog.dismiss();
                    }

                    @Override
                    public void onResponse(JSONObject response)
                    {
                        super.onResponse(response);
                        if (mDialog != null)
                            mDialog.dismiss();
                        try
                        {
                            if (response.getInt("status") == 1)
                            {
                                isEmailAvailable = true;
                            } else
                            {
                                isEmailAvailable = false;
                                CustomDialogManager.showOk_Dialog(getActivity(), getString(R.string.str_email_addrs_already_exist));
                            }
                        } catch (Exception e)
                        {
                            isEmailAvailable = false;
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception e)
            {
                e.printStackTrace();
                if (mDialog != null)
                    mDialog.dismiss();
            }
        } else
        {
            CustomDialogManager.showOk_Dialog(getActivity(), getString(R.string.str_no_internet_connection));
        }
    }

    private void onClickAction(View view)
    {
        // validate can throw JSONException while signUP builds the request body; the listener only
        // prints it, so the user sees no message in that case.
        btnSignUp.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    validate();
                } catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Checks fields from top to bottom and stops at the first failure, so exactly one dialog
     * appears. For example, with the first name filled and the last name blank, only the last-name
     * message shows, whatever else is wrong. Every check uses trimmed text.
     */
    public void validate() throws JSONException
    {
        if (TextUtils.isEmpty(etFName.getText().toString().trim()))//First Name
        {
            CustomDialogManager.showOk_Dialog(getActivity(), getString(R.string.str_enter_fname));
        } else if (TextUtils.isEmpty(etLName.getText().toString().trim()))//Last Name
        {
            CustomDialogManager.showOk_Dialog(getActivity(), getString(R.string.str_enter_lname));
        } else if (TextUtils.isEmpty(etEmail.getText().toString().trim()))//Email
        {
            CustomDialogManager.showOk_Dialog(getActivity(), getString(R.string.str_enter_email));
        } else if (!Helper.validateEmail(etEmail.getText().toString().trim()))//Email format
        {
            CustomDialogManager.showOk_Dialog(getActivity(), getString(R.string.str_enter_valid_email));
        } else if (TextUtils.isEmpty(etPhone.getText().toString().trim()))//Phone Number
        {
            CustomDialogManager.showOk_Dialog(getActivity(), getString(R.string.str_enter_phone_number));
        } else if (etPhone.getText().toString().trim().length() < 10)//Phone limit
        {
            // Only a minimum length is checked: a trimmed entry of 9 characters shows this
            // message, while 10 or more passes.
            CustomDialogManager.showOk_Dialog(getActivity(), getString(R.string.str_enter_phn_nub_lmt));
        } else if (TextUtils.isEmpty(etUserName.getText().toString().trim())) //UserName
        {
            CustomDialogManager.showOk_Dialog(getActivity(), getString(R.string.str_enter_username));
        } else if (TextUtils.isEmpty(etCountry.getText().toString().trim())) //Country
        {
            CustomDialogManager.showOk_Dialog(getActivity(), getString(R.string.plz_enter_country_name));
        } else if (TextUtils.isEmpty(etState.getText().toString().trim())) //State
        {
            CustomDialogManager.showOk_Dialog(getActivity(), getString(R.string.plz_enter_state_name));
        } else if (TextUtils.isEmpty(etCity.getText().toString().trim())) //City
        {
            CustomDialogManager.showOk_Dialog(getActivity(), getString(R.string.plz_enter_city_name));
        } else if (TextUtils.isEmpty(etPassword.getText().toString().trim()))//Password
        {
            CustomDialogManager.showOk_Dialog(getActivity(), getString(R.string.str_enter_password));
        } else if (!PasswordHelper.isValidPassword(etPassword.getText().toString().trim()))
        {
            // Whether the password is acceptable is decided entirely by
            // PasswordHelper.isValidPassword on the trimmed text.
            CustomDialogManager.showOk_Dialog(getActivity(), getString(R.string.please_enter_valid_password));
        } else if (TextUtils.isEmpty(etConfirm_password.getText().toString().trim()))
        {
            CustomDialogManager.showOk_Dialog(getActivity(), getString(R.string.plz_enter_confirm_password_));
        } else
        {
            pswd = etPassword.getText().toString().trim();
            // Both sides are trimmed before an exact, case-sensitive comparison, so "abc1" and
            // "abc1 " match but "Abc1" and "abc1" do not.
            if (etConfirm_password.getText().toString().trim().equals(pswd))
            {
                if (!cbterms_conditions.isChecked())
                {
                    CustomDialogManager.showOk_Dialog(getActivity(), getString(R.string.plz_confirm_wid_terms_and_conditions));
                } else
                {

                    // The location is read only after every field and the terms checkbox have
                    // passed, immediately before the availability check.
                    GPSTracker gps = new GPSTracker(getActivity());
                    double latitude = gps.getLatitude();
                    double longitude = gps.getLongitude();
                    // Both flags come from the earlier focus-change checks. If either check never
                    // ran or reported the value as taken, the fixed message below is shown instead
                    // of submitting.
                    if (isEmailAvailable && isUserNameAvailable)
                    {
                        signUP(etFName.getText().toString().trim(),
                                etLName.getText().toString().trim(),
                                etEmail.getText().toString().trim(),
                                etPhone.getText().toString().trim(),
                                etUserName.getText().toString().trim(),
                                etPassword.getText().toString().trim(),
                                etCountry.getText().toString().trim(),
                                etState.getText().toString().trim(),
                                etCity.getText().toString().trim(),
                                latitude, longitude);

                    } else
                        CustomDialogManager.showOk_Dialog(getActivity(), "Username or Email already exist");
                }
            } else
            {
                CustomDialogManager.showOk_Dialog(getActivity(), getString(R.string.plz_enter_correct_confirm_password));
            }


        }


    }

    /**
     * Sign Up to Registration
     *
     * @param FName
     * @param LName
     * @param email
     * @param phoneNumber
     * @throws JSONException
     */
    private void signUP(String FName, String LName, String email, String phoneNumber,
                        String userName, String password, String country, String state,
                        String city, double lat, double lng) throws JSONException
    {
        // Without a network only a dialog is shown. Otherwise the progress dialog is stored in
        // mDialog before the request, so both callbacks below can dismiss it.
        if (VolleyHelper.isNetworkAvailable(getActivity()))
        {
            mDialog = CustomDialogManager.showProgressDialog(getActivity());
            JSONObject mJsonObject = new JSONObject();
            mJsonObject.put("firstName", FName);
            mJsonObject.put("lastName", LName);
            mJsonObject.put("email", email);
            mJsonObject.put("mobileNumber", phoneNumber);
            // The password is passed through PasswordEncryptionHelper.get_SHA_512_SecurePassword,
            // and only that returned value is put in the request body.
            mJsonObject.put("userPWD", PasswordEncryptionHelper.get_SHA_512_SecurePassword(password));
            mJsonObject.put("userName", userName);
            // The text typed into the country and state fields is sent under the countryID and
            // stateID keys.
            mJsonObject.put("countryID", country);
            mJsonObject.put("stateID", state);
            mJsonObject.put("city", city);
            // The remaining keys carry fixed values: userID "0", address and zipCode a single
            // space, and photo an empty string.
            mJsonObject.put("userID", "0");
            mJsonObject.put("address", " ");
            mJsonObject.put("zipCode", " ");
            mJsonObject.put("photo", "");
            DataInObject inObject = new DataInObject(mJsonObject, Constants.WEB_BASE_URL + "user/registration");
            NetworkCall networkCall = new NetworkCall(getActivity());
            networkCall.jsonObjectPostRequest(inObject, new TaskListener()
            {
                @Override
                public void onErrorResponse(VolleyError error)
                {
                    super.onErrorResponse(error);
                    mDialog.dismiss();
                    if (!isAdded()) return;   // the screen was left (or turned) before the reply
                    // Every Volley error, whatever its cause, is reported to the user with the
                    // email-already-exists text.
                    CustomDialogManager.showOk_Dialog(getActivity(), getString(R.string.str_email_addrs_already_exist));
                }

                @Override
                public void onResponse(JSONObject response)
                {
                    super.onResponse(response);
                    mDialog.dismiss();
                    if (!isAdded()) return;
                    try
                    {
                        // Only status 1 counts as success. Any other value shows the generic retry
                        // message, and a missing status reaches the same message through the
                        // catch.
                        if (response.getInt("status") == 1)
                        {
                            //Save Login Data
                            AppSession.getInstance(getActivity()).setFname(etFName.getText().toString().trim());
                            // The values saved here are read again from the fields when the reply
                            // arrives, rather than taken from the request that was sent.
                            AppSession.getInstance(getActivity()).setLname(etLName.getText().toString().trim());
                            AppSession.getInstance(getActivity()).setEmail(etEmail.getText().toString().trim());
                            AppSession.getInstance(getActivity()).setUserProfile(etUserName.getText().toString().trim());
                            // The session receives the trimmed plain field text, not the hashed
                            // value that was sent to the server.
                            AppSession.getInstance(getActivity()).setPassword(etPassword.getText().toString().trim());
                            AppSession.getInstance(getActivity()).setPhoneNumber(etPhone.getText().toString().trim());
                            //Go to OTP verification
                            CustomDialogManager.showOkDialog_(getActivity(), getString(R.string.str_sign_up_successfully),
                                    new DialogListener()
                                    {
                                        @Override
                                        public void onButtonClicked(int type)
                                        {
                                            // The intent reads the email before clearData runs,
                                            // because clearData empties etEmail and reading it
                                            // afterwards would pass an empty email to
                                            // ActivityVerifyOTP.
                                            Intent intent = new Intent(getContext(), ActivityVerifyOTP.class);
                                            intent.putExtra("email", etEmail.getText().toString().trim());
                                            getActivity().startActivity(intent);
                                            clearData();
                                            // Finishing the host activity removes the sign-up
                                            // screen from the back stack, so going back from OTP
                                            // verification does not return here.
                                            getActivity().finish();
                                        }
                                    });
                        } else
                        {
                            CustomDialogManager.showOk_Dialog(getActivity(), getString(R.string.str_something_went_wrong_try_again));
                        }
                    } catch (JSONException e)
                    {
                        e.printStackTrace();
                        CustomDialogManager.showOk_Dialog(getActivity(), getString(R.string.str_something_went_wrong_try_again));
                    }
                }
            });
        } else
        {
            CustomDialogManager.showOk_Dialog(getActivity(), getString(R.string.str_no_internet_connection));
        }
    }


    /**
     * Empties all ten text fields. The terms checkbox and the two availability flags keep their
     * current values.
     */
    public void clearData()
    {
        etFName.setText("");
        etLName.setText("");
        etEmail.setText("");
        etPhone.setText("");
        etUserName.setText("");
        etPassword.setText("");
        etConfirm_password.setText("");
        etCity.setText("");
        etState.setText("");
        etCountry.setText("");
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Lets the fragment receive options-menu callbacks from its host activity.
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onClick(View v)
    {
        // Only tvOldUser has a case, so clicks on the terms text fall through with no effect. The
        // cast requires the host to be LoginActivity, which is then asked to select fragment 0.
        switch (v.getId())
        {
            case R.id.tvOldUser:
                ((LoginActivity) getActivity()).selectFragment(0);
                break;
        }
    }
}
