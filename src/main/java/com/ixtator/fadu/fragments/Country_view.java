/*
 * Shows one country's record, loaded from the local ORMLite database by the country code in the
 * fragment arguments. It fills the text fields and hides any row whose value is empty or not
 * positive, and Picasso loads the stored image. Each click handler swaps the container whose id is
 * the "fragment" argument for another screen (landscapes, gallery, note, comments, add comment)
 * and adds it to the back stack. The favorite toggle writes Favorite rows and updates the country
 * row. When the device is online, an HTTP request fetches comments; its callback appends them to
 * the country and updates the count on the UI thread. The fields country, see_comments_tv and
 * comments_count_tv are set in onCreateView and read later by the listeners and the callback, so
 * those can only run after the view has been created.
 */
package com.ixtator.fadu.fragments;

import android.app.PendingIntent;
import android.content.Intent;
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
import com.ixtator.fadu.activities.Home;
import com.ixtator.fadu.classes.Article;
import com.ixtator.fadu.classes.Attraction;
import com.ixtator.fadu.classes.Comment;
import com.ixtator.fadu.classes.Country;
import com.ixtator.fadu.classes.Favorite;
import com.ixtator.fadu.helpers.ArticlesHelper;
import com.ixtator.fadu.helpers.DataHelper;
import com.ixtator.fadu.helpers.DatabaseHelper;
import com.ixtator.fadu.helpers.FileHelper;
import com.ixtator.fadu.helpers.HttpHelper;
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

public class Country_view extends Fragment
{
    /**
     * Loaded in onCreateView. It is shared by every click listener and by process_comments, which
     * appends to its comment list.
     */
    private Country country;
    /**
     * Reassigned by the landscapes, comments and gallery navigations; the note and add-comment
     * handlers use a local transaction instead.
     */
    public FragmentTransaction ft;
    /**
     * Set in onCreateView and later shown or hidden from the comments callback depending on how
     * many comments arrived.
     */
    private TextView see_comments_tv;
    private TextView comments_count_tv;

