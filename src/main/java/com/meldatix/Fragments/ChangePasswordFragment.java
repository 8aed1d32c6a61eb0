/*
 * Lets a signed-in user change their password. A Save tap runs validate(), which checks the form
 * in a fixed order against the session and stops at the first failure with one OK dialog. Only
 * when every check passes does callChangePasswordWS post the hashed new password. On a status of 1
 * the reply handler clears the form and the shared session, updates the remember-me store when it
 * already holds a password, and opens the login screen. mDialog is shown before the request and
 * dismissed in both reply callbacks.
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
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.meldatix.Activities.BaseActivity;
import com.meldatix.Activities.LoginActivity;
import com.meldatix.R;
import com.meldatix.Utils.AppDataHolderRemberMe;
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
 * Handles its own clicks, so onClick dispatches on view id for the Save button and the back text.
 */
public class ChangePasswordFragment extends Fragment implements View.OnClickListener {
    CustomEditTextMedium etOldPassword;
    CustomEditTextMedium etNewPassword;
    CustomEditTextMedium etConfirmPassword;
    /**
     * Progress dialog for the request in flight; assigned just before posting, and both reply
     * callbacks dismiss it without a null check.
     */
    private Dialog mDialog;
    Button btnSave;
    /**
     * Filled in by validate() on each Save tap, so they hold the last values checked, not the live
     * field contents.
     */
    public String oldPaswd, newPswd;
    public String oldPassword;
    public int user_id;


