/*
 * Shows one city's detail screen. It loads the City by the id in its arguments, fills in the
 * title, name, HTML intro, note and favorite icons, the main image and a comment count, and wires
 * clicks that put events, note, gallery, comment and comment-list screens into the same container.
 * onCreateView must run before any click handler or the comments callback, because it sets the
 * shared city field and the two comment text views they use. Comments are fetched over HTTP, and
 * process_comments appends each one to the city's list, then updates the count and the link
 * visibility on the UI thread.
 */
package com.ixtator.fadu.fragments;

import android.app.PendingIntent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.ixtator.fadu.R;
import com.ixtator.fadu.classes.Article;
import com.ixtator.fadu.classes.Attraction;
import com.ixtator.fadu.classes.City;
import com.ixtator.fadu.classes.Comment;
import com.ixtator.fadu.classes.Country;
import com.ixtator.fadu.classes.Favorite;
import com.ixtator.fadu.helpers.ArticlesHelper;
import com.ixtator.fadu.helpers.DataHelper;
import com.ixtator.fadu.helpers.DatabaseHelper;
import com.ixtator.fadu.helpers.FileHelper;
import com.ixtator.fadu.helpers.HttpHelper;
import com.ixtator.fadu.helpers.MessagesHelper;
import com.ixtator.fadu.helpers.NetworkUtil;
import com.ixtator.fadu.helpers.StringHelper;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class City_view extends Fragment {

    /**
     * Loaded in onCreateView and read by every click listener and by process_comments; the
     * favorite toggle also changes and saves it.
     */
    private City city;
    /**
     * Holds the latest transaction begun by the events, comments-list and gallery handlers; the
     * note and add-comment handlers use a local transaction instead.
     */
    public FragmentTransaction ft;
    /**
     * Set in onCreateView; process_comments makes it visible only when the city's comment list is
     * non-empty.
     */
    private TextView see_comments_tv;
    /**
     * Receives the "Comentarios (n)" count from process_comments, or an offline message when there
     * is no connection.
     */
    private TextView comments_count_tv;

    public City_view() {

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Both DAOs come from the app-level helper; countryDao is needed later to refresh the
        // city's country before checking whether it is downloaded.
        DatabaseHelper dbHelper = DatabaseHelper.getHelper(getActivity().getApplicationContext());
        final RuntimeExceptionDao<City, Integer> cityDao = dbHelper.getCityDataDao();
        final RuntimeExceptionDao<Country, Integer> countryDao = dbHelper.getCountryDataDao();

        // getCityId falls back to 0 when the argument is absent.
        Integer id = getCityId();
        city = cityDao.queryForId(id);

        View view = inflater.inflate(R.layout.fragment_city_view, container, false);

        TextView city_title = (TextView) view.findViewById(R.id.fragment_city_view_city_title);
        city_title.setText(city.getName());

        TextView city_name = (TextView) view.findViewById(R.id.fragment_city_view_city_name);
        city_name.setText(city.getName());

        TextView city_intro = (TextView) view.findViewById(R.id.fragment_city_view_city_intro);
        String intro = city.getIntro();

        // A null or empty intro is replaced by a fixed Spanish placeholder, so Html.fromHtml
        // always receives text.
        if (StringHelper.isNullOrEmpty(intro))
            intro = "Esta ciudad no posee descripción.";

        city_intro.setText(Html.fromHtml(intro));

        Button events_btn = (Button) view.findViewById(R.id.fragment_city_view_events_btn);

        // The events button is wired only when the city has at least one event; with zero it is
        // removed from the layout entirely (GONE, not INVISIBLE).
        if (city.getEvents().size() > 0) {

            registerEventsClick(events_btn);

        } else {

            events_btn.setVisibility(View.GONE);

        }

        ImageView cityNote = (ImageView) view.findViewById(R.id.fragment_city_view_note);

        // The note icon shows its active state when the city has a note; the click handler is
        // registered either way.
        if (city.getNote() != null)
            cityNote.setImageResource(R.drawable.note_active);
        else
            cityNote.setImageResource(R.drawable.note);

        registerCityNoteClick(cityNote);

        ImageView cityFav = (ImageView) view.findViewById(R.id.fragment_city_view_favorite);

        // A non-null favorite id means a Favorite row exists for this city; registerCityFavClick
        // keeps this id and the icon in step.
        if (city.getId_favorite() != null)
            cityFav.setImageResource(R.drawable.favorite_active);
        else
            cityFav.setImageResource(R.drawable.favorite);

        registerCityFavClick(cityFav, view);

        ImageView location = (ImageView) view.findViewById(R.id.city_view_attractions_map);
        // The city is stored as the view tag, so the listener reads it back from the clicked view
        // rather than from the field.
        location.setTag(city);

        location.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                City city = (City) v.getTag();

                String title = city.getName();
                List<Attraction> attractions = city.getAttractions();

                PendingIntent extra_pending_intent = null;

                // No extra pending intent is passed; the map receives every attraction of the
                // city, titled with the city's name.
                DataHelper.showAttractionsListOnMap(getActivity(), attractions, city.getName(), extra_pending_intent);
            }

        });

        ImageView imageview = (ImageView) view.findViewById(R.id.fragment_city_view_city_image);

        // Any pending Picasso load for this ImageView is cancelled before a new one starts, so an
        // earlier request cannot overwrite the new image.
        Picasso.with(getActivity().getApplicationContext()).cancelRequest(imageview);

        // Refreshing reloads the country row, so isDownloaded reflects its current stored state.
        countryDao.refresh(city.getCountry());

        // Images are read from local storage only when the country is downloaded; otherwise a
        // fixed drawable is shown and a toast names the country to download.
        if (city.getCountry().isDownloaded()) {

            File cityImage = FileHelper.getStorageFile(getActivity().getApplicationContext(), city.getCountry(), Article.ArticleType.CITY, city.getMain_image());

            Picasso.with(getActivity().getApplicationContext())
                    .load(cityImage)
                    .placeholder(R.drawable.no_foto)
                    .into(imageview);

            imageview.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Any JSON error is caught and only printed, so a malformed images string
                    // makes the click do nothing.
                    try {

                        JSONObject images;

                        // The gallery JSON starts from the city's stored images object, or {} when
                        // none is stored, then gets a "main" entry holding the main image and its
                        // citation; String.valueOf turns a null value into the text "null".
                        String bd_images = city.getImages();

                        if (! StringHelper.isNullOrEmpty(bd_images))
                            images = new JSONObject(city.getImages());
                        else
                            images = new JSONObject("{}");

                        JSONObject main = new JSONObject();
                        main.put("image", String.valueOf(city.getMain_image()));
                        main.put("cite", String.valueOf(city.getMain_image_cite()));

                        images.put("main", main);

                        openImageGallery(images);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

            });

        } else {

            MessagesHelper.toastMainThread(getActivity(), "Para ver las imágenes, descargue el país: " + city.getCountry().getShort_name());

            Picasso.with(getActivity().getApplicationContext())
                   .load(R.drawable.not_downloaded)
                   .placeholder(R.drawable.no_foto)
                   .into(imageview);

        }

        ImageView add_comment_iv = (ImageView) view.findViewById(R.id.fragment_city_view_comment);
        LinearLayout comments_wrapper = (LinearLayout) view.findViewById(R.id.fragment_city_view_comments_wrapper);

        see_comments_tv = (TextView) view.findViewById(R.id.fragment_city_view_see_comments);
        comments_count_tv = (TextView) view.findViewById(R.id.fragment_city_view_comments);

        registerAddCommentClick(add_comment_iv);

        // Comments are fetched only when a connection is reported; offline, the see-comments link
        // is hidden and the count line says why.
        if (NetworkUtil.getConnectivityStatus(getActivity().getApplicationContext()) != NetworkUtil.TYPE_NOT_CONNECTED) {

            comments_wrapper.setVisibility(View.VISIBLE);

            // The URL comes from a string resource filled with the key name "article_id", the city
            // id and the CITY type.
            String urlString = getActivity().getApplicationContext().getString(R.string.get_comments, "article_id", city.getId().toString(), Article.ArticleType.CITY);

            try {

                // The count and link visibility are set later by process_comments, not here; an
                // IOException from the call is only printed.
                HttpHelper.get(urlString, city.getId(), process_comments);

            } catch (IOException e) {

                e.printStackTrace();

            }

            // The link text is underlined across its whole length, from 0 to udata.length().
            String udata = "Ver comentarios";
            SpannableString content = new SpannableString(udata);
            content.setSpan(new UnderlineSpan(), 0, udata.length(), 0);

            see_comments_tv = (TextView) view.findViewById(R.id.fragment_city_view_see_comments);
            see_comments_tv.setText(content);

            registerSeeCommentsClick(see_comments_tv);

        } else {

            see_comments_tv.setVisibility(View.GONE);
            comments_count_tv.setText("Comentarios (No se pueden mostrar sin acceso a internet)");

        }

        return view;

    }

    private void registerSeeCommentsClick(TextView see_comments_tv) {
        see_comments_tv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // An existing comments list in the manager is reused; otherwise a new one is built
                // from the city's comments as loaded so far, with a null country code because CITY
                // articles are keyed by id.
                Comments_list cl = (Comments_list) getFragmentManager().findFragmentById(R.id.fragment_comments_list);

                if (cl == null) {

                    cl = Comments_list.newInstance(city.getComments(), getFragmentId(), city.getId(), null, Article.ArticleType.CITY);

                }

                // The new screen replaces whatever is in the container given by the fragment
                // argument, and the back stack entry lets Back return to this city view.
                ft = getFragmentManager().beginTransaction();
                ft.replace(getFragmentId(), cl);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.addToBackStack(null);
                ft.commit();

            }

        });
    }

    private void registerEventsClick(Button events_btn) {
        events_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Reuses an events list already in the manager; otherwise it creates one for this
                // city, aimed at the same container.
                Events_list el = (Events_list) getFragmentManager().findFragmentById(R.id.fragment_event_list);

                if (el == null || getCityId() < 0) {

                    el = Events_list.newInstance(getCityId(), getFragmentId());

                }

                ft = getFragmentManager().beginTransaction();
                ft.replace(getFragmentId(), el);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.addToBackStack(null);
                ft.commit();

            }
        });
    }

    /**
     * Reads the id stored by newInstance and returns 0 when none was set.
     */
    public Integer getCityId(){

        return getArguments().getInt("city_id", 0);

    }

    /**
     * This is the container view id that every screen opened from here is placed into; it is -1
     * when absent.
     */
    public Integer getFragmentId(){

        return getArguments().getInt("fragment", -1);

    }

    /**
     * The arguments are kept in a Bundle so they survive fragment re-creation; the two getters
     * read the same keys.
     */
    public static City_view newInstance(Integer id, Integer fr){

        City_view cv = new City_view();
        Bundle args = new Bundle();
        args.putInt("city_id", id);
        args.putInt("fragment", fr);
        cv.setArguments(args);
        return cv;

    }

    private void registerCityNoteClick(ImageView cityNote) {

        cityNote.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Integer cityId = getCityId();

                // The support fragment manager is taken from the host, which must be an
                // AppCompatActivity or the cast throws.
                FragmentManager fm = ((AppCompatActivity) getContext()).getSupportFragmentManager();
                Note_view nv = (Note_view) fm.findFragmentById(R.id.fragment_note_view);

                if (nv == null || cityId < 0) {

                    // A new note view is created for this city id with the CITY type, targeting
                    // the same container.
                    nv = Note_view.newInstance(cityId, Article.ArticleType.CITY, getFragmentId());

                }

                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(getFragmentId(), nv);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.addToBackStack(null);
                ft.commit();

            }

        });

    }

    private void registerCityFavClick(ImageView cityFav, final View view) {
        cityFav.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Any exception from the database or the views is caught and only printed.
                try {

                    Integer cityId = getCityId();

                    DatabaseHelper dbHelper = DatabaseHelper.getHelper(getActivity().getApplicationContext());

                    RuntimeExceptionDao<City, Integer> cityDao = dbHelper.getCityDataDao();
                    RuntimeExceptionDao<Favorite, Integer> favoriteDao = dbHelper.getFavoriteDataDao();

                    ImageView cityFav = (ImageView) view.findViewById(R.id.fragment_city_view_favorite);

                    // Starts from the inactive large drawable and switches to the active one only
                    // when a favorite is added. Example: with id_favorite 7, row 7 is deleted, the
                    // id cleared and favorite_large shown; with null, a new row is created, its
                    // getId() stored and favorite_active_large shown.
                    Integer drawable = R.drawable.favorite_large;

                    if (city.getId_favorite() != null) {

                        favoriteDao.deleteById(city.getId_favorite());
                        city.setId_favorite(null);

                    } else {

                        Favorite fav = new Favorite(Article.ArticleType.CITY, cityId);

                        favoriteDao.createOrUpdate(fav);
                        city.setId_favorite(fav.getId());

                        drawable = R.drawable.favorite_active_large;

                    }

                    // Updating the city saves the new favorite id, so the icon state is right the
                    // next time this view is built.
                    cityDao.update(city);
                    cityFav.setImageResource(drawable);

                    // The chosen large drawable is also handed to ArticlesHelper.showFavIcon
                    // together with the root view.
                    ArticlesHelper.showFavIcon(getActivity(), view, drawable);

                } catch (Exception e) {

                    e.printStackTrace();

                }

            }

        });
    }

    private void openImageGallery(JSONObject images) {

        Gallery_view gv = (Gallery_view) getFragmentManager().findFragmentById(R.id.fragment_gallery_view);

        // An existing gallery is reused only if it already holds images; otherwise a new one is
        // built from this JSON, the CITY type and the city's country.
        if (gv == null || StringHelper.isNullOrEmpty(gv.getImages())) {

            gv =  Gallery_view.newInstance(images.toString(), Article.ArticleType.CITY, city.getCountry(), getFragmentId());

        }

        ft = getFragmentManager().beginTransaction();
        ft.replace(getFragmentId(), gv);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.addToBackStack(null);
        ft.commit();

    }

    private void registerAddCommentClick(ImageView commentAdd){

        commentAdd.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Integer articleId = getCityId();

                FragmentManager fm = ((AppCompatActivity) getContext()).getSupportFragmentManager();

                Add_comment ac = (Add_comment) fm.findFragmentById(R.id.fragment_add_comment);

                // Reuses an add-comment screen already present; otherwise it creates one keyed by
                // the city id with no country code.
                if (ac == null || articleId < 0) {

                    ac = Add_comment.newInstance(articleId, null, Article.ArticleType.CITY, getFragmentId());

                }

                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(getFragmentId(), ac);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.addToBackStack(null);
                ft.commit();

            }

        });

    }

    /**
     * Handles the comments response: each array element becomes a Comment appended to the city's
     * comment list, and a failure is only logged.
     */
    private Callback process_comments = new Callback() {

        @Override
        public void onFailure(Call call, IOException e) {
            Log.d("PROCESS COMMENTS", "FAILURE");
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {

            try {

                // The body is read once as a string and parsed as a JSON array; a body that is not
                // an array throws and is caught below, leaving the count text unchanged.
                String body = response.body().string();
                JSONArray data = new JSONArray(body);

                Integer length = data.length();

                // Dates must match the pattern year-month-day hour:minute:second; a date that
                // fails to parse throws and ends the loop early, because the whole loop sits in
                // one try.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                for(int i = 0; i < length; i++) {

                    JSONObject comment_obj = data.getJSONObject(i);

                    // optInt gives 0 and optString an empty string for missing keys; an empty or
                    // unknown article_type makes the enum valueOf throw.
                    Integer id = comment_obj.optInt("comment_id");
                    String text = comment_obj.optString("text");

                    String date_str = comment_obj.optString("date");
                    Date date = format.parse(date_str);

                    Integer article_id = comment_obj.optInt("article_id");
                    Article.ArticleType article_type = Article.ArticleType.valueOf(comment_obj.optString("article_type"));

                    Integer user_id = comment_obj.optInt("user_id");
                    String user = comment_obj.optString("user");

                    Comment comment = new Comment(id, text, date, article_id, article_type, user_id, user);

                    city.getComments().add(comment);

                }

                // The text views are changed only through runOnUiThread, so the update happens on
                // the main thread whatever thread runs this callback. The count is the size of the
                // whole list. Example: three comments give "Comentarios (3)" and a visible link;
                // zero gives "Comentarios (0)" and hides it.
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        comments_count_tv.setText("Comentarios (" + city.getComments().size() + ")");

                        if (city.getComments().size() > 0)
                            see_comments_tv.setVisibility(View.VISIBLE);
                        else
                            see_comments_tv.setVisibility(View.GONE);

                    }

                });

            } catch (Exception e) {

                e.printStackTrace();

            }

        }

    };

}
