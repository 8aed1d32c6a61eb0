/*
 * Confirms a newly registered account by posting the typed OTP, together with the email from the
 * launching intent, to the user/verifyOTPFirstTime endpoint. A progress dialog covers the request
 * and is dismissed in both the success and the error callback. A response whose status parses to 1
 * resets the sign-up selection in DataManager to 0 and replaces the whole task with LoginActivity.
 * Any other status, or a failed request, keeps the user on this screen with a message dialog.
 */
package com.meldatix.Activities;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.meldatix.R;
import com.meldatix.Utils.Constants;
import com.meldatix.Utils.CustomDialogManager;
import com.meldatix.Utils.DataManager;
import com.meldatix.custom_views.CustomButtonHeavy;
import com.meldatix.custom_views.CustomEditTextMedium;
import com.meldatix.volleyjolly.DataInObject;
import com.meldatix.volleyjolly.NetworkCall;
import com.meldatix.volleyjolly.TaskListener;
import com.meldatix.volleyjolly.VolleyHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityVerifyOTP extends AppCompatActivity {


    /**
     * Email of the account being verified; it stays null when the intent carries no "email" extra,
     * and is sent unchanged alongside the OTP.
     */
    private String email;
    private CustomEditTextMedium etOtp;
    private Dialog mDialog;
    private CustomButtonHeavy btnSubmit;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.verify_otp_screen);

        init();


    }

    private void init()
    {
        if (getIntent().hasExtra("email")) {
            email = getIntent().getExtras().getString("email");
        }

        etOtp= (CustomEditTextMedium) findViewById(R.id.etVerifyOtp);
        btnSubmit= (CustomButtonHeavy) findViewById(R.id.btnSubmit);

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trimmed input is checked only for emptiness, so any non-blank text is sent
                // to the server; blank input gets a dialog and no request.
                if(!TextUtils.isEmpty(etOtp.getText().toString().trim())){
                    try {
                        verifyOtp(etOtp.getText().toString().trim());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else {
                    CustomDialogManager.showOk_Dialog(ActivityVerifyOTP.this,"Please enter valid OTP");
                }
            }
        });
    }
    private void verifyOtp(String otp) throws JSONException {

        if(VolleyHelper.isNetworkAvailable(ActivityVerifyOTP.this)){

            // Kept in a field so the asynchronous callbacks can dismiss it; a second submit
            // overwrites it with a new dialog.
            mDialog = CustomDialogManager.showProgressDialog(ActivityVerifyOTP.this);

            JSONObject jsonObject=new JSONObject();
            jsonObject.put("otp",otp);
            jsonObject.put("email",email);

            DataInObject inObject=new DataInObject(jsonObject,Constants.WEB_BASE_URL+"user/verifyOTPFirstTime");

            NetworkCall networkCall=new NetworkCall(ActivityVerifyOTP.this);
            networkCall.jsonObjectPostRequest(inObject, new TaskListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    super.onErrorResponse(error);
                    mDialog.dismiss();
                    CustomDialogManager.showOk_Dialog(ActivityVerifyOTP.this,
                            getString(R.string.please_try_again_later));

                }

                @Override
                public void onResponse(JSONObject object) {
                    super.onResponse(object);

                    mDialog.dismiss();

                    try {
                        // The status arrives as a string, so it is parsed before comparing: "1"
                        // means verified, while "0" falls through to showing the server's message.
                        if (Integer.parseInt(object.getString("status")) == 1) {
                            DataManager.getInstance().setSignUpselected(0);
                            Toast.makeText(ActivityVerifyOTP.this, object.getString("message"), Toast.LENGTH_SHORT).show();

                            Intent intent = new Intent(ActivityVerifyOTP.this, LoginActivity.class);
                            // CLEAR_TASK together with NEW_TASK drops every activity in the task,
                            // so Back from the login screen cannot return to OTP entry.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            startActivity(intent);
                            finish();

                        } else {
                            CustomDialogManager.showOk_Dialog(ActivityVerifyOTP.this, object.getString("message"));
                        }
                    } catch (JSONException e) {
                        // A missing or malformed field lands here; the server message is tried
                        // once more, and if that is also absent nothing is shown to the user.
                        e.printStackTrace();

                        try {
                            CustomDialogManager.showOk_Dialog(ActivityVerifyOTP.this, object.getString("message"));
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }

                }

            });



        }else {
            // Without a connection no progress dialog is opened and nothing is sent.
            CustomDialogManager.showOk_Dialog(this,
                    getString(R.string.str_no_internet_connection));

        }

    }
}