    /**
     * Fragments need a public no-argument constructor so the framework can re-create them after a
     * configuration change.
     */
    public ChangePasswordFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_change_password, container, false);
        init(view);
        return view;
    }

    public void init(View view){
        etOldPassword = (CustomEditTextMedium) view.findViewById(R.id.etOldPassword);
        etNewPassword = (CustomEditTextMedium) view.findViewById(R.id.etNewPassword);
        etConfirmPassword = (CustomEditTextMedium) view.findViewById(R.id.etConfirmPassword);
        btnSave = (Button) view.findViewById(R.id.btnSave);
        // The back text is hidden here; its listener finishes the host activity only if it is
        // shown and tapped.
        view.findViewById(R.id.tv_back).setVisibility(View.GONE);

        btnSave.setOnClickListener(this);
        view.findViewById(R.id.tv_back).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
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

    public void validate() throws JSONException {
        // The session value is compared with the SHA-512 helper's output for the typed old
        // password, so it must hold that hashed form. Fields are trimmed first, so "secret " with
        // a trailing space matches "secret".
        oldPassword = AppSession.getInstance(getActivity()).getPassword();
       if (TextUtils.isEmpty(etOldPassword.getText().toString().trim())){
           CustomDialogManager.showOk_Dialog(getActivity(), getString(R.string.plz_enter_old_password));
       }else {
           oldPaswd = etOldPassword.getText().toString().trim();
           if (!PasswordEncryptionHelper.get_SHA_512_SecurePassword(oldPaswd).equals(oldPassword)){
               CustomDialogManager.showOk_Dialog(getActivity(), getString(R.string.plz_enter_currect_old_password));
           }else {
               if (TextUtils.isEmpty(etNewPassword.getText().toString().trim())){
                   CustomDialogManager.showOk_Dialog(getActivity(), getString(R.string.plz_enter_new_password));
               }else {
                   // The strength rules live in PasswordHelper.isValidPassword and are applied to
                   // the trimmed text.
                   if (!PasswordHelper.isValidPassword(etNewPassword.getText().toString().trim())) {
                       CustomDialogManager.showOk_Dialog(getActivity(), getString(R.string.please_enter_valid_password));
                   } else {
                       if (TextUtils.isEmpty(etConfirmPassword.getText().toString().trim())) {
                           CustomDialogManager.showOk_Dialog(getActivity(), getString(R.string.plz_enter_confirm_password));
                       } else {
                           newPswd = etNewPassword.getText().toString().trim();
                           // A mismatch reuses the "enter confirm password" message rather than a
                           // separate one.
                           if (!etConfirmPassword.getText().toString().trim().equals(newPswd)){
                               CustomDialogManager.showOk_Dialog(getActivity(), getString(R.string.plz_enter_confirm_password));
                           }else {
                               user_id = AppSession.getInstance(getActivity()).getUserID();
                               // The old password is checked only locally above. The request body
                               // carries only the hashed new password, and the confirm value is
                               // what gets stored in the session on success.
                               callChangePasswordWS(etOldPassword.getText().toString().trim(), etNewPassword.getText().toString().trim(), etConfirmPassword.getText().toString().trim());
                           }
                       }
                   }
               }
           }
       }
    }

    private void callChangePasswordWS(String oldPswd, final String pswd, final String confirmPassword) throws JSONException {
        // With no network nothing is sent and no progress dialog is opened; only the no-internet
        // dialog appears.
        if (VolleyHelper.isNetworkAvailable(getActivity())) {
            mDialog = CustomDialogManager.showProgressDialog(getActivity());

            JSONObject data = new JSONObject();
            // The email from the session identifies the account, and the new password is sent as
            // its SHA-512 form.
            data.put("userPWD", PasswordEncryptionHelper.get_SHA_512_SecurePassword(pswd));
            data.put("email", AppSession.getInstance(getActivity()).getEmail());

            DataInObject dio = new DataInObject(data, Constants.WEB_BASE_URL + "user/changePassword");
            new NetworkCall(getActivity()).jsonObjectPostRequest(dio, new TaskListener() {
                @Override
                public void onResponse(JSONObject jObject) {
                    super.onResponse(jObject);
                    // Dismissed before the isAdded() check so the spinner never outlives the
                    // request. The check matters because getString and getActivity need an
                    // attached fragment.
                    mDialog.dismiss();
                    if (!isAdded()) return;   // the screen was left (or turned) before the reply
                    try {
                        // status is read as a string and parsed, so both "1" and 1 succeed. A
                        // non-numeric value throws NumberFormatException, which the broad catch
                        // below turns into the try-again dialog.
                        if (Integer.parseInt(jObject.getString("status")) == 1) {
                            // The new password is written to the session and the fields are
                            // blanked before the session preferences are cleared.
                            AppSession.getInstance(getActivity()).setPassword(confirmPassword);

                            etOldPassword.setText("");
                            etNewPassword.setText("");
                            etConfirmPassword.setText("");

                            AppSession.getInstance(getActivity()).clearSharedPreference(getContext());
                            // Updated only when the remember-me store already has a non-empty
                            // password, so an empty entry stays empty.
                            if(!TextUtils.isEmpty(AppDataHolderRemberMe.getSession(getActivity()).getPassword())) {
                                AppDataHolderRemberMe.getSession(getActivity()).setPassword(pswd);
                            }
                            // The login screen is started with the server's message as a toast; a
                            // missing "message" key falls into the catch after login has already
                            // been started.
                            Intent i = new Intent(getActivity(), LoginActivity.class);
                            startActivity(i);
                            Toast.makeText(getContext(), jObject.getString("message"), Toast.LENGTH_LONG).show();
                        } else {
                            // Any status other than 1 gets the generic try-again dialog.
                            CustomDialogManager.showOk_Dialog(getActivity(), getString(R.string.please_try_again_later));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        CustomDialogManager.showOk_Dialog(getActivity(), getString(R.string.please_try_again_later));
                    }
                }

                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    super.onErrorResponse(volleyError);
                    // Network or server errors dismiss the spinner first, then show a dialog only
                    // if the fragment is still attached.
                    mDialog.dismiss();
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
        // The cast requires the host activity to be a BaseActivity.
        super.onResume();
        ((BaseActivity) getActivity()).setActionbarTitle("Change Password");
    }
}
