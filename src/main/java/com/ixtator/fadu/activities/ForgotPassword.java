/*
 * Lets a user request a password reset. The send button checks the email field, shows a progress
 * dialog and posts a JSON body like {"email": "..."} to the forgot-password URL, with
 * forgot_response handling the reply. That callback dismisses the dialog and, on code 200,
 * confirms, hides the keyboard, opens Home and closes this screen. Code 403 reports an unknown
 * user, while other codes, malformed JSON or network failures show a generic error. The back
 * button starts the login screen through an action-string intent.
 */
package com.ixtator.fadu.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.ixtator.fadu.R;
import com.ixtator.fadu.helpers.DeviceHelper;
import com.ixtator.fadu.helpers.HttpHelper;
import com.ixtator.fadu.helpers.MessagesHelper;
import com.ixtator.fadu.helpers.StringHelper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPassword extends AppCompatActivity {

    /**
     * Assigned just before each request is posted and dismissed in the callback, so it must be set
     * before HttpHelper.post is called.
     */
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        final Button forgot_send = (Button) findViewById(R.id.forgot_send);
        forgot_send.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                final EditText forgot_email = (EditText) findViewById(R.id.forgot_email);
                String email_txt = forgot_email.getText().toString();

                // Null or empty input shows a required-fields toast and sends no request.
                if(StringHelper.isNullOrEmpty(email_txt)){
                    MessagesHelper.toastMainThread(ForgotPassword.this, getString(R.string.required_fields));
                } else {
                    try {
                        JSONObject json = new JSONObject();
                        json.put("email", email_txt);

                        ForgotPassword.this.progressDialog = MessagesHelper.showProgressDialog(ForgotPassword.this, getString(R.string.str_sending));
                        HttpHelper.post(getString(R.string.forgot_url), json.toString(), "Forgot password", forgot_response);

                    } catch (Exception e) {
                        Log.d("Exception", e.toString());
                    }
                }
            }
        });

        Button go_back = (Button) findViewById(R.id.forgot_go_back);
        go_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Implicit intent built from an action string; it resolves only if some activity
                // declares this action.
                Intent intent = new Intent("com.ixtator.fadu.activities.Login");
                startActivity(intent);
            }
        });

    }

    Callback forgot_response = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            Log.d("Exception", e.toString());
            // Dismissing before the toast keeps the dialog from staying open after a failed
            // request.
            ForgotPassword.this.progressDialog.dismiss();
            MessagesHelper.toastMainThread(ForgotPassword.this, getString(R.string.generic_error));
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            try{
                ForgotPassword.this.progressDialog.dismiss();
                // An OkHttp response body can be read only once, so the text is kept in res for
                // both logging and parsing.
                String res = response.body().string();
                Log.d("asdf", res);
                JSONObject res_json = new JSONObject(res);
                // The code is read through toString and parseInt, so a numeric 200 and a string
                // "200" both match; for example {"code":"403"} reaches the unknown-user branch
                // below.
                if(Integer.parseInt(res_json.get("code").toString())==200) {
                    MessagesHelper.toastMainThread(ForgotPassword.this, getString(R.string.forgot_sent));
                    DeviceHelper.hideKeyboard(ForgotPassword.this);
                    Intent intent = new Intent(ForgotPassword.this, Home.class);
                    startActivity(intent);
                    // Finishing removes this screen, so going back from Home does not return to
                    // the form.
                    finish();
                }
                else if (Integer.parseInt(res_json.get("code").toString())==403) {
                    MessagesHelper.toastMainThread(ForgotPassword.this, getString(R.string.usr_dont_exists));
                } else {
                    MessagesHelper.toastMainThread(ForgotPassword.this, getString(R.string.generic_error));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                MessagesHelper.toastMainThread(ForgotPassword.this, getString(R.string.generic_error));
            }
        }
    };
}
