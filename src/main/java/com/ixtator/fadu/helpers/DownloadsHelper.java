/*
 * Downloads one country's travel content from a remote API into the local ORMLite database and its
 * search index, saves the related images to device storage, and reports progress through a
 * status-bar notification and broadcasts. getCountry asks for the latest release number.
 * process_lastest_version then requests that release, and process_country picks an image width and
 * runs the save_* steps in a fixed order, because later steps read the DAO fields and the country
 * entity that earlier steps set. Each article is registered with Singleton_download together with
 * an image count. Articles without images are counted at once; the others are counted in the image
 * callbacks, which run on OkHttp threads and share this instance's notification builder and
 * totals. initialDownload instead refreshes the country list and its main images, and starts the
 * Home activity intent once checkAllDownloaded finds no other call running;
 * getPendingNotifications posts for news items and stores them as News rows.
 */
package com.ixtator.fadu.helpers;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.ixtator.fadu.R;
import com.ixtator.fadu.classes.Article;
import com.ixtator.fadu.classes.ArticleDownload;
import com.ixtator.fadu.classes.Attraction;
import com.ixtator.fadu.classes.AttractionAuthor;
import com.ixtator.fadu.classes.Author;
import com.ixtator.fadu.classes.City;
import com.ixtator.fadu.classes.Country;
import com.ixtator.fadu.classes.CountryLandscape;
import com.ixtator.fadu.classes.Event;
import com.ixtator.fadu.classes.Landscape;
import com.ixtator.fadu.classes.News;
import com.ixtator.fadu.classes.Singleton_download;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.security.MessageDigest;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields below hold the state of one download chain: country, country_code, total_articles,
 * optimalWidth, the storage flag and the notification builder are read by every callback of that
 * chain. A second getCountry on the same instance replaces them.
 */
public class DownloadsHelper {

    /**
     * Used for string resources, storage paths, broadcasts and notifications. The completion
     * branches of saveImageCountry and initial_download_response cast it to Activity to finish it,
     * so those paths need an Activity context or they throw ClassCastException.
     */
    private Context helper_context;
    /**
     * URL path segment that selects the image size for every gallery and article image.
     * process_country replaces this default with a width bucket before any save_* step builds a
     * URL; the country main image URL does not use it.
     */
    private String optimalWidth = "thumbs";
    /**
     * Gates every image request and the image counts given to Singleton_download. It is only ever
     * set to true, when the storage state is MEDIA_MOUNTED, and nothing sets it back to false on
     * this instance.
     */
    private Boolean externalStorageAvailable = false;

    /**
     * Sum of the five group counts from count_all_articles, set before save_country runs. It is
     * the maximum of the notification's progress bar and the threshold at which a download is
     * shown as complete; the country row itself is not counted in it.
     */
    private Integer total_articles;

    /**
     * Set by process_country and deleteCountry, then read by every save_* step.
     * initial_download_response and process_user_notifications declare their own local helper of
     * the same name instead.
     */
    private DatabaseHelper dbHelper;

    /**
     * Both are created in save_country and then shared by every progress update from the save_*
     * steps and the image callbacks. Each update calls notify with country_code.hashCode() as the
     * id, so a country has a single notification that is replaced on each update rather than a new
     * one each time.
     */
    private NotificationManager mNotifyManager;
    private NotificationCompat.Builder mBuilder;

    /**
     * Entity built by save_country. It becomes the foreign key of cities, events and attractions
     * and the owner of landscape links, and its getCode() keys every Singleton_download entry and
     * selects the storage folder used by the image callbacks.
     */
    private Country country;

    /**
     * Shared by every progress broadcast of this instance: it holds the action and the totals that
     * save_country sets. Each broadcast sends a copy that carries its own current_downloads, so
     * the image callbacks, which run on several threads, never write into this Intent.
     */
    private Intent local = new Intent();

    /**
     * Each DAO field is filled by the save_* step named after its table. Later steps depend on
     * them: save_events, save_authors and save_attractions query cityDao, and save_attractions
     * queries authorDao, so save_cities and save_authors must run first.
     */
    private RuntimeExceptionDao<Country, Integer> countryDao;
    private RuntimeExceptionDao<City, Integer> cityDao;
    private RuntimeExceptionDao<Author, Integer> authorDao;
    private RuntimeExceptionDao<Event, Integer> eventDao;
    private RuntimeExceptionDao<Landscape, Integer> landscapeDao;
    private RuntimeExceptionDao<AttractionAuthor, Integer> attractionAuthorsDao;
    private RuntimeExceptionDao<CountryLandscape, Integer> countryLandscapesDao;

    /**
     * The code passed to getCountry. It fills the release URL in process_lastest_version and
     * supplies the notification id, while the code read from the response is the one used for the
     * country row and the Singleton_download keys.
     */
    private String country_code;

    /**
     * Only stores the context; no request is made until getCountry, initialDownload or
     * getPendingNotifications is called.
     */
    public DownloadsHelper(Context context) {
        helper_context = context;
    }

    /**
     * Starts the chain for one country: this request returns the latest release,
     * process_lastest_version requests that release, and process_country saves it. The method
     * returns once the first request is handed to HttpHelper; an IOException from HttpHelper.get
     * is logged here and ends the chain.
     */
    public void getCountry(String code){
        country_code = code;
        try {
            // The code is the format argument of the get_country_lastest_version string resource.
            String urlString = helper_context.getString(R.string.get_country_lastest_version, code);
            // The second argument of HttpHelper.get comes back in callbacks as
            // response.request().tag(). The image callbacks rely on that to get their article;
            // this callback does not read it.
            HttpHelper.get(urlString, code, process_lastest_version);
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("EXCEPTION COUNTRY: ", e.getMessage());
        }
    }