    /**
     * Does nothing beyond the superclass; all setup happens in onCreateView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The helper is taken from the application context, so it is not tied to this fragment's
        // lifecycle.
        DatabaseHelper dbHelper = DatabaseHelper.getHelper(getActivity().getApplicationContext());
        RuntimeExceptionDao<Country, Integer> countryDao = dbHelper.getCountryDataDao();
        String code = this.getCountryCode();
        // queryForEq matches the "code" column and get(0) takes the first row. A country with that
        // code must exist: with no match, get(0) throws IndexOutOfBoundsException. That includes
        // the "" default when the argument is missing.
        this.country = countryDao.queryForEq("code", code).get(0);

        View view = inflater.inflate(R.layout.fragment_country_view, container, false);

        TextView countryTitle = (TextView) view.findViewById(R.id.fragment_country_view_country_title);
        countryTitle.setText(this.country.getShort_name());

        TextView countryName = (TextView) view.findViewById(R.id.fragment_country_view_country_name);
        countryName.setText(this.country.getShort_name());

        Button landscapesBtn = (Button) view.findViewById(R.id.country_view_landscapes_button);
        landscapesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // An existing Landscapes_list is reused only when it carries a non-empty country
                // code; otherwise a new one is built for this country and target container.
                Landscapes_list ll = (Landscapes_list) getFragmentManager().findFragmentById(R.id.fragment_landscapes_list);

                if (ll == null || StringHelper.isNullOrEmpty(ll.getCountryCode())) {

                    ll = Landscapes_list.newInstance(country.getCode(), getFragmentId());
                }

                // Replacing inside the container from the arguments and adding to the back stack
                // lets Back return to this country view.
                ft = getFragmentManager().beginTransaction();
                ft.replace(getFragmentId(), ll);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.addToBackStack(null);
                ft.commit();
            }
        });

        // Countries without landscapes get no button, so the click handler above can never fire
        // for them.
        if (!this.country.hasLandscapes()) {

            landscapesBtn.setVisibility(android.view.View.GONE);
        }

        TextView countryCapital = (TextView) view.findViewById(R.id.fragment_country_view_country_capital);
        countryCapital.setText("Capital: " + this.country.getCapital());

        TextView countryPopultation = (TextView) view.findViewById(R.id.fragment_country_view_country_population);
        // "%,d" groups thousands using the default locale, e.g. 1234567 becomes "1,234,567" or
        // "1.234.567". The text is set first, and the row and its divider are hidden when
        // population is 0 or negative.
        countryPopultation.setText("Población: " + String.format("%,d", this.country.getPopulation()));
        if (this.country.getPopulation() <= 0) {

            countryPopultation.setVisibility(android.view.View.GONE);
            view.findViewById(R.id.divider_country_population).setVisibility(android.view.View.GONE);
        }

        TextView countryArea = (TextView) view.findViewById(R.id.fragment_country_view_country_area);
        // intValue() truncates the fraction, so an area of 2780400.7 is shown as "2,780,400 Km2".
        // Areas of 0.0 or less hide the row and its divider.
        countryArea.setText("Superficie: " + String.format("%,d", this.country.getArea().intValue()) + " Km2");
        if (this.country.getArea() <= 0.0) {

            countryArea.setVisibility(android.view.View.GONE);
            view.findViewById(R.id.divider_country_area).setVisibility(android.view.View.GONE);
        }

        TextView countryLang = (TextView) view.findViewById(R.id.fragment_country_view_country_languages);
        countryLang.setText("Idiomas: " + this.country.getOfficial_languages());

        // Null or empty languages hide the row, even though the label was already set to "Idiomas:
        // null" or "Idiomas: ".
        if (StringHelper.isNullOrEmpty(this.country.getOfficial_languages())) {

            countryLang.setVisibility(android.view.View.GONE);
            view.findViewById(R.id.divider_country_languages).setVisibility(android.view.View.GONE);
        }

        TextView countryCurrency = (TextView) view.findViewById(R.id.fragment_country_view_country_currency);
        countryCurrency.setText("Moneda: " + this.country.getCurrency());

        if (StringHelper.isNullOrEmpty(this.country.getCurrency())) {

            countryCurrency.setVisibility(android.view.View.GONE);
            view.findViewById(R.id.divider_country_currency).setVisibility(android.view.View.GONE);
        }

        TextView countryIntro = (TextView) view.findViewById(R.id.fragment_country_view_country_intro);
        String intro = this.country.getIntro();
        // A missing intro falls back to a fixed sentence. Either text goes through Html.fromHtml,
        // so markup stored in the intro is rendered rather than shown literally.
        if (StringHelper.isNullOrEmpty(intro)) {

            intro = "Este país no posee descripción.";
        }
        countryIntro.setText(Html.fromHtml(intro));

        ImageView countryNote = (ImageView) view.findViewById(R.id.fragment_country_view_note);
        // Any non-null note switches the icon to its active state; the click handler opens the
        // note editor either way.
        if (this.country.getNote() != null) {

            countryNote.setImageResource(R.drawable.note_active);
        }
        else {

            countryNote.setImageResource(R.drawable.note);
        }
        this.registerCountryNoteClick(countryNote);

        ImageView countryFav = (ImageView) view.findViewById(R.id.fragment_country_view_favorite);
        // A non-null favorite id means a Favorite row exists; registerCountryFavClick toggles both
        // this id and the icon.
        if (this.country.getId_favorite() != null) {

            countryFav.setImageResource(R.drawable.favorite_active);
        }
        else {

            countryFav.setImageResource(R.drawable.favorite);
        }
        this.registerCountryFavClick(countryFav, view);

        final ImageView imageview = (ImageView) view.findViewById(R.id.fragment_country_view_country_image);

        // The image is looked up as "<code>.jpg" in the "RESOURCES" storage area, the same name
        // the gallery uses for its "main" entry.
        File countryImage = FileHelper.getStorageFile(getActivity().getApplicationContext(), "RESOURCES", code + ".jpg");

        // Cancels any pending load on this ImageView before starting the new one. The placeholder
        // is shown while the file loads.
        Picasso.with(getActivity().getApplicationContext()).cancelRequest(imageview);
        Picasso.with(getActivity().getApplicationContext())
                .load(countryImage)
                .placeholder(R.drawable.no_foto)
                .into(imageview);

        imageview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {

                    // Builds the gallery JSON from the country's stored images, or from an empty
                    // object when there are none.
                    String countryImages = country.getImages();

                    JSONObject images;

                    if (!StringHelper.isNullOrEmpty(countryImages)) {

                        images = new JSONObject(country.getImages());
                    }
                    else {

                        images = new JSONObject("{}");
                    }

                    // Adds or overwrites a "main" entry, e.g. code "AR" yields
                    // {"main":{"image":"AR.jpg","cite":...}}. A null cite becomes the text "null"
                    // through String.valueOf.
                    JSONObject main = new JSONObject();
                    main.put("image", country.getCode() + ".jpg");
                    main.put("cite", String.valueOf(country.getMain_image_cite()));

                    images.put("main", main);

                    openImageGallery(images);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Mapeamos
        ImageView location = (ImageView) view.findViewById(R.id.country_view_attractions_list_map);
        // The country travels as the view tag, so the listener reads it back from the clicked view
        // rather than from the field.
        location.setTag(this.country);
        location.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Country country = (Country) v.getTag();

                String countryname = country.getShort_name();
                // The attractions list is loaded when the map icon is clicked, not when the view
                // is built.
                List<Attraction> attractions = country.getAttractions(getContext());

                Intent i = new Intent(getContext(), Home.class);
                i.putExtra("Algo", "dato"); //Optional parameters
                // The PendingIntent targets Home with request code 0 and no flags; DataHelper
                // receives it together with the list and the country name.
                PendingIntent pending = PendingIntent.getActivity(getContext(), 0, i, 0);

                DataHelper.showAttractionsListOnMap(getActivity(), attractions, countryname, pending);
            }
        });

        final ImageView add_comment_iv = (ImageView) view.findViewById(R.id.fragment_country_view_comment);
        final LinearLayout comments_wrapper = (LinearLayout) view.findViewById(R.id.fragment_country_view_comments_wrapper);
        this.see_comments_tv = (TextView) view.findViewById(R.id.fragment_country_view_see_comments);
        this.comments_count_tv = (TextView) view.findViewById(R.id.fragment_country_view_comments);

        // Comments
        this.registerAddCommentClick(add_comment_iv);

        // Comments need the network. Offline, the "see comments" link is hidden and the count
        // label says that comments cannot be shown.
        if (NetworkUtil.getConnectivityStatus(getActivity().getApplicationContext()) != NetworkUtil.TYPE_NOT_CONNECTED) {

            comments_wrapper.setVisibility(LinearLayout.VISIBLE);

            // The URL comes from a format string resource filled with the key name, the country
            // code and the COUNTRY article type.
            String urlString = getActivity().getApplicationContext().getString(R.string.get_comments, "country_code", country.getCode(), Article.ArticleType.COUNTRY);

            try {

                // The request runs asynchronously and its result is delivered to process_comments.
                // An IOException here is only printed, leaving the count label unchanged.
                HttpHelper.get(urlString, country.getId(), process_comments);
            } catch (IOException e) {

                e.printStackTrace();
            }

            String udata = "Ver comentarios";
            // The underline span covers the whole link text, from 0 to its length.
            SpannableString content = new SpannableString(udata);
            content.setSpan(new UnderlineSpan(), 0, udata.length(), 0);

            // Looks up the same view id that was assigned above, so the field points at the same
            // TextView.
            this.see_comments_tv = (TextView) view.findViewById(R.id.fragment_country_view_see_comments);
            this.see_comments_tv.setText(content);
            this.registerSeeCommentsClick(this.see_comments_tv);
        }
        else {

            this.see_comments_tv.setVisibility(View.GONE);
            this.comments_count_tv.setText("Comentarios (No se pueden mostrar sin acceso a internet)");
        }

        return view;
    }

    private void registerSeeCommentsClick(TextView see_comments_tv) {

        // Reuses an existing Comments_list if one is found. Otherwise it builds one from the
        // country's comment list as it stands at click time, which includes whatever the callback
        // has appended by then.
        see_comments_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Comments_list cl = (Comments_list) getFragmentManager().findFragmentById(R.id.fragment_comments_list);

                if (cl == null) {

                    cl = Comments_list.newInstance(country.getComments(), getFragmentId(), null, country.getCode(), Article.ArticleType.COUNTRY);
                }

                ft = getFragmentManager().beginTransaction();
                ft.replace(getFragmentId(), cl);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.addToBackStack(null);
                ft.commit();
            }
        });
    }

    private void openImageGallery(JSONObject images) {

        // An existing Gallery_view is reused only when it already holds a non-empty images string;
        // otherwise a new one is built from the JSON text and this country.
        Gallery_view gv = (Gallery_view) getFragmentManager().findFragmentById(R.id.fragment_gallery_view);

        if (gv == null || StringHelper.isNullOrEmpty(gv.getImages())) {

            gv = Gallery_view.newInstance(images.toString(), Article.ArticleType.COUNTRY, this.country, this.getFragmentId());
        }

        ft = this.getFragmentManager().beginTransaction();
        ft.replace(this.getFragmentId(), gv);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.addToBackStack(null);
        ft.commit();
    }

    public String getCountryCode() {

        // Needs arguments set through newInstance; a missing code comes back as "".
        return getArguments().getString("country_code", "");
    }

    public Integer getFragmentId() {

        // Returns -1 when the "fragment" argument is missing. That value is used as the container
        // id in every transaction.
        return getArguments().getInt("fragment", -1);
    }

    /**
     * Función para crear un Country_view con parámetros
     */
    public static Country_view newInstance(String code, Integer fr) {

        // putInt unboxes fr, so passing a null fragment id throws NullPointerException.
        Country_view cv = new Country_view();

        Bundle args = new Bundle();
        args.putString("country_code", code);
        args.putInt("fragment", fr);
        cv.setArguments(args);

        return cv;
    }

