/*
 * Collects an OTP, a new password and its confirmation, checks them on the device, and posts them
 * to the verifyForgotPassword endpoint. A Save click goes to validate, which calls
 * callVerifyForgotPasswordWS only when every check passes. That method shows a progress dialog and
 * builds a JSON body with the OTP, the SHA-512 helper's output for the new password and the email
 * from the fragment arguments, then sends it through NetworkCall. The listener dismisses the
 * dialog; a status of 1 clears the fields, shows a toast and finishes the activity, and any other
 * status shows the server's message.
 */
package com.meldatix.Fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.meldatix.R;
import com.meldatix.Utils.AppSession;
import com.meldatix.Utils.Constants;
import com.meldatix.Utils.CustomDialogManager;
import com.meldatix.Utils.PasswordEncryptionHelper;
import com.meldatix.Utils.PasswordHelper;
import com.meldatix.custom_views.CustomEditTextMedium;
import com.meldatix.volleyjolly.DataInObject;
import com.meldatix.volleyjolly.NetworkCall;
import com.meldatix.volleyjolly.TaskListener;
import com.meldatix.volleyjolly.VolleyHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A change password fragment.
 *
 */
public class ChangeFogotPasswordFragment extends Fragment implements View.OnClickListener {
    /**
     * etOldPassword is where the OTP is typed: init gives it the OTP hint, and its text is sent
     * under the "otp" key.
     */
    CustomEditTextMedium etOldPassword, etNewPassword, etConfirmPassword;
    Button btnSave;
    public int user_id;
    public String oldPaswd;
    public String newPswd;
    public String oldPassword;
    private Dialog mDialog;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_change_password, container, false);
        init(v);
        return v;
    }

    public void init(View v) {
        etOldPassword =  v.findViewById(R.id.etOldPassword);
        etNewPassword =  v.findViewById(R.id.etNewPassword);
        etConfirmPassword =  v.findViewById(R.id.etConfirmPassword);
        btnSave = (Button) v.findViewById(R.id.btnSave);
        btnSave.setOnClickListener(this);
        etOldPassword.setHint("ENTER OTP*");
        v.findViewById(R.id.tv_back).setOnClickListener(this);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The home item pops the back stack of the activity's framework FragmentManager; other
        // items fall through to the default handling.
        if (item.getItemId() == android.R.id.home) {
            getActivity().getFragmentManager().popBackStack();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onClick(View v) {
        // A JSONException while building the request body is only printed, so the user sees no
        // dialog in that case.
        switch (v.getId()) {
            case R.id.btnSave:
                try {
                    validate();
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                break;
            case R.id.tv_back:
                getActivity().finish();
				break;


        }
    }


    /*
    *Check OTP, new and confirm password
    *
     */
    public void validate() throws JSONException {
        oldPassword = AppSession.getInstance(getActivity()).getPassword();
        // Checks run in order and stop at the first failure with one OK dialog; for example, an
        // OTP "1234" with a new password that PasswordHelper rejects shows
        // please_enter_valid_password, and no request is sent.
        if (TextUtils.isEmpty(etOldPassword.getText().toString().trim())) {

            CustomDialogManager.showOk_Dialog(getActivity(), getString(R.string.plz_enter_otp));

        } else if (TextUtils.isEmpty(etNewPassword.getText().toString().trim())) {

            CustomDialogManager.showOk_Dialog(getActivity(), getString(R.string.plz_enter_new_password));

        } else if (!PasswordHelper.isValidPassword(etNewPassword.getText().toString().trim())) {
            CustomDialogManager.showOk_Dialog(getActivity(), getString(R.string.please_enter_valid_password));
        } else if (TextUtils.isEmpty(etConfirmPassword.getText().toString().trim())) {

            CustomDialogManager.showOk_Dialog(getActivity(), getString(R.string.plz_enter_confirm_password));

        } else {
            newPswd = etNewPassword.getText().toString().trim();



            // A mismatch shows the same plz_enter_confirm_password message that an empty
            // confirmation shows.
            if (!etConfirmPassword.getText().toString().trim().equals(newPswd)) {
                CustomDialogManager.showOk_Dialog(getActivity(), getString(R.string.plz_enter_confirm_password));
            } else {
                user_id = AppSession.getInstance(getActivity()).getUserID();
                callVerifyForgotPasswordWS(etOldPassword.getText().toString().trim(), etNewPassword.getText().toString().trim(), etConfirmPassword.getText().toString().trim());
            }




        }


    }


    /*
   *Call verifyForgotPassword web service with the OTP and the new password
    *
     */
    private void callVerifyForgotPasswordWS( String otp, String newPassword, String confirmPassoword) throws JSONException {

        // Offline, a no-internet dialog is shown and no request or progress dialog is created.
        if (VolleyHelper.isNetworkAvailable(getActivity())) {

            mDialog = CustomDialogManager.showProgressDialog(getActivity());

            JSONObject jsonObject = new JSONObject();
            // The "otp" key takes the first field's value.
            jsonObject.put("otp",otp);
            // Only the new password is sent, passed through the SHA-512 helper; the confirmation
            // has already been checked in validate.
            jsonObject.put("userPWD",PasswordEncryptionHelper.get_SHA_512_SecurePassword(newPassword));
            // Requires the fragment to have been created with an arguments bundle that holds
            // "email".
            jsonObject.put("email",getArguments().getString("email"));

            DataInObject dataInObject = new DataInObject(jsonObject, Constants.WEB_BASE_URL + "user/verifyForgotPassword");
            NetworkCall networkCall = new NetworkCall(getActivity());
            networkCall.jsonObjectPostRequest(dataInObject, new TaskListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    super.onErrorResponse(error);
                    // The dialog is dismissed before the isAdded check, so it closes even when the
                    // fragment is no longer attached.
                    mDialog.dismiss();
                    if (!isAdded()) return;   // the screen was left (or turned) before the reply
                    CustomDialogManager.showOk_Dialog(getActivity(), getString(R.string.str_something_went_wrong_try_again));
                }

                @Override
                public void onResponse(JSONObject response) {
                    super.onResponse(response);
                    mDialog.dismiss();
                    if (!isAdded()) return;
                    try {

                        // A missing or non-numeric status, or a failure without a message, throws
                        // and is caught below, which shows the generic error.
                        int statusCode = Integer.parseInt(response.getString(("status")));

                        // A status of 1 is success: the three fields are cleared, a toast confirms
                        // the change and the activity closes.
                        if (statusCode == 1) {


                            etOldPassword.setText("");
                            etNewPassword.setText("");
                            etConfirmPassword.setText("");


                                Toast.makeText(getContext(), getString(R.string.str_pswd_changed), Toast.LENGTH_SHORT).show();
                                getActivity().finish();



                        } else {

                            // Any other status shows the server's "message" text through
                            // showOkDialog, which is a separate helper from showOk_Dialog.
                            CustomDialogManager.showOkDialog(getActivity(), response.getString("message"));
                        }
                    } catch (Exception e) {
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
    public void onResume() {
        super.onResume();


    }


}
