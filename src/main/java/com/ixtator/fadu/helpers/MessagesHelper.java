/*
 * Wraps Android toasts and dialogs so activities can show short messages, a progress spinner,
 * confirmation prompts, a text-input prompt, a share prompt and a rating dialog. The toast and the
 * asynchronous alert post their work through runOnUiThread so background code can call them; the
 * other methods build and show dialogs directly, so they must be called on the UI thread. The
 * rating dialog also writes to storage: it updates the attraction's rating locally through the
 * database helper, then either posts the rating to the server with the caller's callback or queues
 * it as a pending rating when offline.
 */
package com.ixtator.fadu.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.ixtator.fadu.R;
import com.ixtator.fadu.classes.Attraction;
import com.ixtator.fadu.classes.CustomRatingBar;
import com.ixtator.fadu.classes.PendingRating;

import java.text.SimpleDateFormat;
import java.util.Date;

import okhttp3.Callback;

import org.json.JSONArray;
import org.json.JSONObject;

/******************************************************************************
 * This class helps to show the messages/dialogs in the app, it is used a wrapper public class
 * for the android libraries associated to show messages
 *****************************************************************************/
public class MessagesHelper {
    /**
     * Posting through runOnUiThread lets network callbacks and other background threads call this;
     * Toast.makeText needs a thread with a Looper.
     */
    public static void toastMainThread(final Activity act, final String msg){
        act.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(act, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The shown dialog is returned so the caller can dismiss it; because back and outside touches
     * cannot cancel it, it stays until the caller dismisses it.
     */
    public static ProgressDialog showProgressDialog(final Activity act, String msg) {
        ProgressDialog progressDialog = new ProgressDialog(act);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(msg);
        progressDialog.show();
        //no-cancelable progress dialog
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        return progressDialog;
    }

    /**
     * msg is passed to show() as the fragment transaction tag, so it is never displayed; the plain
     * DialogFragment has no content of its own.
     */
    public static DialogFragment showDialogFragment(final Activity act, FragmentManager fm, String msg) {
        DialogFragment df = new DialogFragment();
        df.setShowsDialog(true);
        df.show(fm, msg);
        return df;
    }

    /**
     * The builder work is posted to the UI thread, so this returns before the dialog appears. Only
     * the positive button reaches the caller's listener; the negative button gets a null listener
     * and just closes the dialog.
     */
    public static void showAlertDialog(final Activity act, final String title, final CharSequence message, final String positiveButton, final String negativeButton,
                                       final DialogInterface.OnClickListener listener) {
        act.runOnUiThread(new Runnable() {
            public void run() {
                //dialog builder
                AlertDialog.Builder builder = new AlertDialog.Builder(act);
                // A null title leaves the dialog untitled, and a null or empty button label leaves
                // that button out.
                if(title != null)
                    builder.setTitle(title);
                builder.setMessage(message);
                if(positiveButton != null && !positiveButton.isEmpty())
                    builder.setPositiveButton(positiveButton, listener);
                if(negativeButton != null && !negativeButton.isEmpty())
                    builder.setNegativeButton(negativeButton, null);

                //show alert dialog to the user
                builder.show();
            }
        });
    }

    /**
     * Builds and shows at once, so it must run on the UI thread; with setCancelable(false) and
     * outside touches disabled, only the buttons can close it, and if both labels are null or
     * empty nothing in the dialog closes it.
     */
    public static void showAlertDialogSync(final Activity act, final String title, final CharSequence message, final String positiveButton, final String negativeButton,
                                       final DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setCancelable(false);
        if(title != null)
            builder.setTitle(title);
        builder.setMessage(message);
        if(positiveButton != null && !positiveButton.isEmpty())
            builder.setPositiveButton(positiveButton, listener);
        if(negativeButton != null && !negativeButton.isEmpty())
            builder.setNegativeButton(negativeButton, null);

        //show alert dialog to the user
        final AlertDialog dialog = builder.show();
        dialog.setCanceledOnTouchOutside(false);
    }

    /**
     * The entered text is not handed to the listener; the listener has to read the dialog_input
     * EditText from the dialog's inflated view.
     */
    public static void showDialogInput(final Activity act, final String title, final CharSequence message, final String hint, final String positiveButton, final String negativeButton,
                                       final DialogInterface.OnClickListener listener) {

        //dialog builder
        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        if(title != null)
            builder.setTitle(title);
        builder.setMessage(message);

        //set input view in the dialog
        final View input = LayoutInflater.from(act).inflate(R.layout.dialog, null);
        EditText edit = (EditText)input.findViewById(R.id.dialog_input);
        edit.setHint(hint);
        builder.setView(input);

        if(positiveButton != null && !positiveButton.isEmpty())
            builder.setPositiveButton(positiveButton, listener);
        if(negativeButton != null && !negativeButton.isEmpty())
            builder.setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                DeviceHelper.hideKeyboard(act);
            }
        });
        //show alert dialog to the user
        AlertDialog dialog = builder.show();
        dialog.setCanceledOnTouchOutside(false);

    }
    public static void showDialogShareItinerary(final Activity act, final String title, final CharSequence message, final Boolean teacher, final String positiveButton, final String negativeButton,
                                       final DialogInterface.OnClickListener listener) {

        //dialog builder
        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        if(title != null)
            builder.setTitle(title);
        builder.setMessage(message);

        //set input view in the dialog
        final View view = LayoutInflater.from(act).inflate(R.layout.dialog_share_itinerary, null);
        final EditText input = (EditText)view.findViewById(R.id.dialog_share_itinerary_input);
        // teacher is unboxed here, so a null Boolean throws NullPointerException; the radio group
        // is made visible only for true and otherwise keeps the layout's visibility.
        if(teacher){
            RadioGroup group = (RadioGroup)view.findViewById(R.id.dialog_share_itinerary_radio_group);
            group.setVisibility(View.VISIBLE);
        }

        builder.setView(view);

        if(positiveButton != null && !positiveButton.isEmpty())
            builder.setPositiveButton(positiveButton, listener);
        if(negativeButton != null && !negativeButton.isEmpty())
            builder.setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    DeviceHelper.hideKeyboard(act);
                }
            });
        //show alert dialog to the user
        final AlertDialog dialog = builder.show();

        // The radio listeners are attached after show() because the message TextView, looked up by
        // android.R.id.message, is only found once the AlertDialog has built its content.
        RadioButton radio_mails = (RadioButton) view.findViewById(R.id.dialog_share_itinerary_radio_mails);
        final TextView messageView = (TextView) dialog.findViewById(android.R.id.message);
        radio_mails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean checked = ((RadioButton) view).isChecked();
                // Choosing the mails option shows the address input and restores the caller's
                // message; choosing travellers hides the input and replaces the message with a
                // fixed group-share text, so the positive listener has to check which radio is
                // selected to know whether the input applies.
                if(checked) {
                    input.setVisibility(View.VISIBLE);
                    messageView.setText(message);
                }else{
                    input.setVisibility(View.GONE);
                }
            }
        });
        RadioButton radio_travellers = (RadioButton) view.findViewById(R.id.dialog_share_itinerary_radio_travellers);
        radio_travellers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean checked = ((RadioButton) view).isChecked();
                if(checked) {
                    input.setVisibility(View.GONE);
                    messageView.setText("Se compartirá a todo el grupo de viaje.");
                }
            }
        });
        dialog.setCanceledOnTouchOutside(false);
    }
    /**
     * The send button is a view inside the layout rather than an AlertDialog button, so its click
     * handler has to dismiss the dialog itself on every path.
     */
    public static void showDialogRate(final Activity act, final Attraction attraction, Callback pending_rating_response) {

        //dialog builder
        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setTitle("Valorá esta obra");

        //set input view in the dialog
        final View view = LayoutInflater.from(act).inflate(R.layout.dialog_rate, null);
        final CustomRatingBar rate = (CustomRatingBar) view.findViewById(R.id.dialog_rate_rating);
        // A personal rating of 0 means none is stored yet, so the bar keeps its default value.
        if(attraction.getPersonal_rating()!= 0) {
            rate.setRating(attraction.getPersonal_rating());
        }
        final Button send_btn = (Button) view.findViewById(R.id.dialog_rate_send);
        // Send starts disabled and gray and is enabled only by a rating change, so reopening with
        // an existing rating still needs a change before sending.
        send_btn.setEnabled(false);
        send_btn.setTextColor(act.getResources().getColor(R.color.ixtatorTextColorGray));
        //when the rating change enable the send button
        rate.setOnRatingChangeListener(new CustomRatingBar.OnRatingChangeListener() {
            @Override
            public void onRatingChanged(View view, float oldValue, float newValue) {
                send_btn.setEnabled(true);
                send_btn.setTextColor(act.getResources().getColor(R.color.white));
            }
        });

        builder.setView(view);
        //show alert dialog to the user
        final AlertDialog dialog = builder.show();


        send_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //get database helper instance and the user preference
                DatabaseHelper dbHelper = DatabaseHelper.getHelper(act.getApplicationContext());

                RuntimeExceptionDao<PendingRating, Integer> pendingRatingsRuntimeDao = dbHelper.getPendingRatingDataDao();

                RuntimeExceptionDao<Attraction, Integer> attractionsDao = dbHelper.getAttractionDataDao();
                // Math.round on the float rating rounds half up, so 3.5 becomes 4 and 3.4 becomes
                // 3.
                Integer rating_value = Math.round(rate.getRating());

                // The attraction row is updated before the try block, so the local rating is
                // stored even if the upload or the queuing below fails; an exception from this
                // update is not caught here.
                attraction.setPersonal_rating(rating_value);
                attractionsDao.update(attraction);

                try {

                    // Online, the rating is sent at once as a one-entry JSON payload and the reply
                    // goes to the caller's callback; offline, it is stored as a PendingRating row
                    // for later sync.
                    int connection = NetworkUtil.getConnectivityStatus(act.getApplicationContext());
                    // Only if is connected to the internet
                    if(connection != NetworkUtil.TYPE_NOT_CONNECTED) {
                        String usr_str = SharedPreferenceHelper.getSharedPreferenceString(act.getApplicationContext(), "user", "");

                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        // A stored user string without valid JSON or an "id" throws JSONException;
                        // the error is shown and the dialog closes with the local rating already saved.
                        JSONObject user = new JSONObject(usr_str);
                        JSONObject json = new JSONObject();
                        JSONArray json_array = new JSONArray();
                        JSONObject json_inner = new JSONObject();
                        // pending_id is the constant 1 for this one-entry array, and created_by
                        // comes from the "id" field of the stored user JSON.
                        json_inner.put("pending_id", 1);
                        json_inner.put("created_by", user.getString("id"));
                        json_inner.put("date", format.format(new Date()));
                        json_inner.put("attraction_id", attraction.getId());
                        json_inner.put("rating", rating_value);
                        json_inner.put("type", "rating");
                        json_array.put(json_inner);
                        json.put("pending", json_array);


                        attraction.setPersonal_rating(rating_value);

                        //async data
                        HttpHelper.post(act.getString(R.string.save_pending), json.toString(), rating_value, pending_rating_response);
                    }else {
                        // The offline path records the attraction id, the current time and the
                        // rounded value, then confirms to the user that it will sync later.
                        PendingRating rating = new PendingRating(attraction.getId(), new Date(), rating_value);
                        pendingRatingsRuntimeDao.create(rating);
                        MessagesHelper.toastMainThread(act, "Valoración guardada correctamente, se sincronizará cuando exista conexión a internet");
                    }
                    dialog.dismiss();
                } catch (Exception e) {
                        // Any exception in the try block, including JSON and runtime DAO errors,
                        // is logged and shown as an error toast, and the dialog still closes.
                        e.printStackTrace();
                        MessagesHelper.toastMainThread(act, "Ocurrió un error al guardar la valoración");
                        dialog.dismiss();
                }

            }
        });

        // Unlike the other dialogs here, a touch outside closes this one and discards an unsent
        // rating change.
        dialog.setCanceledOnTouchOutside(true);
    }
    /**
     * Shows a view built by the caller in a dialog with no title that neither back nor outside
     * touches can cancel; the Dialog object is not returned to the caller.
     */
    public static void showDialog(final Activity activity, View view){
        final Dialog dialog = new Dialog(activity);
        // requestWindowFeature has to run before setContentView, or the dialog throws at runtime.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
}