    private void registerCountryNoteClick(ImageView countryNote) {

        countryNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                getCountryCode();

                DatabaseHelper dbHelper = DatabaseHelper.getHelper(getActivity().getApplicationContext());
                dbHelper.getCountryDataDao();
                Integer country_id = country.getId();

                // Casts the context to AppCompatActivity, so the host activity must be one for the
                // note screen to open.
                FragmentManager fm = ((AppCompatActivity) getContext()).getSupportFragmentManager();
                Note_view nv = (Note_view) fm.findFragmentById(R.id.fragment_note_view);
                // A new Note_view is created for this country's id when none is found in the
                // manager, or when the id is negative.
                if (nv == null || country_id < 0) {

                    nv = Note_view.newInstance(country_id, Article.ArticleType.COUNTRY, getFragmentId());
                }

                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(getFragmentId(), nv);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.addToBackStack(null);
                ft.commit();
            }
        });
    }

    private void registerCountryFavClick(ImageView countryFav, final View view) {

        countryFav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {

                    getCountryCode();

                    DatabaseHelper dbHelper = DatabaseHelper.getHelper(getActivity().getApplicationContext());
                    RuntimeExceptionDao<Country, Integer> countryDao = dbHelper.getCountryDataDao();
                    Integer country_id = country.getId();

                    RuntimeExceptionDao<Favorite, Integer> favoriteDao = dbHelper.getFavoriteDataDao();

                    ImageView countryFav = (ImageView) view.findViewById(R.id.fragment_country_view_favorite);

                    // Large icon variants are used for the animated feedback from
                    // ArticlesHelper.showFavIcon; the small icon is swapped to the same drawable.
                    Integer drawable = R.drawable.favorite_large;

                    // Toggle. An existing favorite is deleted by id and the reference cleared.
                    // Otherwise a COUNTRY Favorite is created, and its generated id, which ORMLite
                    // fills in on create, is stored on the country.
                    if (country.getId_favorite() != null) {

                        favoriteDao.deleteById(country.getId_favorite());
                        country.setId_favorite(null);
                    }
                    else {

                        Favorite fav = new Favorite(Article.ArticleType.COUNTRY, country_id);

                        favoriteDao.createOrUpdate(fav);
                        country.setId_favorite(fav.getId());

                        drawable = R.drawable.favorite_active_large;
                    }

                    // Persists the new id_favorite, so the icon state matches the database the
                    // next time onCreateView loads the country.
                    countryDao.update(country);

                    countryFav.setImageResource(drawable);
                    ArticlesHelper.showFavIcon(getActivity(), view, drawable);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void registerAddCommentClick(ImageView commentAdd) {

        commentAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String countryCode = getCountryCode();

                FragmentManager fm = ((AppCompatActivity) getContext()).getSupportFragmentManager();
                Add_comment ac = (Add_comment) fm.findFragmentById(R.id.fragment_add_comment);

                if (ac == null || countryCode != "") {

                    // The new Add_comment gets no article id, only the country code, the COUNTRY
                    // type and the target container.
                    ac = Add_comment.newInstance(null, countryCode, Article.ArticleType.COUNTRY, getFragmentId());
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
     * OkHttp invokes these methods on a background thread, which is why the view updates are
     * posted with runOnUiThread.
     */
    private Callback process_comments = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {

            // A failed request is only logged; the count label keeps its initial text.
            Log.d("PROCESS COMMENTS", "FAILURE");
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {

            try {

                String body = response.body().string();

                // The body must be a JSON array of comment objects. Missing integer keys read as 0
                // through optInt.
                JSONArray data = new JSONArray(body);

                Integer length = data.length();

                // Dates must match "yyyy-MM-dd HH:mm:ss". A non-matching date, or an article_type
                // that valueOf cannot resolve, throws and jumps to the catch. Comments added
                // before that item stay in the list, but the count label is not updated.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                for (int i = 0; i < length; i++) {

                    JSONObject comment_obj = data.getJSONObject(i);
                    Integer id = comment_obj.optInt("comment_id");
                    String text = comment_obj.optString("text");

                    String date_str = comment_obj.optString("date");
                    Date date = format.parse(date_str);

                    Integer article_id = comment_obj.optInt("article_id");
                    Article.ArticleType article_type = Article.ArticleType.valueOf(comment_obj.optString("article_type"));
                    Integer user_id = comment_obj.optInt("user_id");
                    String user = comment_obj.optString("user");

                    Comment comment = new Comment(id, text, date, article_id, article_type, user_id, user);

                    // Appends to the country held in the field, which the comments list screen
                    // later receives.
                    country.getComments().add(comment);
                }

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // For example, 3 parsed comments show "Comentarios (3)" and reveal the
                        // link, while an empty array shows "Comentarios (0)" and hides it.
                        comments_count_tv.setText("Comentarios (" + country.getComments().size() + ")");

                        if (country.getComments().size() > 0) {

                            see_comments_tv.setVisibility(View.VISIBLE);
                        }
                        else {

                            see_comments_tv.setVisibility(View.GONE);
                        }
                    }
                });
            }
            catch (Exception e) {

                // Parse and JSON errors are only printed, so the count label keeps its previous
                // text.
                e.printStackTrace();
            }
        }
    };
}
