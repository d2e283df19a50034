/*
 * Keeps the local ORMLite database in step with a server over HTTP and sends saved items to a map
 * app. Requests go out through HttpHelper, and Callback objects write the parsed JSON back into
 * DAO rows and badge counts when responses arrive. The static activity and tabLayout fields are
 * shared between the entry methods and those callbacks, so a method that sets them must run before
 * anything that reads them. Comments and ratings made offline are queued in tables, sent together
 * in one POST, and each row is deleted only once the server accepts it.
 */
package com.ixtator.fadu.helpers;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.mapswithme.maps.api.MWMPoint;
import com.mapswithme.maps.api.MapsWithMeApi;
import com.mapswithme.maps.api.MwmRequest;
import com.ixtator.fadu.R;
import com.ixtator.fadu.activities.Home;
import com.ixtator.fadu.classes.Article;
import com.ixtator.fadu.classes.Attraction;
import com.ixtator.fadu.classes.BadgeTabLayout;
import com.ixtator.fadu.classes.Country;
import com.ixtator.fadu.classes.Event;
import com.ixtator.fadu.classes.ItineraryItem;
import com.ixtator.fadu.classes.Landscape;
import com.ixtator.fadu.classes.PendingComment;
import com.ixtator.fadu.classes.PendingRating;
import com.ixtator.fadu.classes.Singleton_badge;