    /**
     * Marks the country as not downloaded and deletes its COUNTRIES/<code> folder, but keeps the
     * country row itself. City, event, author, landscape and attraction rows are not changed here.
     */
    public void deleteCountry(Country country){
        try {
            dbHelper = DatabaseHelper.getHelper(helper_context);
            RuntimeExceptionDao<Country, Integer> countryDao = dbHelper.getCountryDataDao();
            // The flag is changed on the passed object before the folder is removed but is written
            // only after the removal. If deleteDirectory throws, the catch below skips the update
            // and the stored row keeps its old flag.
            country.set_downloaded(false);
            FileHelper.deleteDirectory(helper_context, "COUNTRIES/" + country.getCode());
            countryDao.update(country);

            // Drops whatever CountryFragmentsHelper keeps under this code, and only after the row
            // update has succeeded.
            CountryFragmentsHelper.getInstance().remove(country.getCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ids of every stored row of a table, of all countries, so that dbHelper.remove keeps the
     * search rows of other countries' articles.
     */
    private <T> List<Integer> storedIds(RuntimeExceptionDao<T, Integer> dao) {
        List<Integer> ids = new ArrayList<>();
        // Reads every row of the table, and extractId takes each row's id. A table holding rows 4
        // and 7 gives [4, 7]; an empty table gives an empty list.
        for (T row : dao.queryForAll()) {
            ids.add(dao.extractId(row));
        }
        return ids;
    }

    /**
     * getInt throws JSONException when a group or its count key is missing. process_country then
     * stops before save_country, so nothing from that response is stored and no notification
     * appears.
     */
    private Integer count_all_articles(JSONObject data) throws JSONException {
        Integer count = 0;

        count += data.getJSONObject("cities").getInt("count");
        count += data.getJSONObject("authors").getInt("count");
        count += data.getJSONObject("landscapes").getInt("count");
        count += data.getJSONObject("events").getInt("count");
        count += data.getJSONObject("attractions").getInt("count");

        // The five group counts are added. Example: 10+5+3+2+20 = 40 is returned. Progress and
        // completion compare current_download against this value.

        return count;
    }

    /**
     * First step of getCountry: reads the release number from the JSON body and requests that
     * release's content for the same code. A failure or an exception is only logged, so the chain
     * stops without any notification.
     */
    private Callback process_lastest_version = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            Log.d("PROCESS COUNTRY", "FAILURE");
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            try{
                // string() reads the whole body into memory, and OkHttp closes the body after
                // reading it.
                String body = response.body().string();
                Log.d("Response", response.request().url().toString());
                JSONObject data = new JSONObject(body);
                // getInt throws if release is missing or not a number; the catch below then ends
                // the chain silently.
                Integer lastest_version = data.getInt("release");

                String urlString = helper_context.getString(R.string.get_country_url, country_code, lastest_version);
                HttpHelper.get(urlString, country_code, process_country);
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Second step: parses the release, sets the image width and the storage flag, and runs the
     * save_* steps in the order they depend on. All of them run on this OkHttp callback thread,
     * while their image requests finish on other threads.
     */
    private Callback process_country = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            Log.d("PROCESS COUNTRY", "FAILURE");
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            try{
                // Width buckets: below 600 gives 450, 600 to 639 gives 600, 640 to 749 gives 640,
                // and everything else gives 750. For example, 360 gives 450, 720 gives 640 and
                // 1080 gives 750; a width of 0 or below fails the first test and also gives 750.
                int screenWidth = DeviceHelper.getScreenWidth(helper_context);
                if(screenWidth>0 && screenWidth<600){
                    optimalWidth="450";
                } else if (screenWidth>=600 && screenWidth<640){
                    optimalWidth="600";
                } else if (screenWidth>=640 && screenWidth<750){
                    optimalWidth="640";
                } else {
                    optimalWidth="750";
                }

                // Only the MEDIA_MOUNTED state turns on image downloads. Any other state leaves
                // the flag as it was, so every article is counted without images.
                String state = Environment.getExternalStorageState();
                if(Environment.MEDIA_MOUNTED.equals(state)) {
                    externalStorageAvailable = true;
                }

                // The helper and the country DAO are stored in fields because the save_* steps
                // below read them.
                dbHelper = DatabaseHelper.getHelper(helper_context);
                countryDao = dbHelper.getCountryDataDao();

                String body = response.body().string();
                JSONObject data = new JSONObject(body);
                // Counted before save_country, which copies the total into the broadcast Intent
                // and needs it for the notification's maximum.
                total_articles = count_all_articles(data);

                // save_country creates the country and the notification builder that every later
                // step uses. save_cities fills cityDao for events, authors and attractions, and
                // save_authors fills authorDao for attractions. An exception in any step skips all
                // the later ones, and the catch only prints it.
                save_country(data);
                save_cities(data);
                save_events(data);
                save_authors(data);
                save_landscapes(data);
                save_attractions(data);
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Builds the Country from country_data, keeps the id and note of a stored row with the same
     * code, writes the row and its search text, then prepares the notification and starts the
     * country image requests. optString gives "" and optInt gives 0 for a missing key, and
     * optDouble gives NaN.
     */
    private void save_country(JSONObject data) throws JSONException, IOException {
        Log.d("Nómada", "Processing country");
        JSONObject countryObj = data.getJSONObject("country_data");

        String code = countryObj.optString("code");
        String official_name = countryObj.optString("official_name");
        String short_name = countryObj.optString("short_name");
        String capital = countryObj.optString("capital");
        Integer population = countryObj.optInt("population");
        Double area = countryObj.optDouble("area");
        String official_languages = countryObj.optString("official_languages");
        String currency = countryObj.optString("currency");
        String intro = countryObj.optString("intro");
        Double latitude = countryObj.optDouble("latitude");
        Double longitude = countryObj.optDouble("longitude");
        Integer mapZoom = countryObj.optInt("mapZoom");
        String main_image = countryObj.optString("main_image");
        String main_image_cite = countryObj.optString("main_image_cite");
        String images = countryObj.optString("images");
        Integer position = countryObj.optInt("position");
        Integer remote_release = countryObj.optInt("release_number");

        country = new Country(
                code, official_name, short_name, capital, population, area,
                official_languages, currency, intro, latitude, longitude, mapZoom,
                main_image, main_image_cite, images, position, remote_release, remote_release, false
        );

        // Copying the stored row's id makes createOrUpdate update that row instead of inserting a
        // second row with the same code. The note is copied from the stored row because no note is
        // read from the response.
        List<Country> existList = countryDao.queryForEq("code", code);
        if (existList.size() > 0){
            Country countryInDb = existList.get(0);
            country.setId(countryInDb.getId());
            country.setNote(countryInDb.getNote());
        }

        countryDao.createOrUpdate(country);
        String content = "'"+official_name+" "+short_name+" "+capital+" "+official_languages+" "+currency+" "+intro+"'";
        // Uses the id kept or assigned by createOrUpdate. The search text is the fields joined by
        // single spaces inside single quotes; an empty field such as a missing capital leaves two
        // spaces in a row.
        dbHelper.populate(country.getId(), Article.ArticleType.COUNTRY, content);

        // The builder is made here, before any step counts an article. Nothing is shown until the
        // first progress update calls notify.
        mNotifyManager = (NotificationManager) helper_context.getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(helper_context);
        mBuilder.setContentTitle("Descargando " + country.getShort_name())
                .setContentText("Descarga en proceso")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setLargeIcon(BitmapFactory.decodeResource(helper_context.getResources(),
                        android.R.drawable.stat_sys_download));

        // These extras are set before any image request starts and before any article is counted,
        // so every copy sent later carries the total and the country name.
        local.setAction("com.ixtator.fadu.download_action");
        local.putExtra("total_downloads", total_articles);
        local.putExtra("country_name", country.getShort_name());

        // Country images need both mounted storage and a main image. The main URL is built from
        // the code alone, and every request here carries the tag false, so saveImageCountry stores
        // the images with the country's files. None of them is registered with Singleton_download,
        // so they never change the progress count.
        if(externalStorageAvailable && !StringHelper.isNullOrEmpty(main_image)) {
            HttpHelper.get(getRemoteCountryImage(country, country.getMain_image(), true), false, saveImageCountry);
            if (!StringHelper.isNullOrEmpty(images)) {
                // images is JSON object text whose values are objects with an image key; each
                // value's image is requested through its own call.
                JSONObject imagesObj = new JSONObject(images);
                Iterator iterImages = imagesObj.keys();
                while (iterImages.hasNext()) {
                    String key = (String) iterImages.next();
                    JSONObject singleImage = imagesObj.optJSONObject(key);
                    HttpHelper.get(getRemoteCountryImage(country, singleImage.optString("image"), false), false, saveImageCountry);
                }
            }
        }
    }

    /**
     * Writes each city in the response, indexes it for search, registers it for progress and
     * starts its image requests, then deletes this country's cities that the response no longer
     * contains.
     */
    private void save_cities(JSONObject data) throws JSONException, IOException, SQLException {
        Log.d("Nómada", "Processing cities");
        JSONObject citiesGroup = data.getJSONObject("cities");

        cityDao = dbHelper.getCityDataDao();
        List<Integer> addedCities = new ArrayList<>();

        // The loop runs to the group's count, not to the array length. Entries past count are
        // ignored, and a count larger than the array makes getJSONObject throw, which ends this
        // step and all later ones.
        Integer length = citiesGroup.getInt("count");
        JSONArray cities = citiesGroup.getJSONArray("data");
        for (int i = 0; i < length; i++) {
            JSONObject cityObj = cities.getJSONObject(i);
            // The response id is the primary key, so createOrUpdate replaces any stored city that
            // has the same id.
            Integer id = cityObj.optInt("id");

            String name = cityObj.optString("name");
            String intro = cityObj.optString("intro");
            Double latitude = cityObj.optDouble("latitude");
            Double longitude = cityObj.optDouble("longitude");
            Integer mapZoom = cityObj.optInt("mapZoom");

            String main_image = cityObj.optString("main_image");
            String main_image_cite = cityObj.optString("main_image_cite");
            String images = cityObj.optString("images");

            City city = new City(
                    id, name, country, intro, latitude, longitude,
                    mapZoom, main_image, main_image_cite, images
            );

            cityDao.createOrUpdate(city);
            // Collected for the delete step after the loop.
            addedCities.add(city.getId());
            String content = "'"+name+" "+intro+"'";
            dbHelper.populate(city.getId(), Article.ArticleType.CITY, content);

            // Example: a main image plus an images object with 3 keys gives 4. With no main image
            // but 2 gallery images the count is 2, yet the entry below gets 0, because images are
            // fetched only when a main image exists.
            Integer cant_images = 0;
            if(!StringHelper.isNullOrEmpty(main_image)){
                cant_images++;
            }
            if(!StringHelper.isNullOrEmpty(images)) {
                JSONObject imagesObj = new JSONObject(images);
                cant_images += imagesObj.length();
            }

            // Registered before any image request for this city is sent, keyed by country code,
            // type and id as text. saveImageCity finds this entry through the City tag.
            Singleton_download.getInstance().add(country.getCode(), Article.ArticleType.CITY, id.toString(), new ArticleDownload(externalStorageAvailable && !StringHelper.isNullOrEmpty(main_image) ? cant_images : 0));

            // With images, saveImageCity counts the article later. Without images it is counted
            // here, and the value returned by addAndCompare is not checked in this branch.
            if(externalStorageAvailable && !StringHelper.isNullOrEmpty(main_image)) {
                HttpHelper.get(getRemoteCityImage(city, city.getMain_image()), city, saveImageCity);
                if (!StringHelper.isNullOrEmpty(images)) {
                    JSONObject imagesObj = new JSONObject(images);
                    Iterator iterImages = imagesObj.keys();
                    while (iterImages.hasNext()) {
                        String key = (String) iterImages.next();
                        JSONObject singleImage = imagesObj.optJSONObject(key);
                        HttpHelper.get(getRemoteCityImage(city, singleImage.optString("image")), city, saveImageCity);
                    }
                }
            } else {
                Singleton_download.getInstance().addAndCompare(country.getCode(), Article.ArticleType.CITY, id.toString());
                Integer current_download = Singleton_download.getInstance().getCurrentDownloaded(country.getCode());

                // With total_articles 40, a current count of 40 or more switches the notification
                // to the done text and icon and removes the bar with setProgress(0, 0, false); a
                // count of 12 shows the bar at 12 of 40.
                if (current_download >= total_articles) {
                    mBuilder.setContentText("Descarga completa")
                        .setProgress(0, 0, false)
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setLargeIcon(BitmapFactory.decodeResource(helper_context.getResources(),
                                android.R.drawable.stat_sys_download_done));
                    mNotifyManager.notify(country_code.hashCode(), mBuilder.build());
                } else {
                    mBuilder.setProgress(total_articles, current_download, false);
                    mNotifyManager.notify(country_code.hashCode(), mBuilder.build());
                }
                // A copy of the same Intent is sent every time: the totals from save_country
                // plus this step's current_downloads.
                helper_context.sendBroadcast(new Intent(local).putExtra("current_downloads", current_download));
            }
        }

        // Removes this country's cities that were not in the response, and their search rows.
        DeleteBuilder<City, Integer> citiesDB = cityDao.deleteBuilder();
        // ORMLite compares the foreign country_id column with the country's id. The delete runs
        // after the loop, so every city written in this run is in addedCities.
        citiesDB.where()
                .eq("country_id", country)
                .and()
                .notIn("id", addedCities);
        citiesDB.delete();
        // storedIds runs after the delete, so the cities just removed are no longer in the list
        // passed to dbHelper.remove.
        dbHelper.remove(storedIds(cityDao), Article.ArticleType.CITY);
    }

    /**
     * Same flow as save_cities, but authors have at most one image and are linked to a stored city
     * and country when the response names them.
     */
    private void save_authors(JSONObject data) throws JSONException, IOException, SQLException {
        Log.d("Nómada", "Processing authors");
        JSONObject authorsGroup = data.getJSONObject("authors");

        authorDao = dbHelper.getAuthorDataDao();
        List<Integer> addedAuthor = new ArrayList<>();

        Integer length = authorsGroup.getInt("count");
        JSONArray authors = authorsGroup.getJSONArray("data");
        for (int i = 0; i < length; i++) {
            JSONObject authorObj = authors.getJSONObject(i);
            Integer id = authorObj.optInt("id");

            // type arrives as a nested object; without that object the field stays null.
            JSONObject typeObj = authorObj.optJSONObject("type");
            String type = null;
            if(typeObj != null)
                type = typeObj.optString("type");

            String name = authorObj.optString("name");
            String surname = authorObj.optString("surname");
            String cityName = authorObj.optString("city");
            String cityId = authorObj.optString("city_id");
            String countryCode = authorObj.optString("country");
            String countryName = authorObj.optString("country_name");
            String birth_date = authorObj.optString("birth_date");
            String death_date = authorObj.optString("death_date");
            String webpage = authorObj.optString("webpage");
            String social_media = authorObj.optString("social_media");
            String intro = authorObj.optString("intro");

            Double latitude = authorObj.optDouble("latitude");
            Double longitude = authorObj.optDouble("longitude");
            Integer map_zoom = authorObj.optInt("map_zoom");

            String main_image = authorObj.optString("main_image");
            String main_image_cite = authorObj.optString("main_image_cite");

            // A non-empty city_id must be numeric, or Integer.valueOf throws and ends this step
            // and all later ones. An id not found in cityDao gives null.
            City city = null;
            if(!StringHelper.isNullOrEmpty(cityId))
                city = cityDao.queryForId(Integer.valueOf(cityId));

            // The author's own country is looked up by its code among the stored rows. It may be a
            // country other than the one being downloaded, or null when the code is empty or not
            // stored.
            Country authorCountry = null;
            if(!StringHelper.isNullOrEmpty(countryCode)) {
                List<Country> countries = countryDao.queryForEq("code", countryCode);
                if(countries.size() > 0)
                    authorCountry = countries.get(0);
            }

            Author author = new Author(
                    id, type, name, surname, city, cityName, authorCountry, countryName,
                    birth_date, death_date, webpage, social_media, intro, latitude, longitude,
                    map_zoom, main_image, main_image_cite
            );

            authorDao.createOrUpdate(author);
            addedAuthor.add(author.getId());
            String content = "'"+name+" "+surname+" "+cityName+" "+countryName+" "+webpage+" "+social_media+" "+intro+"'";
            dbHelper.populate(author.getId(), Article.ArticleType.AUTHOR, content);

            // Authors have no gallery here, so the count is 0 or 1.
            Integer cant_images = 0;
            if(!StringHelper.isNullOrEmpty(main_image)){
                cant_images++;
            }

            Singleton_download.getInstance().add(country.getCode(), Article.ArticleType.AUTHOR, id.toString(), new ArticleDownload(externalStorageAvailable && !StringHelper.isNullOrEmpty(main_image) ? cant_images : 0));

            if(externalStorageAvailable && !StringHelper.isNullOrEmpty(main_image)) {
                HttpHelper.get(getRemoteAuthorImage(author, author.getMain_image()), author, saveImageAuthor);
            } else {
                Singleton_download.getInstance().addAndCompare(country.getCode(), Article.ArticleType.AUTHOR, id.toString());
                Integer current_download = Singleton_download.getInstance().getCurrentDownloaded(country.getCode());

                if (current_download >= total_articles) {
                    mBuilder.setContentText("Descarga completa")
                        .setProgress(0, 0, false)
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setLargeIcon(BitmapFactory.decodeResource(helper_context.getResources(),
                                android.R.drawable.stat_sys_download_done));
                    mNotifyManager.notify(country_code.hashCode(), mBuilder.build());
                } else {
                    mBuilder.setProgress(total_articles, current_download, false);
                    mNotifyManager.notify(country_code.hashCode(), mBuilder.build());
                }
                helper_context.sendBroadcast(new Intent(local).putExtra("current_downloads", current_download));
            }
        }

        // Removes stored authors whose country_id is this country and whose id was not in the
        // response.
        DeleteBuilder<Author, Integer> authorsDB = authorDao.deleteBuilder();
        authorsDB.where()
                .eq("country_id", country)
                .and()
                .notIn("id", addedAuthor);
        authorsDB.delete();
        dbHelper.remove(storedIds(authorDao), Article.ArticleType.AUTHOR);
    }

    /**
     * Landscapes have no country column. Each one is tied to the country through a
     * CountryLandscape link row, so the delete step at the end removes only this country's links
     * and keeps the Landscape rows.
     */
    private void save_landscapes(JSONObject data) throws JSONException, IOException, SQLException {
        Log.d("Nómada", "Processing landscapes");
        JSONObject landscapesGroup = data.getJSONObject("landscapes");

        landscapeDao = dbHelper.getLandscapeDataDao();
        countryLandscapesDao = dbHelper.getCountryLandscapeDataDao();
        List<Integer> addedLandscapes = new ArrayList<>();

        Integer length = landscapesGroup.getInt("count");
        JSONArray landscapes = landscapesGroup.getJSONArray("data");
        for (int i = 0; i < length; i++) {
            JSONObject landscapeObj = landscapes.getJSONObject(i);
            Integer id = landscapeObj.optInt("id");

            String name = landscapeObj.optString("name");
            String intro = landscapeObj.optString("intro");
            Double latitude = landscapeObj.optDouble("latitude");
            Double longitude = landscapeObj.optDouble("longitude");
            Integer map_zoom = landscapeObj.optInt("map_zoom");
            String main_image = landscapeObj.optString("main_image");
            String main_image_cite = landscapeObj.optString("main_image_cite");
            String images = landscapeObj.optString("images");

            Landscape landscape = new Landscape(
                    id, name, intro, latitude, longitude, map_zoom,
                    main_image, main_image_cite, images
            );

            landscapeDao.createOrUpdate(landscape);
            addedLandscapes.add(landscape.getId());
            String content = "'"+name+" "+intro+"'";
            dbHelper.populate(landscape.getId(), Article.ArticleType.LANDSCAPE, content);

            // añadir un un na table de que estan en que paises
            try {
                // The link is looked up by landscape id, with country_code compared to the
                // country's id, and is created only when none exists, so repeated downloads keep
                // one link per landscape and country.
                QueryBuilder<CountryLandscape, Integer> countryLandscapeQB = countryLandscapesDao.queryBuilder();
                CountryLandscape cl = countryLandscapeQB.where().eq("landscape_id", landscape.getId()).and().eq("country_code", country.getId()).queryForFirst();
                if(cl == null){
                    cl = new CountryLandscape(country, landscape);
                    countryLandscapesDao.createOrUpdate(cl);
                }

                // The flag is checked on the same country object each time, so after the first
                // landscape the update is skipped. A SQLException in this block is printed and the
                // loop goes on to the images.
                if(!country.hasLandscapes()) {
                    country.setHasLandscapes(true);
                    countryDao.update(country);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }

            Integer cant_images = 0;
            if(!StringHelper.isNullOrEmpty(main_image)){
                cant_images++;
            }
            if(!StringHelper.isNullOrEmpty(images)) {
                JSONObject imagesObj = new JSONObject(images);
                cant_images += imagesObj.length();
            }

            Singleton_download.getInstance().add(country.getCode(), Article.ArticleType.LANDSCAPE, id.toString(), new ArticleDownload(externalStorageAvailable && !StringHelper.isNullOrEmpty(main_image) ? cant_images : 0));

            if(externalStorageAvailable && !StringHelper.isNullOrEmpty(main_image)) {
                HttpHelper.get(getRemoteLandscapeImage(landscape, landscape.getMain_image()), landscape, saveImageLandscape);
                if (!StringHelper.isNullOrEmpty(images)) {
                    JSONObject imagesObj = new JSONObject(images);
                    Iterator iterImages = imagesObj.keys();
                    while (iterImages.hasNext()) {
                        String key = (String) iterImages.next();
                        JSONObject singleImage = imagesObj.optJSONObject(key);
                        HttpHelper.get(getRemoteLandscapeImage(landscape, singleImage.optString("image")), landscape, saveImageLandscape);
                    }
                }
            } else {
                Singleton_download.getInstance().addAndCompare(country.getCode(), Article.ArticleType.LANDSCAPE, id.toString());
                Integer current_download = Singleton_download.getInstance().getCurrentDownloaded(country.getCode());

                if (current_download >= total_articles) {
                    mBuilder.setContentText("Descarga completa")
                        .setProgress(0, 0, false)
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setLargeIcon(BitmapFactory.decodeResource(helper_context.getResources(),
                                android.R.drawable.stat_sys_download_done));
                    mNotifyManager.notify(country_code.hashCode(), mBuilder.build());
                } else {
                    mBuilder.setProgress(total_articles, current_download, false);
                    mNotifyManager.notify(country_code.hashCode(), mBuilder.build());
                }
                helper_context.sendBroadcast(new Intent(local).putExtra("current_downloads", current_download));
            }
        }

        // Links of this country whose landscape was not in the response are deleted; the
        // landscapes themselves stay stored.
        DeleteBuilder<CountryLandscape, Integer> countryLandscapeDB = countryLandscapesDao.deleteBuilder();
        countryLandscapeDB.where()
                .eq("country_code", country.getId())
                .and()
                .notIn("landscape_id", addedLandscapes);
        countryLandscapeDB.delete();
        dbHelper.remove(storedIds(landscapeDao), Article.ArticleType.LANDSCAPE);
    }

    /**
     * Same flow as save_cities. Each event also gets a parsed date, an access title and an
     * optional stored city, so this step must run after save_cities has filled cityDao.
     */
    private void save_events(JSONObject data) throws JSONException, SQLException, IOException {
        Log.d("Nómada", "Processing events");
        eventDao = dbHelper.getEventDataDao();

        JSONObject eventsGroup = data.getJSONObject("events");
        Integer length = eventsGroup.getInt("count");
        // data is read only when count is above 0, so a group with count 0 and no data array does
        // not throw; the loop then never runs and events is never read.
        JSONArray events = null;
        if(length>0)
            events = eventsGroup.getJSONArray("data");

        List<Integer> addedEvents = new ArrayList<>();
        for (int i = 0; i < length; i++) {
            JSONObject eventsObj = events.getJSONObject(i);
            Integer id = eventsObj.optInt("id");

            String eventName = eventsObj.optString("eventName");
            String cityName = eventsObj.optString("city_name");
            String cityId = eventsObj.optString("id_city");
            String countryName = eventsObj.optString("country_name");

            // optString gives "" for a missing date, and "" fails to parse. A ParseException
            // leaves date null and the event is still saved. The text is read with the yyyy-MM-dd
            // pattern in the device's default time zone.
            String dateStr = eventsObj.optString("date");
            Date date = null;
            if(dateStr != null) {
                try {
                    date = new SimpleDateFormat("yyyy-MM-dd").parse(dateStr);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            // access arrives as a nested object; only its title is kept, and the value stays null
            // without that object.
            JSONObject accessObj = eventsObj.optJSONObject("access");
            String access = null;
            if(accessObj != null)
                access = accessObj.optString("title");

            String access_details = eventsObj.optString("access_details");
            String frequency = eventsObj.optString("frequency");
            String web = eventsObj.optString("web");
            Integer map_zoom = eventsObj.optInt("map_zoom");

            String intro = eventsObj.optString("intro");

            Double latitude = eventsObj.optDouble("latitude");
            Double longitude = eventsObj.optDouble("longitude");

            String main_image = eventsObj.optString("main_image");
            String main_image_cite = eventsObj.optString("main_image_cite");
            String images = eventsObj.optString("images");

            // Same rule as for authors: a non-empty id must be numeric, and an id that is not
            // stored gives null.
            City city = null;
            if(!StringHelper.isNullOrEmpty(cityId))
                city = cityDao.queryForId(Integer.valueOf(cityId));

            Event event = new Event(
                    id, eventName, country, city, date, access, access_details, web,
                    frequency, intro, latitude, longitude, map_zoom, main_image,
                    main_image_cite, images
            );

            eventDao.createOrUpdate(event);
            // The response id is kept for the delete step after the loop.
            addedEvents.add(id);
            String content = "'"+eventName+" "+cityName+" "+countryName+" "+web+" "+intro+" "+access_details+"'";
            dbHelper.populate(event.getId(), Article.ArticleType.EVENT, content);

            Integer cant_images = 0;
            if(!StringHelper.isNullOrEmpty(main_image)){
                cant_images++;
            }
            if(!StringHelper.isNullOrEmpty(images)) {
                JSONObject imagesObj = new JSONObject(images);
                cant_images += imagesObj.length();
            }

            Singleton_download.getInstance().add(country.getCode(), Article.ArticleType.EVENT, id.toString(), new ArticleDownload(externalStorageAvailable && !StringHelper.isNullOrEmpty(main_image) ? cant_images : 0));

            if(externalStorageAvailable && !StringHelper.isNullOrEmpty(main_image)) {
                HttpHelper.get(getRemoteEventImage(event, event.getMain_image()), event, saveImageEvent);
                if (!StringHelper.isNullOrEmpty(images)) {
                    JSONObject imagesObj = new JSONObject(images);
                    Iterator iterImages = imagesObj.keys();
                    while (iterImages.hasNext()) {
                        String key = (String) iterImages.next();
                        JSONObject singleImage = imagesObj.optJSONObject(key);
                        HttpHelper.get(getRemoteEventImage(event, singleImage.optString("image")), event, saveImageEvent);
                    }
                }
            } else {
                Singleton_download.getInstance().addAndCompare(country.getCode(), Article.ArticleType.EVENT, id.toString());
                Integer current_download = Singleton_download.getInstance().getCurrentDownloaded(country.getCode());

                if (current_download >= total_articles) {
                    mBuilder.setContentText("Descarga completa")
                        .setProgress(0, 0, false)
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setLargeIcon(BitmapFactory.decodeResource(helper_context.getResources(),
                                android.R.drawable.stat_sys_download_done));
                    mNotifyManager.notify(country_code.hashCode(), mBuilder.build());
                } else {
                    mBuilder.setProgress(total_articles, current_download, false);
                    mNotifyManager.notify(country_code.hashCode(), mBuilder.build());
                }
                helper_context.sendBroadcast(new Intent(local).putExtra("current_downloads", current_download));
            }
        }

        // Removes this country's events whose id was not in the response, then updates the search
        // rows from the ids that remain.
        DeleteBuilder<Event, Integer> eventsDB = eventDao.deleteBuilder();
        eventsDB.where()
                .eq("country_id", country)
                .and()
                .notIn("id", addedEvents);
        eventsDB.delete();
        dbHelper.remove(storedIds(eventDao), Article.ArticleType.EVENT);

    }

    /**
     * Writes attractions, links them to their city and authors, marks cities that have highlighted
     * attractions, and starts image requests. It must run last because it reads the cityDao and
     * authorDao fields set by the earlier steps.
     */
    private void save_attractions(JSONObject data) throws JSONException, IOException, SQLException {
        Log.d("Nómada", "Processing attractions");

        RuntimeExceptionDao<Attraction, Integer> attractionDao = dbHelper.getAttractionDataDao();
        attractionAuthorsDao = dbHelper.getAttractionAuthorDataDao();
        List<Integer> addedAttractions = new ArrayList<>();

        JSONObject attractionsGroup = data.getJSONObject("attractions");
        Integer length = attractionsGroup.getInt("count");
        JSONArray attractions = attractionsGroup.getJSONArray("data");
        for (int i = 0; i < length; i++) {
            JSONObject attractionObj = attractions.getJSONObject(i);
            Integer id = attractionObj.optInt("id");

            String name = attractionObj.optString("name");
            String cityName = attractionObj.optString("city");
            String cityID = attractionObj.optString("city_id");
            String year_start = attractionObj.optString("year_start");
            String year_finish = attractionObj.optString("year_finish");

            JSONObject topicObj = attractionObj.optJSONObject("topic");
            String topic = null;
            if(topicObj != null)
                topic = topicObj.optString("title");

            String authorsStr = attractionObj.optString("author_string");
            String opening_times = attractionObj.optString("opening_time");
            String address = attractionObj.optString("address");
            String web = attractionObj.optString("web");
            Integer map_zoom = attractionObj.optInt("map_zoom");
            String intro = attractionObj.optString("intro");
            Double latitude = attractionObj.optDouble("latitude");
            Double longitude = attractionObj.optDouble("longitude");
            String main_image = attractionObj.optString("main_image");
            String main_image_cite = attractionObj.optString("main_image_cite");
            String images = attractionObj.optString("images");

            // optInt gives 0 for a missing key, so highlighted is true only for a non-zero value
            // such as 1.
            Boolean highlighted = attractionObj.optInt("highlighted")!=0;
            // getJSONArray throws when tags is missing, which ends this step before the delete at
            // its end.
            JSONArray tags_arr = attractionObj.getJSONArray("tags");
            Integer ratings_count = attractionObj.optInt("ratings_count_travellers");
            // An empty string gives 0f and a value such as "4.5" gives 4.5f; text that is not a
            // number throws NumberFormatException and ends the step.
            String ratings_value_str = attractionObj.optString("ratings_value_travellers");
            Float ratings_value;
            if(!StringHelper.isNullOrEmpty(ratings_value_str))
                ratings_value = Float.parseFloat(ratings_value_str);
            else
                ratings_value = 0f;

            // Unlike the author and event steps, city_id is parsed without an empty check, so an
            // empty or non-numeric value throws here. An id that is not stored gives null.
            City city = cityDao.queryForId(Integer.valueOf(cityID));

            // Each author is looked up by id among the rows stored so far; an id that is not
            // stored adds null to the list.
            JSONArray authorsArr = attractionObj.optJSONArray("authors");
            ArrayList<Author> authorsList = new ArrayList<>();
            if(authorsArr != null) {
                for(int j = 0; j < authorsArr.length(); j++) {
                    JSONObject authorObj = authorsArr.getJSONObject(j);
                    Integer author_id = authorObj.optInt("id");
                    Author author = authorDao.queryForId(author_id);
                    authorsList.add(author);
                }
            }

            // Tags are joined with no separator: ["art", "museum"] gives "artmuseum".
            String tags_str = "";
            for(int p = 0; p < tags_arr.length(); p++) {
                tags_str += tags_arr.getString(p);
            }


            Attraction attraction = new Attraction(
                    id, name, city, country, authorsStr, topic, year_start, year_finish,
                    opening_times, address, web, intro, latitude, longitude, map_zoom,
                    main_image, main_image_cite, images, highlighted, tags_str, ratings_value, ratings_count
            );

            attractionDao.createOrUpdate(attraction);
            addedAttractions.add(attraction.getId());
            // String concatenation writes a null topic, from a missing topic object, as the word
            // null in the search text.
            String content = "'"+name+" "+cityName+" "+address+" "+country.getShort_name()+" "+web+" "+authorsStr+" "+intro+" "+topic+" "+opening_times+"'";
            dbHelper.populate(attraction.getId(), Article.ArticleType.ATTRACTION, content);

            // Reads the city row fetched for this attraction, so the update runs only while the
            // stored flag is still false. A highlighted attraction therefore needs a stored city
            // at this point.
            if(highlighted && !city.has_highlighted()){
                city.setHas_highlighted(true);
                cityDao.update(city);
            }

            Integer authorsLength = authorsList.size();
            // Writes one AttractionAuthor row for each author collected above, through
            // createIfNotExists.
            for(int k = 0; k < authorsLength; k++) {
                AttractionAuthor aa = new AttractionAuthor(attraction, authorsList.get(k));
                attractionAuthorsDao.createIfNotExists(aa);
            }

            // Same sum as for cities, with the gallery counted first: 2 gallery images plus a main
            // image gives 3.
            Integer cant_images = 0;
            if(!StringHelper.isNullOrEmpty(images)) {
                JSONObject imagesObj = new JSONObject(images);
                cant_images += imagesObj.length();
            }
            if(!StringHelper.isNullOrEmpty(main_image)) {
                cant_images++;
            }

            Singleton_download.getInstance().add(country.getCode(), Article.ArticleType.ATTRACTION, id.toString(), new ArticleDownload(externalStorageAvailable && !StringHelper.isNullOrEmpty(main_image) ? cant_images : 0));

            if(externalStorageAvailable && !StringHelper.isNullOrEmpty(main_image)) {
                //main image
                HttpHelper.get(getRemoteAttractionImage(attraction, attraction.getMain_image()), attraction, saveImageAttraction);
                //images
                if (!StringHelper.isNullOrEmpty(images)) {
                    JSONObject imagesObj = new JSONObject(images);
                    Iterator iterImages = imagesObj.keys();
                    while (iterImages.hasNext()) {
                        String key = (String) iterImages.next();
                        JSONObject singleImage = imagesObj.optJSONObject(key);
                        HttpHelper.get(getRemoteAttractionImage(attraction, singleImage.optString("image")), attraction, saveImageAttraction);
                    }
                }
            } else {
                //no images will be downloaded, so count the article as done
                Singleton_download.getInstance().addAndCompare(country.getCode(), Article.ArticleType.ATTRACTION, id.toString());
                Integer current_download = Singleton_download.getInstance().getCurrentDownloaded(country.getCode());

                if (current_download >= total_articles) {
                    mBuilder.setContentText("Descarga completa")
                        .setProgress(0, 0, false)
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setLargeIcon(BitmapFactory.decodeResource(helper_context.getResources(),
                                android.R.drawable.stat_sys_download_done));
                    mNotifyManager.notify(country_code.hashCode(), mBuilder.build());
                } else {
                    mBuilder.setProgress(total_articles, current_download, false);
                    mNotifyManager.notify(country_code.hashCode(), mBuilder.build());
                }
                helper_context.sendBroadcast(new Intent(local).putExtra("current_downloads", current_download));
            }
        }

        // Removes this country's attractions whose id was not in the response; the delete runs
        // after the loop so every attraction written in this run is in the list.
        DeleteBuilder<Attraction, Integer> attractionDB = attractionDao.deleteBuilder();
        attractionDB.where()
                .eq("country_id", country)
                .and()
                .notIn("id", addedAttractions);
        attractionDB.delete();
        dbHelper.remove(storedIds(attractionDao), Article.ArticleType.ATTRACTION);
    }

    /**
     * For the main image the image argument is ignored and the URL is the main bucket plus code
     * and .jpg. Otherwise the pattern is bucket, code, width and lowercased name; File.separator
     * is "/" on Android, so code AB, width 640 and Sea.JPG give <bucket>AB/640/sea.jpg.
     */
    private String getRemoteCountryImage(Country country, String image, boolean main){
        return main? helper_context.getString(R.string.s3_bucket_countries_images_main) + country.getCode() + ".jpg" : helper_context.getString(R.string.s3_bucket_countries_images) + country.getCode() + File.separator + optimalWidth + File.separator + image.toLowerCase();
    }

    /**
     * Gives <bucket><id>/<width>/<lowercased name>, so city 12, width 450 and Plaza.JPG give
     * <bucket>12/450/plaza.jpg. Because the name is lowercased here, the image callbacks retry a
     * failed lowercase extension with changeExtensionToUppercase.
     */
    private String getRemoteCityImage(City city, String image){
        return helper_context.getString(R.string.s3_bucket_cities_images) + city.getId() + File.separator + optimalWidth + File.separator + image.toLowerCase();
    }

    /**
     * Same pattern as getRemoteCityImage, using the author id and the authors bucket.
     */
    private String getRemoteAuthorImage(Author author, String image){
        return helper_context.getString(R.string.s3_bucket_authors_images) + author.getId() + File.separator + optimalWidth + File.separator + image.toLowerCase();
    }

    /**
     * Same pattern as getRemoteCityImage, using the landscape id and the landscapes bucket.
     */
    private String getRemoteLandscapeImage(Landscape landscape, String image){
        return helper_context.getString(R.string.s3_bucket_landscapes_images) + landscape.getId() + File.separator + optimalWidth + File.separator + image.toLowerCase();
    }

    /**
     * Same pattern as getRemoteCityImage, using the event id and the events bucket.
     */
    private String getRemoteEventImage(Event event, String image){
        return helper_context.getString(R.string.s3_bucket_events_images) + event.getId() + File.separator + optimalWidth + File.separator + image.toLowerCase();
    }

    /**
     * Same pattern as getRemoteCityImage, using the attraction id and the attractions bucket.
     */
    private String getRemoteAttractionImage(Attraction attraction, String image){
        return helper_context.getString(R.string.s3_bucket_attractions_images) + attraction.getId() + File.separator + optimalWidth + File.separator + image.toLowerCase();
    }

    /**
     * Stores country images from both initialDownload and save_country. Unlike the article
     * callbacks it counts nothing, does not retry after a non-200 status, and ends every response
     * with the checkAllDownloaded test.
     */
    private Callback saveImageCountry = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            Log.d("Archivo", "No la trajo");
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            String filename = FileHelper.getFileName(response.request().url().toString());
            File dest;
            // The tag picks the folder. true comes from initialDownload and stores the file under
            // RESOURCES. false comes from save_country and stores it under COUNTRIES/<code>/COUNTRY,
            // where the country gallery reads it; that reads the country field.
            Boolean initial = (Boolean) response.request().tag();
            // The tag is unboxed here, so every request sent to this callback must carry a Boolean
            // tag, as all of its callers do.
            if(initial)
                dest = FileHelper.getStorageFile(helper_context, "RESOURCES", filename);
            else
                dest = FileHelper.getStorageFile(helper_context, country, Article.ArticleType.COUNTRY, filename);
            try {
                // A non-200 status or a null filename writes nothing and goes straight to the
                // finally block.
                if(filename != null && response.code() == 200) {
                    InputStream in = response.body().byteStream();
                    BufferedInputStream input = new BufferedInputStream(in);
                    // The same 1 KB buffer is written to the file and fed to the digest, so the
                    // hash covers exactly the bytes written.
                    OutputStream output = new FileOutputStream(dest);
                    MessageDigest md = MessageDigest.getInstance("MD5");
                    byte data[] = new byte[1024];
                    int count;
                    while ((count = input.read(data)) != -1) {
                        output.write(data, 0, count);
                        md.update(data, 0, count);
                    }

                    byte dataBytes[] = md.digest();

                    output.flush();
                    output.close();
                    input.close();

                    // The check applies only when the ETag is a plain MD5 hex string; a missing
                    // or other ETag is not compared. Surrounding quotes are removed first.
                    String serverChecksum = response.header("ETag", "");
                    serverChecksum = serverChecksum.replaceAll("\"","");

                    // Writes each digest byte as two lowercase hex digits, padding values below
                    // 0x10, so 0x0a becomes "0a" and 0xff becomes "ff". The comparison ignores
                    // case, so an uppercase hex ETag matches too.
                    StringBuilder hexString2 = new StringBuilder();
                    for (int i = 0; i < dataBytes.length; i++) {
                        if ((0xff & dataBytes[i]) < 0x10) {
                            hexString2.append("0").append(Integer.toHexString((0xFF & dataBytes[i])));
                        } else {
                            hexString2.append(Integer.toHexString(0xFF & dataBytes[i]));
                        }
                    }
                    String localChecksum = hexString2.toString();
                    // The file is already written when the checksums are compared. On a mismatch with a
                    // plain MD5 ETag the same URL and tag are requested again and this article is not
                    // counted yet. The next good response overwrites the file.
                    if(serverChecksum.matches("[0-9a-fA-F]{32}") && !serverChecksum.equalsIgnoreCase(localChecksum)) {
                        HttpHelper.get(response.request().url().toString(), response.request().tag(), saveImageCountry);
                    }
                }
            } catch (Exception e) {
                // Any exception, including a failed write, repeats the same request with the same
                // tag, with no limit on retries.
                e.printStackTrace();
                Log.d("*** Falló ***", response.request().url().toString());
                HttpHelper.get(response.request().url().toString(), response.request().tag(), saveImageCountry);
            } finally {
                // The body is closed before the completion test, and that test also runs for the
                // images requested by save_country during getCountry.
                response.body().close();

                // A result of 1 means this is the last call still running, as checkAllDownloaded
                // explains. The Home intent then starts in a new task and the context Activity is
                // finished.
                if(checkAllDownloaded(call)==1){
                    Intent intent = new Intent("com.ixtator.fadu.activities.Home");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    helper_context.startActivity(intent);
                    ((Activity) helper_context).finish();
                }
            }
        }
    };

    /**
     * Writes one city image, compares it with an MD5 ETag and counts it against the city's
     * Singleton_download entry. A response that fails with both the lowercase and the uppercase
     * extension is counted too, so a missing image does not hold the article back. onFailure only
     * logs, so that image is never counted.
     */
    private Callback saveImageCity = new Callback() {

        @Override
        public void onFailure(Call call, IOException e) {
            Log.d("Archivo", "No la trajo");
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            String filename = FileHelper.getFileName(response.request().url().toString());
            // The folder comes from the country field, not from the tag, so it depends on the
            // country that save_country set.
            File dest = FileHelper.getStorageFile(helper_context, country, Article.ArticleType.CITY, filename);
            try {
                if(filename != null && response.code() == 200) {
                    InputStream in = response.body().byteStream();
                    BufferedInputStream input = new BufferedInputStream(in);
                    OutputStream output = new FileOutputStream(dest);
                    MessageDigest md = MessageDigest.getInstance("MD5");
                    byte data[] = new byte[1024];
                    int count;
                    while ((count = input.read(data)) != -1) {
                        output.write(data, 0, count);
                        md.update(data, 0, count);
                    }

                    byte dataBytes[] = md.digest();

                    output.flush();
                    output.close();
                    input.close();

                    String serverChecksum = response.header("ETag", "");
                    serverChecksum = serverChecksum.replaceAll("\"","");

                    StringBuilder hexString2 = new StringBuilder();
                    for (int i = 0; i < dataBytes.length; i++) {
                        if ((0xff & dataBytes[i]) < 0x10) {
                            hexString2.append("0").append(Integer.toHexString((0xFF & dataBytes[i])));
                        } else {
                            hexString2.append(Integer.toHexString(0xFF & dataBytes[i]));
                        }
                    }
                    String localChecksum = hexString2.toString();
                    // On a mismatch the same URL is requested again with the same City tag and
                    // nothing is counted. A match, or an ETag that is absent or not 32 hex digits,
                    // counts the image.
                    if(serverChecksum.matches("[0-9a-fA-F]{32}") && !serverChecksum.equalsIgnoreCase(localChecksum)) {
                        HttpHelper.get(response.request().url().toString(), response.request().tag(), saveImageCity);
                    } else {
                        City city = (City) response.request().tag();
                        // Only when addAndCompare returns true is the country count read and the
                        // notification and broadcast updated; when it returns false nothing is
                        // sent.
                        if(Singleton_download.getInstance().addAndCompare(country.getCode(), Article.ArticleType.CITY, city.getId().toString())){
                            Integer current_download = Singleton_download.getInstance().getCurrentDownloaded(country.getCode());

                            if (current_download >= total_articles) {
                                mBuilder.setContentText("Descarga completa")
                                    .setProgress(0, 0, false)
                                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                                    .setLargeIcon(BitmapFactory.decodeResource(helper_context.getResources(),
                                            android.R.drawable.stat_sys_download_done));
                                mNotifyManager.notify(country_code.hashCode(), mBuilder.build());
                            } else {
                                mBuilder.setProgress(total_articles, current_download, false);
                                mNotifyManager.notify(country_code.hashCode(), mBuilder.build());
                            }
                            helper_context.sendBroadcast(new Intent(local).putExtra("current_downloads", current_download));
                        }
                    }
                } else {
                    // Example: plaza.jpg returns 404; its extension jpg has no uppercase letters,
                    // so the URL from changeExtensionToUppercase is requested with the same tag.
                    // If that URL's extension has uppercase letters and it fails as well, the
                    // image is counted as done.
                    String extension = FileHelper.getExtension(filename);
                    if(extension.toLowerCase().equals(extension)) {
                        String url = FileHelper.changeExtensionToUppercase(response.request().url().toString());
                        HttpHelper.get(url, response.request().tag(), saveImageCity);
                    } else {
                        City city = (City) response.request().tag();
                        if(Singleton_download.getInstance().addAndCompare(country.getCode(), Article.ArticleType.CITY, city.getId().toString())){
                            Integer current_download = Singleton_download.getInstance().getCurrentDownloaded(country.getCode());

                            if (current_download >= total_articles) {
                                mBuilder.setContentText("Descarga completa")
                                    .setProgress(0, 0, false)
                                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                                    .setLargeIcon(BitmapFactory.decodeResource(helper_context.getResources(),
                                            android.R.drawable.stat_sys_download_done));
                                mNotifyManager.notify(country_code.hashCode(), mBuilder.build());
                            } else {
                                mBuilder.setProgress(total_articles, current_download, false);
                                mNotifyManager.notify(country_code.hashCode(), mBuilder.build());
                            }
                            helper_context.sendBroadcast(new Intent(local).putExtra("current_downloads", current_download));
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception repeats the same URL with the same tag, with no limit on retries,
                // and nothing is counted for that attempt.
                HttpHelper.get(response.request().url().toString(), response.request().tag(), saveImageCity);
            } finally {
                response.body().close();
            }
        }
    };

    /**
     * Same steps as saveImageCity for author images, counted against the author's entry.
     */
    private Callback saveImageAuthor = new Callback() {

        @Override
        public void onFailure(Call call, IOException e) {
            Log.d("Archivo", "No la trajo");
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            String filename = FileHelper.getFileName(response.request().url().toString());
            // The file goes to the AUTHORS folder, chosen by name through the folder-name
            // overload, instead of the country's folder.
            File dest = FileHelper.getStorageFile(helper_context, "AUTHORS", filename);
            try {
                if(filename != null && response.code() == 200) {
                    InputStream in = response.body().byteStream();
                    BufferedInputStream input = new BufferedInputStream(in);
                    OutputStream output = new FileOutputStream(dest);
                    MessageDigest md = MessageDigest.getInstance("MD5");
                    byte data[] = new byte[1024];
                    long total = 0;
                    int count;
                    while ((count = input.read(data)) != -1) {
                        total += count;
                        output.write(data, 0, count);
                        md.update(data, 0, count);
                    }

                    byte dataBytes[] = md.digest();

                    output.flush();
                    output.close();
                    input.close();

                    String serverChecksum = response.header("ETag", "");
                    serverChecksum = serverChecksum.replaceAll("\"","");

                    StringBuilder hexString2 = new StringBuilder();
                    for (int i = 0; i < dataBytes.length; i++) {
                        if ((0xff & dataBytes[i]) < 0x10) {
                            hexString2.append("0").append(Integer.toHexString((0xFF & dataBytes[i])));
                        } else {
                            hexString2.append(Integer.toHexString(0xFF & dataBytes[i]));
                        }
                    }
                    String localChecksum = hexString2.toString();
                    if(serverChecksum.matches("[0-9a-fA-F]{32}") && !serverChecksum.equalsIgnoreCase(localChecksum)) {
                        HttpHelper.get(response.request().url().toString(), response.request().tag(), saveImageAuthor);
                    } else {
                        // The tag is the Author passed by save_authors; its id selects the entry
                        // registered there.
                        Author author = (Author) response.request().tag();
                        if(Singleton_download.getInstance().addAndCompare(country.getCode(), Article.ArticleType.AUTHOR, author.getId().toString())) {
                            Integer current_download = Singleton_download.getInstance().getCurrentDownloaded(country.getCode());

                            if (current_download >= total_articles) {
                                mBuilder.setContentText("Descarga completa")
                                    .setProgress(0, 0, false)
                                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                                    .setLargeIcon(BitmapFactory.decodeResource(helper_context.getResources(),
                                            android.R.drawable.stat_sys_download_done));
                                mNotifyManager.notify(country_code.hashCode(), mBuilder.build());
                            } else {
                                mBuilder.setProgress(total_articles, current_download, false);
                                mNotifyManager.notify(country_code.hashCode(), mBuilder.build());
                            }
                            helper_context.sendBroadcast(new Intent(local).putExtra("current_downloads", current_download));
                        }
                    }
                } else {
                    //retry with the extension in upper case
                    String extension = FileHelper.getExtension(filename);
                    if(extension.toLowerCase().equals(extension)) {
                        String url = FileHelper.changeExtensionToUppercase(response.request().url().toString());
                        HttpHelper.get(url, response.request().tag(), saveImageAuthor);
                    } else {
                        Author author = (Author) response.request().tag();
                        if(Singleton_download.getInstance().addAndCompare(country.getCode(), Article.ArticleType.AUTHOR, author.getId().toString())) {
                            Integer current_download = Singleton_download.getInstance().getCurrentDownloaded(country.getCode());

                            if (current_download >= total_articles) {
                                mBuilder.setContentText("Descarga completa")
                                    .setProgress(0, 0, false)
                                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                                    .setLargeIcon(BitmapFactory.decodeResource(helper_context.getResources(),
                                            android.R.drawable.stat_sys_download_done));
                                mNotifyManager.notify(country_code.hashCode(), mBuilder.build());
                            } else {
                                mBuilder.setProgress(total_articles, current_download, false);
                                mNotifyManager.notify(country_code.hashCode(), mBuilder.build());
                            }
                            helper_context.sendBroadcast(new Intent(local).putExtra("current_downloads", current_download));
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                HttpHelper.get(response.request().url().toString(), response.request().tag(), saveImageAuthor);
            } finally {
                response.body().close();
            }
        }
    };

    /**
     * Same steps as saveImageCity for landscape images, counted against the landscape's entry.
     */
    private Callback saveImageLandscape = new Callback() {

        @Override
        public void onFailure(Call call, IOException e) {
            Log.d("Archivo", "No la trajo");
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            String filename = FileHelper.getFileName(response.request().url().toString());
            // Stored in the current country's LANDSCAPE folder, through the country field.
            File dest = FileHelper.getStorageFile(helper_context, country, Article.ArticleType.LANDSCAPE, filename);
            try {
                if(filename != null && response.code() == 200) {
                    InputStream in = response.body().byteStream();
                    BufferedInputStream input = new BufferedInputStream(in);
                    OutputStream output = new FileOutputStream(dest);
                    MessageDigest md = MessageDigest.getInstance("MD5");
                    byte data[] = new byte[1024];
                    long total = 0;
                    int count;
                    while ((count = input.read(data)) != -1) {
                        total += count;
                        output.write(data, 0, count);
                        md.update(data, 0, count);
                    }

                    byte dataBytes[] = md.digest();

                    output.flush();
                    output.close();
                    input.close();

                    String serverChecksum = response.header("ETag", "");
                    serverChecksum = serverChecksum.replaceAll("\"","");

                    StringBuilder hexString2 = new StringBuilder();
                    for (int i = 0; i < dataBytes.length; i++) {
                        if ((0xff & dataBytes[i]) < 0x10) {
                            hexString2.append("0").append(Integer.toHexString((0xFF & dataBytes[i])));
                        } else {
                            hexString2.append(Integer.toHexString(0xFF & dataBytes[i]));
                        }
                    }
                    String localChecksum = hexString2.toString();
                    if(serverChecksum.matches("[0-9a-fA-F]{32}") && !serverChecksum.equalsIgnoreCase(localChecksum)) {
                        HttpHelper.get(response.request().url().toString(), response.request().tag(), saveImageLandscape);
                    } else {
                        // The tag is the Landscape passed by save_landscapes; its id selects the
                        // entry registered for this country.
                        Landscape landscape = (Landscape) response.request().tag();
                        if(Singleton_download.getInstance().addAndCompare(country.getCode(), Article.ArticleType.LANDSCAPE, landscape.getId().toString())) {
                            Integer current_download = Singleton_download.getInstance().getCurrentDownloaded(country.getCode());

                            if (current_download >= total_articles) {
                                mBuilder.setContentText("Descarga completa")
                                    .setProgress(0, 0, false)
                                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                                    .setLargeIcon(BitmapFactory.decodeResource(helper_context.getResources(),
                                            android.R.drawable.stat_sys_download_done));
                                mNotifyManager.notify(country_code.hashCode(), mBuilder.build());
                            } else {
                                mBuilder.setProgress(total_articles, current_download, false);
                                mNotifyManager.notify(country_code.hashCode(), mBuilder.build());
                            }
                            helper_context.sendBroadcast(new Intent(local).putExtra("current_downloads", current_download));
                        }
                    }
                } else {
                    String extension = FileHelper.getExtension(filename);
                    if(extension.toLowerCase().equals(extension)) {
                        String url = FileHelper.changeExtensionToUppercase(response.request().url().toString());
                        HttpHelper.get(url, response.request().tag(), saveImageLandscape);
                    } else {
                        Landscape landscape = (Landscape) response.request().tag();
                        if(Singleton_download.getInstance().addAndCompare(country.getCode(), Article.ArticleType.LANDSCAPE, landscape.getId().toString())) {
                            Integer current_download = Singleton_download.getInstance().getCurrentDownloaded(country.getCode());

                            if (current_download >= total_articles) {
                                mBuilder.setContentText("Descarga completa")
                                    .setProgress(0, 0, false)
                                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                                    .setLargeIcon(BitmapFactory.decodeResource(helper_context.getResources(),
                                            android.R.drawable.stat_sys_download_done));
                                mNotifyManager.notify(country_code.hashCode(), mBuilder.build());
                            } else {
                                mBuilder.setProgress(total_articles, current_download, false);
                                mNotifyManager.notify(country_code.hashCode(), mBuilder.build());
                            }
                            helper_context.sendBroadcast(new Intent(local).putExtra("current_downloads", current_download));
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                HttpHelper.get(response.request().url().toString(), response.request().tag(), saveImageLandscape);
            } finally {
                response.body().close();
            }
        }
    };

    /**
     * Same steps as saveImageCity for event images, counted against the event's entry.
     */
    private Callback saveImageEvent = new Callback() {

        @Override
        public void onFailure(Call call, IOException e) {
            Log.d("Archivo", "No la trajo");
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            String filename = FileHelper.getFileName(response.request().url().toString());
            // Stored in the current country's EVENT folder, through the country field.
            File dest = FileHelper.getStorageFile(helper_context, country, Article.ArticleType.EVENT, filename);
            try {
                if(filename != null && response.code() == 200) {
                    InputStream in = response.body().byteStream();
                    BufferedInputStream input = new BufferedInputStream(in);
                    OutputStream output = new FileOutputStream(dest);
                    MessageDigest md = MessageDigest.getInstance("MD5");
                    byte data[] = new byte[1024];
                    long total = 0;
                    int count;
                    while ((count = input.read(data)) != -1) {
                        total += count;
                        output.write(data, 0, count);
                        md.update(data, 0, count);
                    }

                    byte dataBytes[] = md.digest();

                    output.flush();
                    output.close();
                    input.close();

                    String serverChecksum = response.header("ETag", "");
                    serverChecksum = serverChecksum.replaceAll("\"","");

                    StringBuilder hexString2 = new StringBuilder();
                    for (int i = 0; i < dataBytes.length; i++) {
                        if ((0xff & dataBytes[i]) < 0x10) {
                            hexString2.append("0").append(Integer.toHexString((0xFF & dataBytes[i])));
                        } else {
                            hexString2.append(Integer.toHexString(0xFF & dataBytes[i]));
                        }
                    }
                    String localChecksum = hexString2.toString();
                    if(serverChecksum.matches("[0-9a-fA-F]{32}") && !serverChecksum.equalsIgnoreCase(localChecksum)) {
                        HttpHelper.get(response.request().url().toString(), response.request().tag(), saveImageEvent);
                    } else {
                        Event event = (Event) response.request().tag();
                        if(Singleton_download.getInstance().addAndCompare(country.getCode(), Article.ArticleType.EVENT, event.getId().toString())) {
                            Integer current_download = Singleton_download.getInstance().getCurrentDownloaded(country.getCode());

                            if (current_download >= total_articles) {
                                mBuilder.setContentText("Descarga completa")
                                    .setProgress(0, 0, false)
                                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                                    .setLargeIcon(BitmapFactory.decodeResource(helper_context.getResources(),
                                            android.R.drawable.stat_sys_download_done));
                                mNotifyManager.notify(country_code.hashCode(), mBuilder.build());
                            } else {
                                mBuilder.setProgress(total_articles, current_download, false);
                                mNotifyManager.notify(country_code.hashCode(), mBuilder.build());
                            }
                            helper_context.sendBroadcast(new Intent(local).putExtra("current_downloads", current_download));
                        }
                    }
                } else {
                    String extension = FileHelper.getExtension(filename);
                    if(extension.toLowerCase().equals(extension)) {
                        String url = FileHelper.changeExtensionToUppercase(response.request().url().toString());
                        HttpHelper.get(url, response.request().tag(), saveImageEvent);
                    } else {
                        Event event = (Event) response.request().tag();
                        if(Singleton_download.getInstance().addAndCompare(country.getCode(), Article.ArticleType.EVENT, event.getId().toString())) {
                            Integer current_download = Singleton_download.getInstance().getCurrentDownloaded(country.getCode());

                            if (current_download >= total_articles) {
                                mBuilder.setContentText("Descarga completa")
                                    .setProgress(0, 0, false)
                                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                                    .setLargeIcon(BitmapFactory.decodeResource(helper_context.getResources(),
                                            android.R.drawable.stat_sys_download_done));
                                mNotifyManager.notify(country_code.hashCode(), mBuilder.build());
                            } else {
                                mBuilder.setProgress(total_articles, current_download, false);
                                mNotifyManager.notify(country_code.hashCode(), mBuilder.build());
                            }
                            helper_context.sendBroadcast(new Intent(local).putExtra("current_downloads", current_download));
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                HttpHelper.get(response.request().url().toString(), response.request().tag(), saveImageEvent);
            } finally {
                response.body().close();
            }
        }
    };

    /**
     * Same steps as saveImageCity for attraction images, counted against the attraction's entry.
     */
    private Callback saveImageAttraction = new Callback() {

        @Override
        public void onFailure(Call call, IOException e) {
            Log.d("Archivo", "No la trajo");
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            String filename = FileHelper.getFileName(response.request().url().toString());
            // Stored in the current country's ATTRACTION folder, through the country field.
            File dest = FileHelper.getStorageFile(helper_context, country, Article.ArticleType.ATTRACTION, filename);
            try {
                if(filename != null && response.code() == 200) {
                    InputStream in = response.body().byteStream();
                    BufferedInputStream input = new BufferedInputStream(in);
                    OutputStream output = new FileOutputStream(dest);
                    MessageDigest md = MessageDigest.getInstance("MD5");
                    byte data[] = new byte[1024];
                    int count;
                    while ((count = input.read(data)) != -1) {
                        output.write(data, 0, count);
                        md.update(data, 0, count);
                    }

                    byte dataBytes[] = md.digest();

                    output.flush();
                    output.close();
                    input.close();

                    String serverChecksum = response.header("ETag", "");
                    serverChecksum = serverChecksum.replaceAll("\"","");

                    StringBuilder hexString2 = new StringBuilder();
                    for (int i = 0; i < dataBytes.length; i++) {
                        if ((0xff & dataBytes[i]) < 0x10) {
                            hexString2.append("0").append(Integer.toHexString((0xFF & dataBytes[i])));
                        } else {
                            hexString2.append(Integer.toHexString(0xFF & dataBytes[i]));
                        }
                    }
                    String localChecksum = hexString2.toString();

                    // As in the other callbacks, a mismatch with an MD5 ETag re-requests and
                    // counts nothing, while any other ETag counts the image.
                    if(serverChecksum.matches("[0-9a-fA-F]{32}") && !serverChecksum.equalsIgnoreCase(localChecksum)) {
                        HttpHelper.get(response.request().url().toString(), response.request().tag(), saveImageAttraction);
                    } else {
                        Attraction attraction = (Attraction) response.request().tag();
                        if(Singleton_download.getInstance().addAndCompare(country.getCode(), Article.ArticleType.ATTRACTION, attraction.getId().toString())) {
                            Integer current_download = Singleton_download.getInstance().getCurrentDownloaded(country.getCode());

                            if (current_download >= total_articles) {
                                mBuilder.setContentText("Descarga completa")
                                    .setProgress(0, 0, false)
                                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                                    .setLargeIcon(BitmapFactory.decodeResource(helper_context.getResources(),
                                            android.R.drawable.stat_sys_download_done));
                                mNotifyManager.notify(country_code.hashCode(), mBuilder.build());
                            } else {
                                mBuilder.setProgress(total_articles, current_download, false);
                                mNotifyManager.notify(country_code.hashCode(), mBuilder.build());
                            }
                            helper_context.sendBroadcast(new Intent(local).putExtra("current_downloads", current_download));
                        }
                    }
                } else {
                    String extension = FileHelper.getExtension(filename);
                    if(extension.toLowerCase().equals(extension)) {
                        String url = FileHelper.changeExtensionToUppercase(response.request().url().toString());
                        HttpHelper.get(url, response.request().tag(), saveImageAttraction);
                    } else {
                        Attraction attraction = (Attraction) response.request().tag();
                        if(Singleton_download.getInstance().addAndCompare(country.getCode(), Article.ArticleType.ATTRACTION, attraction.getId().toString())) {
                            Integer current_download = Singleton_download.getInstance().getCurrentDownloaded(country.getCode());

                            if (current_download >= total_articles) {
                                mBuilder.setContentText("Descarga completa")
                                    .setProgress(0, 0, false)
                                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                                    .setLargeIcon(BitmapFactory.decodeResource(helper_context.getResources(),
                                            android.R.drawable.stat_sys_download_done));
                                mNotifyManager.notify(country_code.hashCode(), mBuilder.build());
                            } else {
                                mBuilder.setProgress(total_articles, current_download, false);
                                mNotifyManager.notify(country_code.hashCode(), mBuilder.build());
                            }
                            helper_context.sendBroadcast(new Intent(local).putExtra("current_downloads", current_download));
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                HttpHelper.get(response.request().url().toString(), response.request().tag(), saveImageAttraction);
            } finally {
                response.body().close();
            }
        }
    };

    /**
     * Refreshes the country list from a JSON array: inserts codes not yet stored, requests each
     * missing main image, and deletes stored countries whose code the response no longer lists.
     */
    private Callback initial_download_response = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            Log.d("Exception", e.toString());
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            try{
                DatabaseHelper dbHelper = DatabaseHelper.getHelper(helper_context);
                RuntimeExceptionDao<Country, Integer> countryDao = dbHelper.getCountryDataDao();

                List<String> countryCodeList = new ArrayList<>();

                String body = response.body().string();
                JSONArray countries = new JSONArray(body);

                String state = Environment.getExternalStorageState();
                if(Environment.MEDIA_MOUNTED.equals(state)) {
                    // Set here as well, since initialDownload can run without process_country ever
                    // running.
                    externalStorageAvailable = true;
                }

                int length = countries.length();
                for(int i=0; i<length; i++) {
                    JSONObject countryObj = countries.getJSONObject(i);

                    String code = countryObj.optString("code");
                    String short_name = countryObj.optString("short_name");
                    String capital = countryObj.optString("capital");
                    String main_image = countryObj.optString("main_image");
                    Integer cities_count = countryObj.optInt("cities_count");

                    Country country = new Country(
                            code, short_name, capital, main_image, cities_count
                    );

                    // Copying the id makes createIfNotExists find the stored row by that id.
                    // ORMLite then leaves that row as it is, so only new codes are inserted and
                    // stored fields are not refreshed from this list.
                    List<Country> existList = countryDao.queryForEq("code", code);
                    if (existList.size() > 0){
                        Country countryInDb = existList.get(0);
                        country.setId(countryInDb.getId());
                        country.set_downloaded(countryInDb.isDownloaded());
                    }

                    countryDao.createIfNotExists(country);

                    // The main image is fetched only when RESOURCES has no file for this code yet,
                    // so a stored image is not refreshed. The tag true sends the result to
                    // RESOURCES in saveImageCountry.
                    String filename = FileHelper.getFileName(country.getCode()+".jpg");
                    File dest = FileHelper.getStorageFile(helper_context, "RESOURCES", filename);
                    if(externalStorageAvailable && !dest.exists()) {
                        String url = helper_context.getString(R.string.s3_bucket_countries_images_main)+country.getCode()+".jpg";
                        HttpHelper.get(url, true, saveImageCountry);
                    }

                    countryCodeList.add(country.getCode());
                }

                // Deletes every stored country whose code was not in the response, downloaded ones
                // included; their article rows and files are not touched here.
                DeleteBuilder<Country, Integer> countriesDB = countryDao.deleteBuilder();
                countriesDB.where()
                        .notIn("code", countryCodeList);
                countriesDB.delete();
            } catch (SocketException e){
                e.printStackTrace();
                Log.d("COUNTRY Recall: ", e.getMessage());
                HttpHelper.get(helper_context.getString(R.string.get_initial_download), "initial_download", initial_download_response);
            } catch (Exception e){
                e.printStackTrace();
            } finally {
                response.body().close();
                // Runs after every list response, even a failed one. Example: if 3 main image
                // requests are running together with this call, the result is 4 and Home is not
                // started yet, and the last image callback later sees 1 and starts it. With no
                // image requested, this call is alone and Home starts at once.
                if(checkAllDownloaded(call)==1){
                    Intent intent = new Intent("com.ixtator.fadu.activities.Home");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    helper_context.startActivity(intent);
                    ((Activity) helper_context).finish();
                }
            }
        }
    };

    /**
     * Results arrive in initial_download_response. An IOException from HttpHelper.get is only
     * printed, so that callback, with its Home start, never runs.
     */
    public void initialDownload(){
        try {
            HttpHelper.get(helper_context.getString(R.string.get_initial_download), "initial_download", initial_download_response);
            Log.d("Nómada", "Initial Download");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts calls still in flight on the shared HttpHelper client, whichever class started them.
     * OkHttp keeps an async call counted as running until its callback returns, so a caller inside
     * a callback sees at least 1. Calls that already passed this check are not counted, so of two
     * callbacks ending together the later one sees 1. Here 1 means that caller is the only call left.
     */
    private static synchronized int checkAllDownloaded(Call call){
        // runningCalls lists the in-flight calls of the shared client, this one included.
        List<Call> running = HttpHelper.client.dispatcher().runningCalls();
        // Keeps only the checked calls that are still running, so calls that have finished drop
        // out of the list.
        checkedCalls.retainAll(running);
        checkedCalls.add(call);
        // Example: running A, B and C, with A as this call and no other checked call, gives 3 - 1
        // + 1 = 3. With A alone, it gives 1 - 1 + 1 = 1. If B was checked earlier and is still
        // running, A gets 2 - 2 + 1 = 1.
        int cant = running.size() - checkedCalls.size() + 1;
        return cant;
    }

    /**
     * Static, so it spans every instance. It is used only inside the synchronized static method,
     * which guards it.
     */
    private static final List<Call> checkedCalls = new ArrayList<>();

    /**
     * Stores news items from a response with code 200 and a data array. Each item holds an id, a
     * created_at time and a data field that is itself JSON text. After the loop it broadcasts the
     * notification action.
     */
    private Callback process_user_notifications = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            Log.d("Exception", e.toString());
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            try{
                DatabaseHelper dbHelper = DatabaseHelper.getHelper(helper_context);
                RuntimeExceptionDao<News, Integer> newsDao = dbHelper.getNewsDataDao();

                String body = response.body().string();
                JSONObject data = new JSONObject(body);
                if (data.optInt("code") == 200) {
                    JSONArray notifications = data.getJSONArray("data");
                    int length = notifications.length();
                    for(int i=0; i<length; i++) {
                        JSONObject singleNotification = notifications.getJSONObject(i);

                        Integer id = singleNotification.optInt("id");
                        String createdAtStr = singleNotification.optString("created_at");

                        // The nested data is read as text and parsed again. A missing key throws
                        // and ends the loop, so items already stored stay stored and no broadcast
                        // is sent.
                        String d = singleNotification.getString("data");
                        JSONObject notificationData = new JSONObject(d);

                        String notificationTitle = notificationData.optString("notification_title");
                        String message = notificationData.optString("message");
                        String itineraryContent = notificationData.optString("itinerary");

                        // created_at is read as yyyy-MM-dd HH:mm:ss in GMT, whatever the device's
                        // time zone.
                        DateFormat gmtFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        TimeZone gmtTime = TimeZone.getTimeZone("GMT");
                        gmtFormat.setTimeZone(gmtTime);
                        Date createdAt = gmtFormat.parse(createdAtStr);
                        News news = new News(id, notificationTitle, message, itineraryContent, false, createdAt);

                        newsDao.createOrUpdate(news);

                        // Keeps the highest id seen. With 5 stored and ids 6 then 4 in the
                        // response, the preference ends at 6; the default of -1 lets any id of 0
                        // or more replace an empty setting.
                        int last_notification_id = SharedPreferenceHelper.getSharedPreferenceInt(helper_context, "last_notification_id", -1);
                        if(id > last_notification_id)
                            SharedPreferenceHelper.setSharedPreferenceInt(helper_context, "last_notification_id", id);
                    }

                    // A new Intent that shadows the progress field, with its own action and no
                    // extras. It is sent once after all items, and only for code 200.
                    Intent local = new Intent();
                    local.setAction("com.ixtator.fadu.notification_action");
                    helper_context.sendBroadcast(local);
                }
            } catch (SocketException e){
                e.printStackTrace();
                Log.d("process_notifications: ", e.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                response.body().close();
            }
        }
    };

    /**
     * Runs only when NetworkUtil reports a connection. It posts the last stored notification id,
     * or -1 when none is stored, together with the user id, and process_user_notifications handles
     * the answer.
     */
    public void getPendingNotifications(){
        if(NetworkUtil.getConnectivityStatus(helper_context) != NetworkUtil.TYPE_NOT_CONNECTED){
            try {
                // The stored user is JSON text. The default "" makes new JSONObject throw
                // JSONException, which is caught below, so no request is sent when no user is
                // stored.
                String usr_str = SharedPreferenceHelper.getSharedPreferenceString(helper_context, "user", "");
                JSONObject user = new JSONObject(usr_str);
                JSONObject json = new JSONObject();
                json.put("last_notification_id", SharedPreferenceHelper.getSharedPreferenceInt(helper_context, "last_notification_id", -1));
                // getString throws when the stored user has no id, which also ends the method
                // before the request.
                json.put("user_id", user.getString("id"));
                String urlString = helper_context.getString(R.string.get_user_notifications);
                HttpHelper.post(urlString, json.toString(), "user_notifications", process_user_notifications);
            } catch (IOException e) {
                e.printStackTrace();
                Log.d("EXCEPTION PENDING: ", e.getMessage());
            } catch (JSONException e) {
                e.printStackTrace();
                Log.d("Pending: ", e.getMessage());
            }
        }
    }
}
