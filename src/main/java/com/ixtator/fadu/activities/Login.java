/*
 * Collects an email and password, checks them locally, and posts them to the login URL with an MD5
 * hash of the password and some device details. On a successful response it stores the user JSON
 * and role flags in shared preferences. It then opens Home if countries are already stored
 * locally, or Splash otherwise; any other code shows an error toast. Without connectivity the
 * screen shows only a retry dialog that restarts this activity. The progress dialog opened on
 * submit is dismissed by the callback in onFailure, or in finally after a response.
 */
package com.ixtator.fadu.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.ixtator.fadu.R;
import com.ixtator.fadu.classes.Country;
import com.ixtator.fadu.helpers.DatabaseHelper;
import com.ixtator.fadu.helpers.HttpHelper;
import com.ixtator.fadu.helpers.MessagesHelper;
import com.ixtator.fadu.helpers.NetworkUtil;
import com.ixtator.fadu.helpers.SharedPreferenceHelper;
import com.ixtator.fadu.helpers.StringHelper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class Login extends AppCompatActivity {

    /**
     * Null until the first submit; the login callback dismisses it.
     */
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login);

        // When offline, the buttons are never wired, so the dialog is the only way forward.
        if (NetworkUtil.getConnectivityStatus(getApplicationContext()) == NetworkUtil.TYPE_NOT_CONNECTED) {
            //show dialog
            MessagesHelper.showAlertDialogSync(Login.this, "Error de conexión","Se necesita conexión a internet para iniciar sesión.","Reintentar", null, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Relaunches this screen through its action and finishes the current one, so
                    // onCreate checks connectivity again.
                    Intent intent = new Intent("com.ixtator.fadu.activities.Login");
                    startActivity(intent);
                    Login.this.finish();

                }
            });
        }
        else {

            Button loginBtn = (Button)findViewById(R.id.login_login);

            loginBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EditText emailInput = (EditText)findViewById(R.id.login_email);
                    EditText passInput = (EditText)findViewById(R.id.login_pass);

                    String email = emailInput.getText().toString();
                    String pass = passInput.getText().toString();

                    if (email.isEmpty() || pass.isEmpty()) {
                        Toast.makeText(Login.this, R.string.required_fields, Toast.LENGTH_SHORT).show();
                    } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                        Toast.makeText(Login.this, R.string.invalid_email, Toast.LENGTH_SHORT).show();
                    } else {
                        try {
                            // Shown before the request so it covers the whole round trip; only the
                            // login callback dismisses it.
                            progressDialog = MessagesHelper.showProgressDialog(Login.this, getString(R.string.str_logging_in));
                            sendLogin(email.toString(), pass.toString());

                        } catch (Exception e) {
                            Log.d("Exception", e.toString());
                        }
                    }
                }
            });

            Button registerBtn = (Button)findViewById(R.id.login_register);

            registerBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent intent = new Intent("com.ixtator.fadu.activities.Register");
                    startActivity(intent);

                }
            });

            TextView forgotPass = (TextView)findViewById(R.id.login_forgot_pass);

            forgotPass.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent("com.ixtator.fadu.activities.ForgotPassword");
                    startActivity(intent);

                }
            });

        }
    }

    /**
     * Builds {"email", "pass": md5(pass), "device": {sdk, device, model, product}}. An exception
     * here is only logged, and then no request is sent.
     */
    private void sendLogin(String email, String pass) {

        try {
            JSONObject json = new JSONObject();
            json.put("email",email);
            json.put("pass", StringHelper.md5(pass));

            JSONObject  device = new JSONObject();
            device.put("sdk",Build.VERSION.SDK_INT);
            device.put("device", android.os.Build.DEVICE);
            device.put("model", android.os.Build.MODEL);
            device.put("product", android.os.Build.PRODUCT);
            json.put("device", device);

            HttpHelper.post(getString(R.string.login_url), json.toString(), "login", login_response);
        }
        catch(Exception e){
            Log.d("Exception", e.toString());

        }

    }


    /**
     * Both callback paths toast through MessagesHelper.toastMainThread, and the finally block
     * dismisses the dialog after any response.
     */
    Callback login_response = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            progressDialog.dismiss();
            Log.d("Exception", e.toString());
            MessagesHelper.toastMainThread(Login.this, getString(R.string.generic_error));
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            try
            {
                String res_body = response.body().string();
                Log.d("Login", res_body);

                JSONObject res = new JSONObject(res_body);

                // getInt accepts a numeric value or a numeric string for "code"; anything else
                // throws JSONException and shows the generic error.
                if(res.getInt("code") == 200){
                    SharedPreferenceHelper.setSharedPreferenceString(getApplicationContext(), "user", res.getString("usr"));
                    SharedPreferenceHelper.setSharedPreferenceBoolean(getApplicationContext(), "logged_in", true);
                    // Clears both role flags first, so values from a previously logged-in account
                    // don't carry over; each is set again only if this response grants it.
                    SharedPreferenceHelper.removeSharedPreference(getApplicationContext(), "is_teacher");
                    SharedPreferenceHelper.removeSharedPreference(getApplicationContext(), "is_traveller");

                    // Parses the string form of "usr", which works whether the server sent a JSON
                    // object or a JSON-encoded string.
                    JSONObject usr = new JSONObject(res.get("usr").toString());

                    // "access_level" is read as a string and parsed; only the value 2 grants
                    // teacher rights.
                    Integer teacher_level = Integer.valueOf(usr.getString("access_level"));

                    //teacher rights
                    if(teacher_level == 2){
                        SharedPreferenceHelper.setSharedPreferenceBoolean(getApplicationContext(), "is_teacher", true);
                    }

                    //traveller, will make a request to check DB later on
                    if(usr.getBoolean("traveller")){
                        SharedPreferenceHelper.setSharedPreferenceBoolean(getApplicationContext(), "is_traveller", true);
                    }


                    DatabaseHelper dbHelper = DatabaseHelper.getHelper(getApplicationContext());
                    RuntimeExceptionDao<Country, Integer> countryDao = dbHelper.getCountryDataDao();


                    // A non-empty local country table means data is already present, so Splash is
                    // skipped.
                    if(countryDao.countOf() > 0){
                        Intent intent = new Intent(com.ixtator.fadu.activities.Login.this, Home.class);
                        startActivity(intent);
                        Login.this.finish();
                    }else{
                        Intent intent = new Intent(com.ixtator.fadu.activities.Login.this, Splash.class);
                        startActivity(intent);
                        Login.this.finish();
                    }



                }
                else {
                    MessagesHelper.toastMainThread(Login.this, getString(R.string.usr_pass_incorrect));
                }
            } catch(JSONException e){
                e.printStackTrace();
                MessagesHelper.toastMainThread(Login.this, getString(R.string.generic_error));

            }
            finally {
                progressDialog.dismiss();
            }
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.options, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is reported as handled; all other items fall through to the
            // default handling.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