import java.io.IOException;
import java.net.SocketException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataHelper {

    /**
     * Holds the last Activity passed to checkUpdate, getData, showAttractionsListOnMap or
     * showItineraryOnMap; each call overwrites it. Callbacks and the map methods that take no
     * Activity read it.
     */
    private static Activity activity;
    /**
     * Set by checkUpdate so process_update can put the outdated-country badge on this tab layout.
     */
    private static BadgeTabLayout tabLayout;

    /**
     * Returns true only when the stored VersionNumber preference is above 0. A missing preference
     * reads as 0 and gives false; after getData has stored 1 it gives true.
     */
    public static boolean checkIntegrity(Context context) {

        DatabaseHelper dbHelper = DatabaseHelper.getHelper(context);

        Integer version = SharedPreferenceHelper.getSharedPreferenceInt(context,context.getString(R.string.VersionNumber),0);
        if (version > 0){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Returns true in every case. The activity and tab layout are stored before the request
     * because process_update reads them when the reply arrives. An IOException from HttpHelper.get
     * is only logged.
     */
    public static boolean checkUpdate(Activity activity, BadgeTabLayout tabLayout) {

        try {

            //Establecemos como static las variables
            DataHelper.activity = activity;
            DataHelper.tabLayout = tabLayout;

            //Traemos todas las versiones de country info
            HttpHelper.get(
                activity.getApplicationContext().getString(R.string.get_db_version),
                "get releases",
                process_update
            );

        }catch(IOException e){
            Log.d("needUpdate","No pudo obtener la versión de la db, " + e.toString());
        }

        return true;
    }

    //CALLBACK UPDATE
    public static Callback process_update = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            Log.d("needUpdate", "Falló la petición por DB update");
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {

            try {
                // Uses the static activity, so checkUpdate must have set it before this reply is
                // handled.
                DatabaseHelper dbHelper = DatabaseHelper.getHelper(activity.getApplicationContext());
                final RuntimeExceptionDao<Country,Integer> countryDao = dbHelper.getCountryDataDao();

                Log.d("Nómada","Processing countries");

                String body = response.body().string();
                JSONArray releases = new JSONArray(body);
                Integer length = releases.length();
                for(int i = 0; i < length; i++) {
                    // Each element is read as text and parsed into its own JSONObject.
                    JSONObject country = new JSONObject(releases.getString(i));

                    // Each country has its own try block, so one bad entry is printed and skipped
                    // while the rest of the array is still processed.
                    try {

                        // Codes with no local Country row are ignored. When several rows match,
                        // only the first is updated.
                        List<Country> tmp = countryDao.queryForEq("code", country.getString("code"));

                        if(!tmp.isEmpty()){

                            final Country tmp_country = tmp.get(0);

                            int local_release = tmp_country.get_current_local_release();
                            int remote_release = country.getInt("release");

                            // The remote release and city count are saved whether or not the
                            // country is downloaded.
                            tmp_country.setCurrent_remote_release(remote_release);

                            int cities_count = country.getInt("cities_count");
                            tmp_country.setCities_count(cities_count);

                            countryDao.update(tmp_country);

                            // The badge changes only for downloaded countries whose local release
                            // is behind. For example, local 3 and remote 5 triggers it; local 5
                            // and remote 5 does not.
                            if(tmp_country.isDownloaded() && local_release < remote_release) {
                                // The badge is a view, so its update is posted to the UI thread.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The outdated count is recomputed from the database
                                        // instead of incremented, so several outdated countries in
                                        // one reply still give the right total.
                                        Singleton_badge.getInstance().setCount_outdated(Country.getOutdated(activity));
                                        Integer total = Singleton_badge.getInstance().getTotal();
                                        tabLayout.with(4)
                                            .hasBadge().badgeCount(total).build();
                                    }
                                });
                            }

                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }

                }

            }catch(Exception e) {
                Log.d("Check releases numbers","Falló la petición por numeros de releases");
                e.printStackTrace();
            }

        }
    };

    /**
     * Only stores VersionNumber = 1, which makes checkIntegrity return true from then on. It also
     * sets the static activity that later map calls rely on.
     */
    public static void getData(Activity activity) {

        DataHelper.activity = activity;

        SharedPreferenceHelper.setSharedPreferenceInt(
            DataHelper.activity.getApplicationContext(),
            DataHelper.activity.getString(R.string.VersionNumber),
            1
        );

    }

    /**
     * Attractions with a null latitude or longitude are left off the map. Each point's id string
     * is the attraction id plus a type suffix, e.g. 42 becomes "42@type:ATTRACTION", so the
     * returned id also carries the kind of item.
     */
    public static void showAttractionsListOnMap(Activity activity, List<Attraction> attractions, String title, PendingIntent pendingIntent) {
        DataHelper.activity = activity;

        int size = attractions.size();

        ArrayList<MWMPoint> points = new ArrayList<>();

        for(int i = 0 ; i < size ; i++) {

            Attraction attraction = attractions.get(i);

            if(attraction.getLatitude() != null && attraction.getLongitude() != null) {

                MWMPoint point = new MWMPoint(
                        attraction.getLatitude().doubleValue(),
                        attraction.getLongitude().doubleValue(),
                        attraction.getName(),
                        attraction.getId() + "@type:ATTRACTION"
                );

                points.add(point);
            }

        }

        Intent i = new Intent(activity.getApplicationContext(), Home.class);
        // Request code 0 with no flags, pointing at Home. Together with
        // setReturnOnBalloonClick(true), tapping a balloon brings the user back to Home.
        PendingIntent pintent = PendingIntent.getActivity(activity.getApplicationContext(), 0, i, 0);

        MwmRequest request = new MwmRequest()
                .setTitle(title)
                .setPoints(points)
                .setPendingIntent(pintent)
                .setCustomButtonName("Mas info en Nómada")
                .setReturnOnBalloonClick(true);

        MapsWithMeApi.sendRequest(activity, request);

    }

    public static void showOnMap(Activity act, Double lat, Double lon, String name, String id, double zoom, PendingIntent pendingIntent, String type) {


        if (lat != null && lon != null) {

            Intent i = new Intent(act.getApplicationContext(), Home.class);
            PendingIntent pintent = PendingIntent.getActivity(
                    act.getApplicationContext(),
                    0,
                    i,
                    0
            );

            MwmRequest request = new MwmRequest()
                    .setTitle(name)
                    .setZoomLevel(zoom)
                    .addPoint(
                            lat.doubleValue(),
                            lon.doubleValue(),
                            name,
                            id + "@type:" + type
                    )
                    .setPendingIntent(pintent)
                    .setCustomButtonName("Mas info en Nómada")
                    .setReturnOnBalloonClick(true);

            MapsWithMeApi.sendRequest(act, request);
        } else {
            MessagesHelper.toastMainThread(act,"Debes descargar el país para ver la ubicación");
        }


    }

    /**
     * Takes no Activity and uses the static one, so an earlier call that sets it must already have
     * run. Landscapes without both coordinates are skipped, and getId() must not be null.
     */
    public static void showLandscapesListOnMap(List<Landscape> landscapes, String title, PendingIntent pending) {

        ArrayList<MWMPoint> points = new ArrayList<>();

        for(int i = 0 ; i < landscapes.size() ; i++) {
            Landscape landscape = landscapes.get(i);

            if(landscape.getLatitude() != null && landscape.getLongitude() != null) {
                MWMPoint point = new MWMPoint(
                        landscape.getLatitude().doubleValue(),
                        landscape.getLongitude().doubleValue(),
                        landscape.getName(),
                        landscape.getId().toString() + "@type:LANDSCAPE"
                );

                points.add(point);
            }
        }

        Intent i = new Intent(activity.getApplicationContext(), Home.class);
        PendingIntent pintent = PendingIntent.getActivity(activity.getApplicationContext(), 0, i, 0);

        MwmRequest request = new MwmRequest()
                .setTitle(title)
                .setPoints(points)
                .setPendingIntent(pintent)
                .setCustomButtonName("Mas info en Nómada")
                .setReturnOnBalloonClick(true);

        MapsWithMeApi.sendRequest(activity, request);

    }

    /**
     * Builds one point per item that has coordinates, after reloading the item's attraction, event
     * or landscape row.
     */
    public static void showItineraryOnMap(Activity activity, List<ItineraryItem> itinerary, String title, PendingIntent pendingIntent) {
        DataHelper.activity = activity;

        // One DAO per item kind, so each switch branch can reload the entity the item refers to.
        final DatabaseHelper dbHelper = DatabaseHelper.getHelper(activity.getApplicationContext());
        RuntimeExceptionDao<Landscape,Integer> landscapeDao = dbHelper.getLandscapeDataDao();
        RuntimeExceptionDao<Event,Integer> eventDao = dbHelper.getEventDataDao();
        RuntimeExceptionDao<Attraction,Integer> attractionDao = dbHelper.getAttractionDataDao();
        
        int size = itinerary.size();

        ArrayList<MWMPoint> points = new ArrayList<>();

        for(int i = 0 ; i < size ; i++) {

            ItineraryItem item = itinerary.get(i);

            // Item types other than these three add no point, but they still count toward size in
            // the check below.
            switch(item.getType()){

                case ATTRACTION:
                    Attraction attraction = item.getAttraction();
                    // refresh reloads the attraction's columns from its table using its id, so
                    // name and coordinates are filled in before they are read. The same holds for
                    // the event and landscape branches.
                    attractionDao.refresh(attraction);
                    if(attraction.getLatitude() != null && attraction.getLongitude() != null) {
                        MWMPoint point = new MWMPoint(
                                attraction.getLatitude().doubleValue(),
                                attraction.getLongitude().doubleValue(),
                                attraction.getName(),
                                attraction.getId().toString() + "@type:ATTRACTION"
                        );
                        points.add(point);
                    }
                    break;

                case EVENT:

                    Event event = item.getEvent();
                    eventDao.refresh(event);

                    if(event.getLatitude() != null && event.getLongitude() != null) {
                        MWMPoint point = new MWMPoint(
                                event.getLatitude().doubleValue(),
                                event.getLongitude().doubleValue(),
                                event.getEventName(),
                                event.getId().toString() + "@type:EVENT"
                        );
                        points.add(point);
                    }
                    break;

                case LANDSCAPE:
                    Landscape landscape = item.getLandscape();
                    landscapeDao.refresh(landscape);
                    if(landscape.getLatitude() != null && landscape.getLongitude() != null) {
                        MWMPoint point = new MWMPoint(
                                landscape.getLatitude().doubleValue(),
                                landscape.getLongitude().doubleValue(),
                                landscape.getName(),
                                landscape.getId().toString() + "@type:LANDSCAPE"
                        );
                        points.add(point);
                    }
                    break;

            }

        }

        // Warns when some items produced no point. For example, 5 items with only 3 located ones
        // gives 3 < 5, so the toast is shown and the map still opens with 3 points.
        if(points.size()<size){ MessagesHelper.toastMainThread(activity,"Algunas obras no aparecerán en el mapa poque no se han descargado");}

        Intent i = new Intent(activity.getApplicationContext(), Home.class);
        PendingIntent pintent = PendingIntent.getActivity(activity.getApplicationContext(), 0, i, 0);

        MwmRequest request = new MwmRequest()
                .setTitle(title)
                .setPoints(points)
                .setPendingIntent(pintent)
                .setCustomButtonName("Mas info en Nómada")
                .setReturnOnBalloonClick(true);

        MapsWithMeApi.sendRequest(activity, request);

    }

    /**
     * Every event must have a latitude and longitude; unlike the other list methods there is no
     * null check, so a missing coordinate throws NullPointerException. It also uses the static
     * activity set earlier.
     */
    public static void showEventsListOnMap(List<Event> events, String title) {

        ArrayList<MWMPoint> points = new ArrayList<>();

        for(int i = 0 ; i < events.size() ; i++) {
            Event event = events.get(i);

            MWMPoint point = new MWMPoint(
                    event.getLatitude().doubleValue(),
                    event.getLongitude().doubleValue(),
                    event.getEventName(),
                    event.getId().toString() + "@type:EVENT"
            );

            points.add(point);

        }

        Intent i = new Intent(activity.getApplicationContext(), Home.class);
        PendingIntent pintent = PendingIntent.getActivity(activity.getApplicationContext(), 0, i, 0);

        MwmRequest request = new MwmRequest()
                .setTitle(title)
                .setPoints(points)
                .setPendingIntent(pintent)
                .setCustomButtonName("Mas info en Nómada")
                .setReturnOnBalloonClick(true);

        MapsWithMeApi.sendRequest(activity, request);

    }

    //PENDING ACTIONS---------------------------------------------------
    public static void uploadPending(Context context) {

        JSONArray json_comments = getCommentsJson(context);
        JSONArray json_rating = getRatingJson(context);

        JSONObject json;
        try{

            json = new JSONObject();
            JSONArray json_pending = concatArray(json_comments,json_rating);

            if (json_pending.length() > 0){

                json.put("pending",json_pending);

                HttpHelper.post(
                    context.getString(R.string.save_pending),
                    json.toString(),
                    context,
                    pending_response
                );

            }

        }catch(Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Expects one result per submitted item, each with pending_type, code and pending_id. Only
     * results with code 200 delete their queued row. Other results are logged and their rows stay,
     * so they are sent again on the next upload.
     */
    private static Callback pending_response = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            Log.d("Exception", e.toString());
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {

            try {

                String body = response.body().string();

                // The DAOs come from the context stored on the request, so no static activity is
                // needed here.
                Context context = (Context)response.request().tag();
                DatabaseHelper dbHelper = DatabaseHelper.getHelper(context);
                final RuntimeExceptionDao<PendingComment,Integer> pendingCommentsDao = dbHelper.getPendingCommentsDataDao();
                final RuntimeExceptionDao<PendingRating,Integer> pendingRatingsDao = dbHelper.getPendingRatingDataDao();
                final RuntimeExceptionDao<Attraction,Integer> attractionsDao = dbHelper.getAttractionDataDao();

                Log.d("response pending", body);
                JSONArray data = new JSONArray(body);

                Integer length = data.length();
                for(int i = 0; i < length; i++) {
                    JSONObject pending_result = data.getJSONObject(i);

                    String type = pending_result.getString("pending_type");

                    // The check uses the per-item code inside the body, not the HTTP status.
                    if (pending_result.getInt("code") == 200){

                        switch (type){
                            case "comment":
                                // The server's pending_id is the local row id sent by
                                // getCommentsJson, so this deletes exactly the accepted comment.
                                pendingCommentsDao.deleteById(pending_result.getInt("pending_id"));
                                break;

                            case "rating":
                                // After a rating is accepted, the attraction's stored totals (if it
                                // is stored here) are replaced with the server's aggregate values.
                                pendingRatingsDao.deleteById(pending_result.getInt("pending_id"));

                                Integer attraction_id = pending_result.getInt("attraction_id");
                                Integer ratings_count = pending_result.getInt("ratings_count");
                                // ratings_value arrives as text and is parsed, e.g. "4.5" gives
                                // 4.5f. A non-numeric value throws, and the outer catch then stops
                                // all remaining results.
                                Float ratings_value = Float.parseFloat(pending_result.getString("ratings_value"));
                                Attraction attr = attractionsDao.queryForId(attraction_id);
                                if (attr != null){
                                    attr.setRatings_count(ratings_count);
                                    attr.setRatings_value(ratings_value);
                                    attractionsDao.update(attr);
                                }
                                break;
                        }

                    }else{
                        Log.d("Save pending error", pending_result.toString());
                    }
                }

            }catch(SocketException e) {
                e.printStackTrace();
                Log.d("pending_response: ", e.getMessage());
            }catch(Exception e) {
                e.printStackTrace();
            }finally {
                // The body is closed even when parsing fails partway through.
                response.body().close();
            }

        }
    };

    //RATING -----------------------------------------------------------------

    public static void refreshRatings(Context context) {

        DatabaseHelper dbHelper = DatabaseHelper.getHelper(context);

        RuntimeExceptionDao<Country,Integer> countriesDao = dbHelper.getCountryDataDao();

        QueryBuilder<Country, Integer> qb = countriesDao.queryBuilder();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        try {

            // Selects only countries whose downloaded column is true; rating data is only
            // refreshed for those.
            List<Country> downloaded_countries = qb
                    .where()
                    .eq("downloaded",true)
                    .query()
            ;

            if(downloaded_countries.size() > 0){

                JSONArray countries = new JSONArray();

                for (Country c : downloaded_countries){
                    countries.put(c.getCode());
                }

                JSONObject json = new JSONObject();
                json.put("countries",countries);
                json.put("last_updated", format.format(new Date()));

                Log.d("getRating", context.getString(R.string.get_ratings));
                Log.d("getRatingJson", json.toString());
                HttpHelper.post(
                        context.getString(R.string.get_ratings),
                        json.toString(),
                        context,
                        refresh_ratings_response
                );

            }

        } catch (SQLException | JSONException | IOException e) {
            e.printStackTrace();
        }


    }

    /**
     * Expects an array of countries, each with a ratings array of attraction id,
     * ratings_count_travellers and ratings_value_travellers. Each entry overwrites the stored
     * totals of an attraction that exists locally.
     */
    private static Callback refresh_ratings_response = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            Log.d("Exception", e.toString());
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {

            try {

                String body = response.body().string();

                Context context = (Context)response.request().tag();
                DatabaseHelper dbHelper = DatabaseHelper.getHelper(context);
                final RuntimeExceptionDao<Attraction,Integer> attractionsDao = dbHelper.getAttractionDataDao();

                Log.d("refresh_ratings_respo", body);
                JSONArray data = new JSONArray(body);

                Integer length = data.length();
                for(int i = 0; i < length; i++) {
                    JSONObject country = data.getJSONObject(i);

                    JSONArray ratings = country.getJSONArray("ratings");

                    for (int j = 0; j < ratings.length(); j++) {

                        JSONObject single_rating = ratings.getJSONObject(j);

                        Integer attraction_id = single_rating.getInt("id");
                        Integer rating_count = single_rating.getInt("ratings_count_travellers");
                        Float rating_value = Float.parseFloat(single_rating.getString("ratings_value_travellers"));

                        // Attractions not stored locally are skipped, so ratings for countries
                        // never downloaded leave no trace.
                        Attraction attr = attractionsDao.queryForId(attraction_id);
                        if (attr != null){
                            attr.setRatings_count(rating_count);
                            attr.setRatings_value(rating_value);
                            attractionsDao.update(attr);
                        }

                    }

                }

                // The refresh time is recorded only after the whole reply parsed without an
                // exception.
                SharedPreferenceHelper.setSharedPreferenceLong(context, "rating_last_updated", new Date().getTime());


            }catch(SocketException e) {
                e.printStackTrace();
                Log.d("refresh_ratings_respo: ", e.getMessage());
            }catch(Exception e) {
                e.printStackTrace();
            }finally {
                response.body().close();
            }

        }
    };

    /**
     * Turns every queued PendingRating into a JSON object with its row id as pending_id, so the
     * reply can delete that row. Returns an empty array when the queue is empty.
     */
    private static JSONArray getRatingJson(Context context) {

        DatabaseHelper dbHelper = DatabaseHelper.getHelper(context);
        RuntimeExceptionDao<PendingRating,Integer> pendingRatingsDao = dbHelper.getPendingRatingDataDao();
        List<PendingRating> pendingRatings = pendingRatingsDao.queryForAll();
        JSONArray json_arr = new JSONArray();

        if (pendingRatings.size() > 0) {

            try{

                String usr_str = SharedPreferenceHelper.getSharedPreferenceString(context,"user","");
                SimpleDateFormat format = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
                JSONObject user;
                // The logged-in user is stored as JSON text, and its id field becomes created_by
                // on every entry. If it can't be parsed or lacks id, the catch returns whatever
                // entries were built before the failure.
                user = new JSONObject(usr_str);

                for (PendingRating rating : pendingRatings){
                    JSONObject json_inner = new JSONObject();

                    json_inner.put("pending_id", rating.getId());
                    json_inner.put("created_by", user.getString("id"));
                    // Dates use the same "yyyy-MM-dd HH:mm:ss" pattern as refreshRatings, in the
                    // device's default time zone.
                    json_inner.put("date", format.format(rating.getDate()));
                    json_inner.put("type", "rating");
                    json_inner.put("attraction_id", rating.getAttraction_id());
                    json_inner.put("rating", rating.getRating());

                    json_arr.put(json_inner);
                }

            }catch (Exception e){
                e.printStackTrace();
            }

        }
        else{
            Log.d("Pending Rating", "No ratings to update");
        }

        return json_arr;

    }

    //COMMENTS ----------------------------------------------------------------
    private static JSONArray getCommentsJson(Context context) {

        DatabaseHelper dbHelper = DatabaseHelper.getHelper(context);
        RuntimeExceptionDao<PendingComment,Integer> pendingCommentsDao = dbHelper.getPendingCommentsDataDao();
        List<PendingComment> pendingComments = pendingCommentsDao.queryForAll();
        JSONArray json_arr = new JSONArray();

        if (pendingComments.size() > 0) {

            try{

                String usr_str = SharedPreferenceHelper.getSharedPreferenceString(context,"user","");
                SimpleDateFormat format = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
                JSONObject user;
                user = new JSONObject(usr_str);

                for (PendingComment comment : pendingComments){
                    JSONObject json_inner = new JSONObject();

                    json_inner.put("pending_id", comment.getId());
                    json_inner.put("created_by", user.getString("id"));
                    json_inner.put("date", format.format(comment.getDate()));
                    json_inner.put("type", "comment");
                    json_inner.put("article_type", comment.getType());
                    json_inner.put("text", comment.getText());

                    // Comments on a country are keyed by country code; every other article type is
                    // keyed by article_id.
                    if(comment.getType() == Article.ArticleType.COUNTRY){
                        json_inner.put("country_code", comment.getCountry_code());
                    }else{
                        json_inner.put("article_id", comment.getArticle_id());
                    }

                    json_arr.put(json_inner);
                }

            }catch (Exception e){
                e.printStackTrace();
            }

        }
        else{
            Log.d("Pending Comments", "No comments to update");
        }

        return json_arr;

    }

    //UTILS ----------------------------------------------------------------------------
    private static JSONArray concatArray(JSONArray... arrs) {
        JSONArray result = new JSONArray();

        try {
            for (JSONArray arr : arrs) {
                for (int i = 0; i < arr.length(); i++) {
                    result.put(arr.get(i));
                }
            }
        }catch (JSONException e){
            e.printStackTrace();
        }

        return result;
    }


}
