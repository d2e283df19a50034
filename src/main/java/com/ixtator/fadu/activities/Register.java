/*
 * Registration screen that collects name, last name, email, password, country and birth date, then
 * sends them with device details as JSON to the register URL. The register button checks that all
 * six fields are filled and the legal box is ticked, shows `progressDialog`, and calls
 * `sendRegister`. `register_response` dismisses that dialog and branches on the `code` field of
 * the reply. On code 200 it stores the user and role flags, then opens Home or Splash depending on
 * whether any Country rows exist. The birth date field opens a date picker on focus, which writes
 * into the shared `myCalendar`; `updateLabel` then formats that date into the field.
 */
package com.ixtator.fadu.activities;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.ixtator.fadu.R;
import com.ixtator.fadu.classes.Country;
import com.ixtator.fadu.helpers.DatabaseHelper;
import com.ixtator.fadu.helpers.HttpHelper;
import com.ixtator.fadu.helpers.MessagesHelper;
import com.ixtator.fadu.helpers.SharedPreferenceHelper;
import com.ixtator.fadu.helpers.StringHelper;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class Register extends AppCompatActivity {

    /**
     * Kept as a field because `updateLabel` writes it and the register click reads it.
     */
    EditText birth_date;
    /**
     * Holds the last picked birth date and starts at the current date, so the first picker opens
     * on today and later ones reopen on the previous choice.
     */
    Calendar myCalendar = Calendar.getInstance();

    /**
     * Set by the register click just before the request is sent; both callback methods dismiss it,
     * so they rely on that click having assigned it.
     */
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_register);

        // `LinkMovementMethod` makes any links inside the legal text respond to taps.
        TextView legal_link = (TextView) findViewById(R.id.register_legal);
        legal_link.setMovementMethod(LinkMovementMethod.getInstance());

        birth_date = (EditText) findViewById(R.id.register_birth_date);

        Button registerBtn = (Button) findViewById(R.id.register_register);
        registerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                EditText name = (EditText) findViewById(R.id.register_name);
                EditText lastname = (EditText) findViewById(R.id.register_lastname);
                EditText email = (EditText) findViewById(R.id.register_email);
                EditText pass = (EditText) findViewById(R.id.register_pass);
                CheckBox legal = (CheckBox) findViewById(R.id.register_legal_checkbox);
                EditText country = (EditText) findViewById(R.id.register_country);

                // `isEmpty` does not trim, so a field holding only spaces counts as filled.
                if ( lastname.getText().toString().isEmpty() || name.getText().toString().isEmpty() || email.getText().toString().isEmpty() || pass.getText().toString().isEmpty() || country.getText().toString().isEmpty() || birth_date.getText().toString().isEmpty() ) {
                    Toast.makeText(Register.this, R.string.required_fields, Toast.LENGTH_SHORT).show();
                } else {
                    // The legal box is checked only after every field is filled, so an empty form
                    // shows the required-fields message even when the box is unticked.
                    if (!legal.isChecked()) {
                        Toast.makeText(Register.this, R.string.legal_required, Toast.LENGTH_SHORT).show();
                    } else {
                        try {
                            // The dialog is shown before sending so the response callback has one
                            // to dismiss.
                            progressDialog = MessagesHelper.showProgressDialog(Register.this,getString(R.string.str_signin_in));
                            sendRegister(name.getText().toString(), lastname.getText().toString(), email.getText().toString(), pass.getText().toString(), country.getText().toString(), birth_date.getText().toString());
                        } catch( Exception e){
                            Log.d("Exception",e.toString());
                        }
                    }
                }
            }
        });

        // `monthOfYear` is zero-based, like `Calendar.MONTH`, so it is stored unchanged.
        final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateLabel();
            }
        };

        // The picker opens only when the field gains focus; tapping it again while it is already
        // focused does not reopen it.
        birth_date.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasfocus) {
                if (hasfocus) {
                    new DatePickerDialog(Register.this, date, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
                }
            }
        });

        Button loginBtn = (Button) findViewById(R.id.register_login);
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                // Login is started by action name rather than by class, so it resolves through the
                // app's intent filters.
                intent = new Intent("com.ixtator.fadu.activities.Login");

                startActivity(intent);
            }
        });
    }

    /**
     * Formats `myCalendar` as MM/dd/yy with the US locale. For example, 5 March 1990 becomes
     * "03/05/90", and this text is what is later sent as `birth_date`.
     */
    private void updateLabel() {

        String myFormat = "MM/dd/yy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);

        birth_date.setText(sdf.format(myCalendar.getTime()));
    }

    /*
     * enviando los datos de registro, el md5 de la contraseña y los datos del device
     */
    private void sendRegister(String name, String lastname, String email, String pass, String country, String birth_date) {
        // Builds a flat object of the six form values with a nested `device` object holding the
        // SDK level, device, model and product from `Build`. It then posts the serialized text
        // tagged "Register", and `register_response` handles the reply.
        try {
            JSONObject json = new JSONObject();

            json.put("name", name);
            json.put("lastname", lastname);
            json.put("email", email);
            // Only the output of `StringHelper.md5` goes into the body, never the typed password.
            json.put("pass", StringHelper.md5(pass));
            json.put("country", country);
            json.put("birth_date", birth_date);

            JSONObject device = new JSONObject();
            device.put("sdk", Build.VERSION.SDK_INT);
            device.put("device", Build.DEVICE);
            device.put("model", Build.MODEL);
            device.put("product", Build.PRODUCT);

            json.put("device", device);

            HttpHelper.post(getString(R.string.register_url), json.toString(), "Register", register_response);
        } catch (Exception e) {
            Log.d("Exception",e.toString());
        }
    }

    /*
     * Si es 200
     *    guardo el usuario y la sesion,
     *    marco si es docente o viajero y
     *    voy a Home o a Splash si faltan los paises
     * si es 409
     *    aviso que el usuario ya existe
     * sino
     *    hago el toast de error
     */
    okhttp3.Callback register_response = new okhttp3.Callback() {
        // Transport failure: log it, close the progress dialog and show the generic error message.
        @Override
        public void onFailure(Call call, IOException e) {
            Log.d("Exception",e.toString());
            progressDialog.dismiss();
            MessagesHelper.toastMainThread(Register.this, getString(R.string.generic_error));
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            try {
                progressDialog.dismiss();

                // An OkHttp response body can be read only once, so it is read into a string
                // before parsing.
                String body = response.body().string();
                JSONObject res = new JSONObject(body);

                // The branch uses the `code` field inside the JSON body, not the HTTP status.
                // Converting through `toString` accepts both 200 and "200".
                if(Integer.parseInt(res.get("code").toString()) == 200){
                    // The whole `usr` object is stored as a JSON string under "user", and
                    // "logged_in" is set to true.
                    SharedPreferenceHelper.setSharedPreferenceString(getApplicationContext(), "user", res.get("usr").toString());
                    SharedPreferenceHelper.setSharedPreferenceBoolean(getApplicationContext(), "logged_in", true);
                    // Both role flags are cleared first, so roles left over from an earlier
                    // session are not kept unless this reply sets them again.
                    SharedPreferenceHelper.removeSharedPreference(getApplicationContext(), "is_teacher");
                    SharedPreferenceHelper.removeSharedPreference(getApplicationContext(), "is_traveller");

                    JSONObject usr = new JSONObject(res.get("usr").toString());
                    // An `access_level` of 2 marks a teacher. Reading it with `getString` and then
                    // `Integer.valueOf` accepts both 2 and "2".
                    if(Integer.valueOf(usr.getString("access_level")) == 2){
                        SharedPreferenceHelper.setSharedPreferenceBoolean(getApplicationContext(), "is_teacher", true);
                    }
                    if( usr.getBoolean("traveller") ) {
                        SharedPreferenceHelper.setSharedPreferenceBoolean( getApplicationContext(), "is_traveller", true);
                    }

                    DatabaseHelper helper = DatabaseHelper.getHelper(getApplicationContext());
                    RuntimeExceptionDao<Country, Integer> countryDataDao = helper.getCountryDataDao();
                    // If the local Country table has any rows, Home opens; if it is empty, Splash
                    // opens.
                    if(countryDataDao.countOf() > 0) {
                        Intent intent = new Intent(Register.this, Home.class);
                        startActivity(intent);
                        // Finishing removes the form from the back stack, so pressing back does
                        // not return to it.
                        finish();
                    } else {
                        Intent intent = new Intent(Register.this, Splash.class);
                        startActivity(intent);
                        finish();
                    }
                } else if (Integer.parseInt(res.get("code").toString()) == 409) {
                    MessagesHelper.toastMainThread(Register.this, getString(R.string.usr_exists));
                } else {
                    MessagesHelper.toastMainThread(Register.this, getString(R.string.usr_pass_incorrect));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                MessagesHelper.toastMainThread(Register.this, getString(R.string.generic_error));
            }
        }
    };
}
