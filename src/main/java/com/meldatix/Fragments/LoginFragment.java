/*
 * Shows a login form, prefilled from remembered credentials, and posts the user name and the
 * password passed through PasswordEncryptionHelper to the user/auth endpoint. Control runs from
 * onCreateView through init and onClickAction; a login tap then runs validate and logIn, and the
 * rest happens in the asynchronous reply callback. On status 1 it stores or clears the remembered
 * credentials according to the checkbox, copies the profile fields into AppSession, and starts
 * HomeActivity as a new task. Other replies either open the OTP screen for unverified accounts or
 * show the server's message.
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.meldatix.Activities.ActivityVerifyOTP;
import com.meldatix.Activities.ForgotPasswordActivity;
import com.meldatix.Activities.HomeActivity;
import com.meldatix.Activities.LoginActivity;
import com.meldatix.R;
import com.meldatix.Utils.AppDataHolderRemberMe;
import com.meldatix.Utils.AppSession;
import com.meldatix.Utils.Constants;
import com.meldatix.Utils.CustomDialogManager;
import com.meldatix.Utils.DataManager;
import com.meldatix.Utils.PasswordEncryptionHelper;
import com.meldatix.volleyjolly.DataInObject;
import com.meldatix.volleyjolly.NetworkCall;
import com.meldatix.volleyjolly.TaskListener;
import com.meldatix.volleyjolly.VolleyHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends Fragment {

    TextView tvForgetPassword,tvNewToPlaces;
    Button btnLogin;
    EditText edit_password, edit_username;
    /**
     * Filled from a successful reply; optString gives an empty string for any key the reply lacks.
     */
    String firstname = "";
    String lastname = "";
    String contactEmail = "";
    String city = "";
    String country = "";
    String state = "";
    String phoneNumber = "";

    View view;
    private CheckBox cbRemberMe;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.login_fragment, container, false);
        // init must run before onClickAction, which attaches listeners to the views that init
        // looks up.
        init(view);
        onClickAction(view);
        return view;
    }


    private void init(View view) {
        btnLogin = (Button) view.findViewById(R.id.btnLogin);
        tvForgetPassword = (TextView) view.findViewById(R.id.tvForgetPassword);
        tvNewToPlaces = (TextView) view.findViewById(R.id.tvNewToPlaces);
        edit_password = (EditText) view.findViewById(R.id.edit_password);
        edit_username = (EditText) view.findViewById(R.id.edit_username);
        cbRemberMe = (CheckBox) view.findViewById(R.id.cb_remember_me);


        // The checkbox starts checked only when a stored password is non-empty, so a stored user
        // name alone leaves it unchecked.
        edit_password.setText(AppDataHolderRemberMe.getSession(getContext()).getPassword());
        edit_username.setText(AppDataHolderRemberMe.getSession(getContext()).getUserName());
        if (!TextUtils.isEmpty(AppDataHolderRemberMe.getSession(getContext()).getPassword()))
            cbRemberMe.setChecked(true);

    }


    private void onClickAction(View view) {
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    validate();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });


        tvForgetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), ForgotPasswordActivity.class);
                getActivity().startActivity(intent);
            }
        });


        tvNewToPlaces.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LoginActivity)(getActivity())).selectFragment(1);
            }
        });
    }

    /**
     * Both fields are trimmed, so one holding only spaces counts as empty. The user name is
     * checked first, so at most one dialog appears, and the same trimmed values are what logIn
     * receives.
     */
    public void validate() throws JSONException {
        if (edit_username.getText().toString().trim().length() == 0) {
            CustomDialogManager.showOk_Dialog(getActivity(), getString(R.string.str_enter_ur_username));
        } else if (edit_password.getText().toString().trim().length() == 0) {
            CustomDialogManager.showOk_Dialog(getActivity(), getString(R.string.str_enter_password));
        } else {
            logIn(edit_username.getText().toString().trim(), edit_password.getText().toString().trim());
        }
    }

    /**
     * Kept as a field so the reply callbacks, which run later, can dismiss the progress dialog.
     */
    Dialog mDialog;

    private void logIn(final String userName, final String password) throws JSONException {
        // With no network, no request is built and only a dialog is shown.
        if (VolleyHelper.isNetworkAvailable(getActivity())) {
            mDialog = CustomDialogManager.showProgressDialog(getActivity());
            JSONObject jsonObjectPostRequest = new JSONObject();
            jsonObjectPostRequest.put("userName", userName);
            // The request carries the helper's output instead of the typed text; the typed
            // password is kept only in local storage further down.
            jsonObjectPostRequest.put("userPWD", PasswordEncryptionHelper.get_SHA_512_SecurePassword(password));
            DataInObject dataInObject = new DataInObject(jsonObjectPostRequest, Constants.WEB_BASE_URL + "user/auth");
            NetworkCall networkCall = new NetworkCall(getActivity());
            networkCall.jsonObjectPostRequest(dataInObject, new TaskListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    super.onErrorResponse(error);
                    mDialog.dismiss();
                    if (!isAdded()) return;   // the screen was left (or turned) before the reply
                    CustomDialogManager.showOk_Dialog(getActivity(), getString(R.string.please_try_again_later));
                }

                @Override
                public void onResponse(JSONObject jsonObject) {
                    super.onResponse(jsonObject);
                    // Dismissed before the isAdded check, so the progress dialog closes even if
                    // the fragment has left its activity.
                    mDialog.dismiss();
                    if (!isAdded()) return;
                    try {
                        int status = Integer.parseInt(jsonObject.getString("status"));
                        // Status 1 means success; any other value goes to the message branch.
                        if (status == 1) {
                            // A checked box saves the trimmed name and password for the next
                            // prefill; an unchecked box stores empty values, so init later leaves
                            // the fields blank and the box unchecked.
                            if(cbRemberMe.isChecked())
                            {
                                AppDataHolderRemberMe.getSession(getContext()).setPassword(edit_password.getText().toString().trim());
                                AppDataHolderRemberMe.getSession(getContext()).setUserName(edit_username.getText().toString().trim());
                            }
                            else
                            {
                                AppDataHolderRemberMe.getSession(getContext()).setPassword("");
                                AppDataHolderRemberMe.getSession(getContext()).setUserName("");
                            }
                            // getInt throws JSONException if userID is missing, which ends in the
                            // catch dialog before any AppSession field is written.
                            int uID = jsonObject.getInt("userID");
                            firstname = jsonObject.optString("firstName");
                            lastname = jsonObject.optString("lastName");
                            contactEmail = jsonObject.optString("email");
                            phoneNumber = jsonObject.optString("mobileNumber");
                            city = jsonObject.optString("city");
                            state = jsonObject.optString("stateID");
                            country = jsonObject.optString("countryID");
                            AppSession.getInstance(getActivity()).setFname(firstname);
                            AppSession.getInstance(getActivity()).setLname(lastname);
                            AppSession.getInstance(getActivity()).setEmail(contactEmail);
                            AppSession.getInstance(getActivity()).setUserProfile(edit_username.getText().toString().trim());
                            AppSession.getInstance(getActivity()).setPassword(edit_password.getText().toString().trim());
                            AppSession.getInstance(getActivity()).setUserID(uID);
                            AppSession.getInstance(getActivity()).setPhoneNumber(phoneNumber);
                            AppSession.getInstance(getActivity()).setState(state);
                            AppSession.getInstance(getActivity()).setCity(city);
                            AppSession.getInstance(getActivity()).setCountry(country);
                            DataManager.getInstance().setFromLogin(1);
                            Intent intent = new Intent(getActivity(), HomeActivity.class);
                            // NEW_TASK with CLEAR_TASK removes the login activity and anything
                            // beneath it, so Back from the home screen does not return here.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            // These flags are written before startActivity, so the home screen
                            // starts with the session marked logged in and not a guest.
                            AppSession.getInstance(getActivity()).setisGuest(false);
                            AppSession.getInstance(getActivity()).setisSaved(false);
                            AppSession.getInstance(getActivity()).setisLogin(true);
                            startActivity(intent);
                        } else {
                            // getString throws JSONException if the reply has no message, which
                            // ends in the catch dialog.
                            String message = jsonObject.getString("message");
                            // Unverified accounts are sent to the OTP screen
                            if(message.equals("verify your email & try again!"))
                            {



                                // The email from the reply goes to the OTP screen as the "email"
                                // extra, and the login activity finishes, so Back does not return
                                // to this form.
                                Intent intent =new Intent(getContext(), ActivityVerifyOTP.class);
                                intent.putExtra("email",jsonObject.optString("email"));
                                startActivity(intent);
                                getActivity().finish();
                            }
                            else
                                CustomDialogManager.showOk_Dialog(getActivity(), jsonObject.getString("message"));

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Also covers a reply that lacks status or message.
                        CustomDialogManager.showOk_Dialog(getActivity(), getString(R.string.please_try_again_later));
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
        // Lets this fragment receive options-menu callbacks from its activity.
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();

    }


}
