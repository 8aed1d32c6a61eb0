/*
 * Starts a password reset: the entered email is trimmed, checked for being blank and then for
 * format, and only then posted to the user/forgotPassword endpoint. A progress dialog covers the
 * request. A status of 1 shows the server message as a toast and moves to
 * ChangeForgotPasswordActivity with the same email. Any other status, or a bad response, shows a
 * dialog and keeps the user here. Tapping the background layout hides the keyboard, and the back
 * text closes the screen.
 */
package com.meldatix.Activities;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.meldatix.R;
import com.meldatix.Utils.Constants;
import com.meldatix.Utils.CustomDialogManager;
import com.meldatix.Utils.Helper;
import com.meldatix.volleyjolly.DataInObject;
import com.meldatix.volleyjolly.NetworkCall;
import com.meldatix.volleyjolly.TaskListener;
import com.meldatix.volleyjolly.VolleyHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordActivity extends AppCompatActivity implements View.OnClickListener {

    LinearLayout llForgotPassword;
    EditText etEmailForgot;
    Button btnSubmitForgot ;
    ImageView ivBack;
    private Dialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.forget_password);
        overridePendingTransition(0, 0);
        init();
    }
    public void init()
    {
        llForgotPassword= (LinearLayout) findViewById(R.id.llForgotPassword);
        etEmailForgot= (EditText) findViewById(R.id.etEmailForgot);
        btnSubmitForgot = (Button) findViewById(R.id.btnSubmit);
        btnSubmitForgot.setOnClickListener(this);
        // The root layout takes clicks only so that onClick can hide the soft keyboard when the
        // user taps outside the field.
        llForgotPassword.setOnClickListener(this);

        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });


    }



    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.btnSubmit:
                try {
                    // A JSONException from building the request body is only printed; the user
                    // sees no dialog.
                    validate();
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                break;

            case R.id.llForgotPassword:
                Helper.hidekeybord(llForgotPassword);
                break;


        }
    }

    /**
     * The checks run in order and stop at the first failure: blank input, such as three spaces,
     * gets the enter-email dialog before Helper.validateEmail is ever called, and only input that
     * passes both checks is sent.
     */
    public void validate() throws JSONException {
        String strEmail = etEmailForgot.getText().toString().trim();
        if (etEmailForgot.getText().toString().trim().equalsIgnoreCase("")) {
            CustomDialogManager.showOk_Dialog(this, getString(R.string.str_enter_email));
        } else if (!Helper.validateEmail(strEmail)) {
            CustomDialogManager.showOk_Dialog(this, getString(R.string.str_enter_valid_email));
        }
        else {
            String  email=etEmailForgot.getText().toString().trim();
            callForgotPasswordWS(email);
        }
    }






    /**
     * email is final because the success callback forwards it to the next screen.
     */
    private void callForgotPasswordWS(final String email) throws JSONException {

        // Without a connection nothing is sent and no progress dialog is opened.
        if (VolleyHelper.isNetworkAvailable(this)) {
            //show progress dialog
            mDialog = CustomDialogManager.showProgressDialog(ForgotPasswordActivity.this);

            JSONObject jsonObject = new JSONObject();


            jsonObject.put("email", email);


            DataInObject inObj = new DataInObject(jsonObject,
                    Constants.WEB_BASE_URL + "user/forgotPassword");
            NetworkCall networkCall = new NetworkCall(this);


            networkCall.jsonObjectPostRequest(inObj, new TaskListener() {
                @Override
                public void onResponse(final JSONObject response) {
                    super.onResponse(response);
                    try {
                        // The dialog is dismissed first inside the try, so it closes even if
                        // reading the status fails.
                        mDialog.dismiss();
                        final int status = Integer.parseInt(response
                                .getString("status"));
                        // The status comes back as a string: "1" continues to the reset screen,
                        // while "0" shows the server's message.
                        if (status == 1) {

                            Toast.makeText(ForgotPasswordActivity.this,response.getString("message"),Toast.LENGTH_LONG).show();

                            Intent intent = new Intent(ForgotPasswordActivity.this,ChangeForgotPasswordActivity.class);
                            // The next screen receives the address that was just validated, under
                            // the "email" key.
                            intent.putExtra("email",email);
                            startActivity(intent);

                            // Finishing here means Back from the reset screen skips this form.
                            finish();

                        } else {
                            CustomDialogManager.showOk_Dialog(ForgotPasswordActivity.this,""+response.getString("message"));

                        }

                    } catch (Exception e) {
                        // Catching Exception also covers a non-numeric status, which makes
                        // Integer.parseInt throw; in either case the generic try-again dialog is
                        // shown.
                        e.printStackTrace();
                        CustomDialogManager.showOk_Dialog(ForgotPasswordActivity.this,
                                getString(R.string.please_try_again_later));

                    }

                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    super.onErrorResponse(error);
                    mDialog.dismiss();


                   // Every Volley error, whatever its cause, is reported to the user as the email
                   // address not existing.
                   CustomDialogManager.showOk_Dialog(ForgotPasswordActivity.this,
                            getString(R.string.str_email_address_does_not_exist));
                }
            });
        } else {
            CustomDialogManager.showOk_Dialog(this,
                    getString(R.string.str_no_internet_connection));


        }

    }



}
