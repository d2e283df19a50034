/*
 * Fills a list with one row per itinerary, showing its name and a share icon, and turns a tap on
 * that icon into a request to a server. The tap opens a share dialog through MessagesHelper. When
 * its positive button is pressed, the listener reads the itinerary's items, reloads each
 * referenced attraction, landscape or event and its country from the database, and builds a JSON
 * body. That body, with the stored user's id and the recipients and message read from the dialog,
 * is posted with HttpHelper, whose callbacks only log the outcome.
 */
package com.ixtator.fadu.adapters;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.ixtator.fadu.R;
import com.ixtator.fadu.classes.Attraction;
import com.ixtator.fadu.classes.Country;
import com.ixtator.fadu.classes.Event;
import com.ixtator.fadu.classes.Itinerary;
import com.ixtator.fadu.classes.ItineraryItem;
import com.ixtator.fadu.classes.Landscape;
import com.ixtator.fadu.helpers.DatabaseHelper;
import com.ixtator.fadu.helpers.HttpHelper;
import com.ixtator.fadu.helpers.MessagesHelper;
import com.ixtator.fadu.helpers.SharedPreferenceHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItineraryAdapter extends ArrayAdapter<Itinerary> {
    /**
     * Kept apart from the adapter's context, which is the application context, because the share
     * dialog, string lookups and main-thread toasts are given this Activity.
     */
    private Activity activity;

    /**
     * The list is handed to ArrayAdapter, so getItem(position) reads from it; rows are inflated in
     * getView rather than by ArrayAdapter's default view code.
     */
    public ItineraryAdapter(Activity activity, List<Itinerary> itineraries) {
        super(activity.getApplicationContext(), R.layout.itineraries_list_item, itineraries);
        this.activity = activity;
    }

    /**
     * Caches a row's two child views in the row's tag, so that recycled rows skip findViewById.
     */
    static class ItineraryHolder {
        TextView itineraryName;
        ImageView itineraryShare;
    }

    /**
     * Reuses convertView when given, otherwise inflates a row and attaches a new holder. Either
     * way the name and the click listener are set again for this position, because a recycled row
     * may still carry another itinerary's values.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View itineraryItemView = convertView;
        ItineraryHolder holder;

        if (itineraryItemView == null) {
            itineraryItemView = LayoutInflater.from(getContext()).inflate(R.layout.itineraries_list_item, parent, false);

            holder = new ItineraryHolder();

            holder.itineraryName = itineraryItemView.findViewById(R.id.itineraries_list_item_name);
            holder.itineraryShare = itineraryItemView.findViewById(R.id.itineraries_list_item_share);

            itineraryItemView.setTag(holder);
        } else {
            holder = (ItineraryHolder)itineraryItemView.getTag();
        }

        // Final so the anonymous listeners below can capture it. The listener on a recycled row is
        // replaced, so a tap refers to the itinerary last bound to that row.
        final Itinerary currentItinerary = getItem(position);

        holder.itineraryName.setText(currentItinerary.getName());

        holder.itineraryShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Read at tap time, not bind time, so a changed preference applies to the next
                // dialog. It defaults to false when unset and is passed to the dialog helper
                // unchanged.
                Boolean is_teacher = SharedPreferenceHelper.getSharedPreferenceBoolean(getContext(), "is_teacher", false);
                MessagesHelper.showDialogShareItinerary(activity, "Compartir itinerario", "Ingrese los correos electr\u00f3nicos separados por coma.", is_teacher ,"Compartir", "Cancelar",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Runs when the dialog's positive button is pressed. JSON and I/O
                                // exceptions raised while building and sending the request end in
                                // the catch blocks, which print the trace and show the generic
                                // error toast.
                                try {

                                    // Copied into a new list before the loop, so the items are
                                    // iterated from this copy rather than from the object
                                    // getArticlesReference returns.
                                    List<ItineraryItem> itinerary_items = new ArrayList<>(currentItinerary.getArticlesReference());

                                    DatabaseHelper dbHelper = DatabaseHelper.getHelper(getContext());
                                    RuntimeExceptionDao<Attraction, Integer> attractionDao = dbHelper.getAttractionDataDao();
                                    RuntimeExceptionDao<Landscape, Integer> landscapeDao = dbHelper.getLandscapeDataDao();
                                    RuntimeExceptionDao<Event, Integer> eventDao = dbHelper.getEventDataDao();
                                    RuntimeExceptionDao<Country, Integer> countryDao = dbHelper.getCountryDataDao();

                                    JSONObject data = new JSONObject();
                                    data.put("name", currentItinerary.getName());

                                    JSONArray items = new JSONArray();

                                    for(ItineraryItem item: itinerary_items) {
                                        JSONObject single = new JSONObject();

                                        single.put("article_id", item.getArticle_id());

                                        single.put("article_type", item.getType().toString());

                                        // Each referenced article is refreshed from its DAO before
                                        // its name or country is read, so those fields are loaded
                                        // from the database. An item whose type matches none of
                                        // the cases keeps only article_id and article_type.
                                        switch (item.getType()) {
                                            case ATTRACTION:
                                                attractionDao.refresh(item.getAttraction());
                                                single.put("article_name", item.getAttraction().getName());

                                                countryDao.refresh(item.getAttraction().getCountry());
                                                single.put("article_country", item.getAttraction().getCountry().getShort_name());

                                                single.put("article_position", item.getPosition());
                                                break;
                                            case LANDSCAPE:
                                                landscapeDao.refresh(item.getLandscape());
                                                single.put("article_name", item.getLandscape().getName());

                                                // Only the first country is sent for a landscape.
                                                // With an empty list, putting a null value removes
                                                // the key in org.json, so that item has no
                                                // article_country entry.
                                                List<Country> countries = item.getLandscape().getCountries(getContext());

                                                if (countries.size() > 0) {
                                                    countryDao.refresh(countries.get(0));
                                                    single.put("article_country", countries.get(0).getShort_name());
                                                } else {
                                                    single.put("article_country", null);
                                                }

                                                single.put("article_position", item.getPosition());
                                                break;
                                            case EVENT:
                                                eventDao.refresh(item.getEvent());
                                                single.put("article_name", item.getEvent().getEventName());

                                                countryDao.refresh(item.getEvent().getCountry());
                                                single.put("article_country", item.getEvent().getCountry().getShort_name());

                                                single.put("article_position", item.getPosition());
                                                break;
                                        }

                                        items.put(single);
                                    }

                                    data.put("items", items);

                                    // The stored user is a JSON string. With the empty default or
                                    // non-JSON text, the constructor throws JSONException, and a
                                    // user without an id makes getString throw as well; both end
                                    // in the generic error toast.
                                    String usr_str = SharedPreferenceHelper.getSharedPreferenceString(activity.getApplicationContext(), "user", "");
                                    JSONObject user = new JSONObject(usr_str);

                                    // The interface given to the button listener is cast to Dialog
                                    // so the fields inside its layout can be looked up.
                                    Dialog dialog = (Dialog)dialogInterface;

                                    EditText inputTemp = dialog.findViewById(R.id.dialog_share_itinerary_input);
                                    String emails;

                                    // Without a visible email input, the itinerary goes to all travellers
                                    if(inputTemp == null || inputTemp.getVisibility() == View.GONE) {
                                        emails = "travellers";
                                    } else {
                                        emails = inputTemp.getText().toString();
                                    }

                                    // Unlike the email input, this field is not checked for null,
                                    // so the dialog layout has to contain it.
                                    EditText messageTemp = dialog.findViewById(R.id.dialog_share_itinerary_message);
                                    String message = messageTemp.getText().toString();

                                    // Take an itinerary named Costa with one attraction as an
                                    // example. The body holds itinerary_name Costa, user_id from
                                    // the stored user, and recipient set to either the typed
                                    // comma-separated emails or travellers. It also holds the
                                    // message text and itinerary_content, which has name Costa and
                                    // an items array with one object of article_id, article_type
                                    // ATTRACTION, article_name, article_country and
                                    // article_position.
                                    JSONObject json = new JSONObject();
                                    json.put("itinerary_name", currentItinerary.getName());
                                    json.put("user_id", user.getString("id"));
                                    json.put("recipient", emails);
                                    json.put("message", message);
                                    json.put("itinerary_content", data);

                                    // The call is asynchronous and the callbacks run on OkHttp's
                                    // worker thread. Both only log, so neither the server's answer
                                    // nor a network failure reaches the user.
                                    HttpHelper.post(activity.getString(R.string.share_itinerary), json.toString(), "Share itinerary", new Callback() {
                                        @Override
                                        public void onFailure(Call call, IOException e) {
                                            Log.d("*******Failure******", e.toString());
                                        }

                                        @Override
                                        public void onResponse(Call call, Response response) throws IOException {
                                            String res = response.body().string();

                                            Log.d("*******Res******", res);
                                        }
                                    });
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    MessagesHelper.toastMainThread(activity, activity.getString(R.string.generic_error));
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    MessagesHelper.toastMainThread(activity, activity.getString(R.string.generic_error));
                                }
                            }
                        });
            }
        });

        // Returned with the holder still set as its tag, which the else branch above depends on
        // when this row comes back as convertView.
        return itineraryItemView;
    }
}
