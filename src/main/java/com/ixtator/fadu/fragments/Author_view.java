/*
 * Displays one author stored in the local ORMLite database, identified by the "author_id"
 * argument, and fills name, date range, birth place, website, social media, intro, note and
 * favorite icons, and an image from local storage. Rows with no data are hidden, along with their
 * dividers. When a network connection exists, it requests the author's comments over HTTP. The
 * callback parses them into the author's comment list and then posts the count and the "see
 * comments" link to the UI thread. The comments, add-comment, note and attractions clicks each
 * replace the container given by the "fragment" argument and add to the back stack; the favorite
 * icon toggles a Favorite row.
 */
package com.ixtator.fadu.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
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
import com.ixtator.fadu.classes.Author;
import com.ixtator.fadu.classes.Comment;
import com.ixtator.fadu.classes.Favorite;
import com.ixtator.fadu.helpers.ArticlesHelper;
import com.ixtator.fadu.helpers.DatabaseHelper;
import com.ixtator.fadu.helpers.FileHelper;
import com.ixtator.fadu.helpers.HttpHelper;
import com.ixtator.fadu.helpers.NetworkUtil;
import com.ixtator.fadu.helpers.StringHelper;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class Author_view extends Fragment {

    /**
     * Loaded in onCreateView and then shared by the comments callback and every click listener,
     * which read it or change it in place.
     */
    private Author author;
    /**
     * OkHttp delivers this callback off the UI thread, so parsing happens here and only the view
     * updates are posted through runOnUiThread.
     */
    private Callback process_comments = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            // A failed request is only logged, so the count text keeps whatever onCreateView set,
            // which is the layout's own text.
            Log.d("PROCESS COMMENTS", "FAILURE");
        }
        @Override
        public void onResponse(Call call, final Response response) throws IOException {
            try {
                // The body can be read only once, so it is copied to a String before parsing.
                String comments_json = response.body().string();

                // The response must be a top-level JSON array; any other shape throws and is
                // caught below, so no comments are added and the views are left untouched.
                JSONArray data = new JSONArray(comments_json);

                Integer size = data.length();
                // Comment dates must be year-month-day plus 24-hour time; one date that cannot be
                // parsed throws, ending the loop with the earlier comments already added and
                // skipping the UI update.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                for (int i = 0; i < size; i++) {
                    // comment_id, text, date, article_id, article_type, user_id, user
                    JSONObject comment_obj = data.getJSONObject(i);

                    // The opt getters do not throw on missing keys: a missing number becomes 0 and
                    // a missing string becomes "", which then fails the date parse or valueOf
                    // below.
                    Integer id = comment_obj.optInt("comment_id");
                    String text = comment_obj.optString("text");
                    String date_str = comment_obj.optString("date");
                    Date date = sdf.parse(date_str);
                    Integer article_id = comment_obj.optInt("article_id");
                    // valueOf needs the exact, case-sensitive enum constant name and throws
                    // IllegalArgumentException otherwise.
                    Article.ArticleType article_type = Article.ArticleType.valueOf(comment_obj.optString("article_type"));
                    Integer user_id = comment_obj.optInt("user_id");
                    String user = comment_obj.optString("user");

                    Comment comment = new Comment(id, text, date, article_id,article_type, user_id, user);

                    // Comments are appended to the author's existing list, which is the same list
                    // later handed to Comments_list.
                    author.getComments().add(comment);
                }

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The count uses the list's total size, e.g. three parsed comments give
                        // "Comentarios (3)".
                        comments_count_tv.setText("Comentarios (" + author.getComments().size() + ")");

                        // The link is shown only when at least one comment exists and is hidden
                        // otherwise.
                        if(author.getComments().size() > 0){
                            see_comments_tv.setVisibility(View.VISIBLE);
                        }else see_comments_tv.setVisibility(View.GONE);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Assigned in onCreateView before the request is sent, so the callback can reach it.
     */
    private TextView see_comments_tv;
    private TextView comments_count_tv;

    /**
     * An empty public constructor lets the framework re-create the fragment; its data travels only
     * in the arguments Bundle set by newInstance.
     */
    public Author_view() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        DatabaseHelper db_helper = DatabaseHelper.getHelper(this.getActivity().getApplicationContext());
        RuntimeExceptionDao<Author, Integer> author_dao = db_helper.getAuthorDataDao();
        // Read from the arguments; -1 when "author_id" was not set.
        final Integer id = getAuthorId();
        author = author_dao.queryForId(id);

        View view = inflater.inflate(R.layout.fragment_author_view, container, false);

        // The shown name is "first surname" when a first name exists, otherwise the surname alone;
        // e.g. first name X and surname Y give "X Y".
        String name = "";

        if(!StringHelper.isNullOrEmpty(author.getName())){
            name += author.getName() + " ";
        }
        name += author.getSurname();

        String date = "";

        String birth_date = author.getBirth_date();
        String death_date = author.getDeath_date();

        // Stored dates are year-month-day and are shown as day-month-year; a value that does not
        // parse is shown as stored.
        DateFormat dffromsql = new SimpleDateFormat("yyyy-MM-dd");
        DateFormat dftotext = new SimpleDateFormat("dd-MM-yyyy");

        if(!StringHelper.isNullOrEmpty(birth_date)) {
            try {
                Date dob = dffromsql.parse(birth_date);
                date = dftotext.format(dob);
            } catch (ParseException e) {
                date = birth_date;
            }
        }

        // With both dates the text is "birth / death"; with only a death date it starts with " /
        // "; with neither it stays empty.
        if(!StringHelper.isNullOrEmpty(death_date)) {
            try {
                Date dod = dffromsql.parse(death_date);
                date = date + " / " + dftotext.format(dod);
            } catch(ParseException e) {
                date += " / " + death_date;
            }
        }

        TextView author_title = (TextView) view.findViewById(R.id.fragment_author_view_author_title);
        author_title.setText(name);

        TextView author_name = (TextView) view.findViewById(R.id.fragment_author_view_author_name);
        author_name.setText(name);

        TextView author_dates = (TextView) view.findViewById(R.id.fragment_author_view_author_dates);

        // Only the visibility depends on emptiness; the text is set either way.
        if(StringHelper.isNullOrEmpty(date)){
            author_dates.setVisibility(View.GONE);
        }

        author_dates.setText(date);

        TextView author_birth_place = (TextView) view.findViewById(R.id.author_view_author_birth_place);

        String birth_place = "";
        String city = author.getCityName();
        String country = author.getCountryName();

        // City and country are joined with " - " only when both exist; either one alone is shown
        // without the separator.
        if(!StringHelper.isNullOrEmpty(city)){
            birth_place = city;
            if(!StringHelper.isNullOrEmpty(country)){
                birth_place += " - ";
            }
        }

        if(!StringHelper.isNullOrEmpty(country)){
            birth_place += country;
        }

        author_birth_place.setText(birth_place);

        // An empty place hides both the text and its divider so no stray line remains.
        if(StringHelper.isNullOrEmpty(birth_place)){
            author_birth_place.setVisibility(View.GONE);
            view.findViewById(R.id.divider_author_birth_place).setVisibility(View.GONE);
        }

        TextView author_web = (TextView) view.findViewById(R.id.author_view_author_web);

        if(!StringHelper.isNullOrEmpty(author.getWebpage())){
            String website = author.getWebpage();

            // The URL becomes an HTML anchor reading "Sitio Web"; LinkMovementMethod is what makes
            // the anchor respond to taps.
            author_web.setText(Html.fromHtml("<a href='" + website + "'>Sitio Web</a>"));
            author_web.setMovementMethod(LinkMovementMethod.getInstance());
        }else{
            author_web.setVisibility(View.GONE);
            view.findViewById(R.id.divider_author_web).setVisibility(View.GONE);
        }

        TextView author_social_network = (TextView) view.findViewById(R.id.author_view_author_social_network);

        // The social media text is shown after a fixed label; when it is empty, the row and its
        // divider are hidden.
        if(!StringHelper.isNullOrEmpty(author.getSocial_media())) {
            author_social_network.setText("Redes sociales: "+author.getSocial_media());
        }else{
                author_social_network.setVisibility(TextView.GONE);
                view.findViewById(R.id.divider_author_social_network).setVisibility(TextView.GONE);
        }

        Button attractions_btn = (Button) view.findViewById(R.id.author_view_attractions_btn);

        // The button appears when the author has at least one attraction; none hides it.
        if(author.getAttractions(this.getActivity().getApplicationContext()).size() > 0){
            // The listener uses the id captured when the view was built.
            attractions_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    authorAttractionsList(id);
                }
            });
        }else
            attractions_btn.setVisibility(View.GONE);

        TextView author_intro = (TextView) view.findViewById(R.id.fragment_author_view_author_intro);
        String intro = author.getIntro();

        // An empty intro falls back to a fixed message; either text is rendered as HTML.
        if(StringHelper.isNullOrEmpty(intro)){
            intro = "Este autor no posee descripción.";
        }

        author_intro.setText(Html.fromHtml(intro));

        //NOTES
        ImageView author_note = (ImageView) view.findViewById(R.id.fragment_author_view_note);
        // A non-null note selects the active icon; the click opens Note_view either way.
        if(author.getNote() != null){
            author_note.setImageResource(R.drawable.note_active);
        }else author_note.setImageResource(R.drawable.note);
        registerAuthorNoteClick(author_note);

        //FAVORITES
        ImageView author_fav = (ImageView) view.findViewById(R.id.fragment_author_view_favorite);
        // A stored favorite id marks the author as a favorite; the click handler toggles it.
        if(author.getId_favorite() != null){
            author_fav.setImageResource(R.drawable.favorite_active);
        }else author_fav.setImageResource(R.drawable.favorite);
        registerAuthorFavClick(author_fav, view);

        //IMAGE
        ImageView imageview = (ImageView) view.findViewById(R.id.fragment_author_view_author_image);
        
        // The image is resolved as a file under the "AUTHORS" storage folder using the author's
        // main image name.
        File author_image_path = FileHelper.getStorageFile(this.getActivity().getApplicationContext(), "AUTHORS", this.author.getMain_image());

        // Cancelling first stops an earlier load aimed at this same ImageView from overwriting the
        // new one; the placeholder shows while loading or when the file cannot be loaded.
        Picasso.with(this.getActivity().getApplicationContext()).cancelRequest(imageview);
        RequestCreator picasso = Picasso.with(this.getActivity().getApplicationContext()).load(author_image_path).placeholder(R.drawable.no_foto);
        picasso.into(imageview);

        //COMMENTS
        ImageView comment_add_iv = (ImageView) view.findViewById(R.id.fragment_author_view_comment);
        LinearLayout comment_wrapper = (LinearLayout) view.findViewById(R.id.fragment_author_view_comments_wrapper);
        see_comments_tv = (TextView) view.findViewById(R.id.fragment_author_view_see_comments);
        comments_count_tv = (TextView) view.findViewById(R.id.fragment_author_view_comments);

        registerAddCommentClick(comment_add_iv);


        // The comment request and link are set up only when a connection exists; otherwise an
        // explanatory count text replaces them.
        int conn = NetworkUtil.getConnectivityStatus(this.getActivity().getApplicationContext());

        if(conn != NetworkUtil.TYPE_NOT_CONNECTED){
            comment_wrapper.setVisibility(LinearLayout.VISIBLE);

            // The string resource is used as a format filled with the field name, the author id
            // and the AUTHOR type.
            String url = this.getActivity().getApplicationContext().getString(R.string.get_comments, "article_id", author.getId().toString(), Article.ArticleType.AUTHOR);

            try {
                // process_comments receives the response, so the count and link change once the
                // answer arrives, not when this method returns.
                HttpHelper.get(url, author.getId(), process_comments);
            } catch (IOException e) {
                e.printStackTrace();
            }

            String udata = "Ver comentarios";
            SpannableString content = new SpannableString(udata);
            // The underline spans the whole label, from index 0 to its length.
            content.setSpan(new UnderlineSpan(), 0, udata.length(), 0);
            see_comments_tv = (TextView) view.findViewById(R.id.fragment_author_view_see_comments);
            see_comments_tv.setText(content);

            registerSeeCommentsClick(see_comments_tv);

        }else{
            //Sin acceso a internet
            see_comments_tv.setVisibility(TextView.GONE);
            // Offline, the link is hidden and the count line explains why the comments cannot be
            // shown.
            comments_count_tv.setText("Comentarios (No se pueden mostrar sin acceso a internet)");
        }

        return view;
    }

    /**
     * Reused by both the comments and attractions navigation; each click starts a new transaction.
     */
    public FragmentTransaction ft;
    /**
     * An existing Comments_list found by id is reused; otherwise a new one gets the author's
     * current comment list. The container id comes from the "fragment" argument, and the
     * back-stack entry lets Back return to this view.
     */
    private void registerSeeCommentsClick(TextView see_comments_tv) {
        see_comments_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Comments_list cl =  (Comments_list) getFragmentManager().findFragmentById(R.id.fragment_comments_list);

                if(cl==null) {
                    cl = Comments_list.newInstance(author.getComments(), getFragmentId(), author.getId() , null, Article.ArticleType.AUTHOR);
                }

                ft = getFragmentManager().beginTransaction();

                ft.replace(getFragmentId().intValue(), cl);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.addToBackStack(null);
                ft.commit();
            }
        });
    }

    private void registerAddCommentClick(ImageView comment_add_iv) {
        comment_add_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The id is read again from the arguments when the click happens.
                final Integer id = getAuthorId();

                // The host activity must be an AppCompatActivity, or this cast throws
                // ClassCastException.
                AppCompatActivity activity = ((AppCompatActivity) getContext());
                FragmentManager fragmentManager = activity.getSupportFragmentManager();

                Add_comment ac =  (Add_comment) fragmentManager.findFragmentById(R.id.fragment_add_comment);

                // A new Add_comment is created when none is found or the id is negative, which
                // means the argument was missing.
                if(ac==null || id < 0) {
                    ac = Add_comment.newInstance(id, null, Article.ArticleType.AUTHOR, getFragmentId());
                }

                FragmentTransaction ft = fragmentManager.beginTransaction();

                ft.replace(getFragmentId().intValue(), ac);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.addToBackStack(null);
                ft.commit();
            }
        });
    }

    /**
     * Opens the attractions list in the shared container, reusing an existing instance only when
     * one is found and the stored id is not negative.
     */
    private void authorAttractionsList(Integer id) {
        Author_attractions_list av =  (Author_attractions_list) getFragmentManager().findFragmentById(R.id.fragment_author_attractions_view);

        if(av==null || getAuthorId()<0) {
            av = Author_attractions_list.newInstance(id, getFragmentId());
        }

        ft = getFragmentManager().beginTransaction();

        ft.replace(getFragmentId().intValue(), av);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Returns -1 when the argument is absent, and callers treat negatives as that case.
     */
    public Integer getAuthorId() {
        return getArguments().getInt("author_id", -1);
    }

    /**
     * The container whose contents each navigation replaces; -1 when absent.
     */
    public Integer getFragmentId(){
        return getArguments().getInt("fragment", -1);
    }

    /**
     * Both values are unboxed by putInt, so passing a null Integer throws NullPointerException.
     */
    public static Author_view newInstance(Integer author_id, Integer fragment) {
        Author_view av = new Author_view();
        Bundle args = new Bundle();
        args.putInt("author_id", author_id);
        args.putInt("fragment", fragment);
        av.setArguments(args);
        return av;
    }

    private void registerAuthorNoteClick(ImageView authorNote) {
        authorNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Same lookup-or-create and replace pattern as the add-comment click, here opening
                // Note_view for this author.
                final Integer id = getAuthorId();

                android.support.v7.app.AppCompatActivity act = ((android.support.v7.app.AppCompatActivity) getContext());
                FragmentManager fragmentManager = act.getSupportFragmentManager();

                Note_view nv =  (Note_view) fragmentManager.findFragmentById(R.id.fragment_note_view);

                if(nv==null || id<0) {
                    nv = Note_view.newInstance(id, Article.ArticleType.AUTHOR, getFragmentId());
                }

                FragmentTransaction ft = fragmentManager.beginTransaction();

                ft.replace(getFragmentId().intValue(), nv);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.addToBackStack(null);
                ft.commit();


            }
        });
    }

    /**
     * Toggles the favorite: it deletes the existing Favorite row or creates one, then saves the
     * author and switches the icon to the large inactive or active image.
     */
    private void registerAuthorFavClick(ImageView authorFav, final View view) {
        authorFav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {

                    final Integer id = getAuthorId();

                    DatabaseHelper db_helper = DatabaseHelper.getHelper(getActivity().getApplicationContext());

                    RuntimeExceptionDao<Author, Integer> author_dao = db_helper.getAuthorDataDao();
                    RuntimeExceptionDao<Favorite, Integer> favorite_dao = db_helper.getFavoriteDataDao();

                    ImageView favorite_iv = (ImageView) view.findViewById(R.id.fragment_author_view_favorite);
                    Integer fav_drawable = R.drawable.favorite_large;

                    // The stored favorite id identifies the row to delete; clearing it makes the
                    // next click create a new row.
                    if (author.getId_favorite() != null){ //Elimina el fav si ya estaba agregado
                        favorite_dao.deleteById(author.getId_favorite());
                        author.setId_favorite(null);

                    }else{ //Crea el favorito del autor
                        Favorite f = new Favorite(Article.ArticleType.AUTHOR, id);
                        favorite_dao.createOrUpdate(f);

                        // The author keeps the new Favorite's id so a later click can delete that
                        // exact row.
                        author.setId_favorite(f.getId());

                        fav_drawable = R.drawable.favorite_active_large;
                    }

                    //save changes to database
                    author_dao.update(author);
                    // change icon to favorite_large or favorite_active_large
                    favorite_iv.setImageResource(fav_drawable);
                    // The chosen drawable is also passed to the shared helper together with the
                    // root view.
                    ArticlesHelper.showFavIcon(getActivity(),view, fav_drawable);

                } catch (Exception e) {
                    // Any failure is only printed, and the icon is not changed because
                    // setImageResource comes after the database calls.
                    e.printStackTrace();
                }
            }
        });
    }

}
