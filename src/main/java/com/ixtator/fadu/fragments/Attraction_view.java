/*
 * Shows the detail screen for one attraction record, loaded from the local ORMLite database by the
 * id stored in the fragment arguments. onCreateView fills each section and hides empty ones
 * together with their dividers. It also wires click listeners that swap the host container, whose
 * id also comes from the arguments, for author, note, gallery, comment or comment-list fragments
 * on the back stack. It starts an asynchronous comments request whose callback fills the comment
 * count, and a rating dialog whose callback writes new rating values back to the database. Every
 * listener and callback works on the same `attraction` instance loaded in onCreateView, so
 * instances must be built with newInstance, and onCreateView must run before any handler fires.
 */
package com.ixtator.fadu.fragments;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.ixtator.fadu.R;
import com.ixtator.fadu.adapters.ItineraryMenuAdapter;
import com.ixtator.fadu.classes.Article;
import com.ixtator.fadu.classes.Attraction;
import com.ixtator.fadu.classes.Author;
import com.ixtator.fadu.classes.Comment;
import com.ixtator.fadu.classes.Country;
import com.ixtator.fadu.classes.Favorite;
import com.ixtator.fadu.classes.Itinerary;
import com.ixtator.fadu.helpers.ArticlesHelper;
import com.ixtator.fadu.helpers.DataHelper;
import com.ixtator.fadu.helpers.DatabaseHelper;
import com.ixtator.fadu.helpers.FileHelper;
import com.ixtator.fadu.helpers.HttpHelper;
import com.ixtator.fadu.helpers.MessagesHelper;
import com.ixtator.fadu.helpers.NetworkUtil;
import com.ixtator.fadu.helpers.SharedPreferenceHelper;
import com.ixtator.fadu.helpers.StringHelper;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Vista de obras con el detalle del registro.
 */
public class Attraction_view extends Fragment {

    /**
     * Assigned only when the itinerary sheet is opened; the add-itinerary and itinerary-item
     * handlers later dismiss it, and those handlers can only fire after the sheet has been shown.
     */
    private BottomSheetLayout bottomSheetLayout;
    /**
     * Shared by the author, comment-list and gallery transitions; the note and add-comment
     * handlers use a local transaction instead.
     */
    public FragmentTransaction ft;
    /**
     * Loaded in onCreateView and then read and changed by every listener and HTTP callback, so
     * favorite and rating changes made here are saved with attractionDao.update on this same
     * object.
     */
    private Attraction attraction;
    /**
     * Held as a field so the comments callback, which runs later, can change its visibility after
     * the view has been built.
     */
    private TextView see_comments_tv;
    /**
     * Held as a field so the comments callback can write the final "Comentarios (n)" text into it.
     */
    private TextView comments_count_tv;

    /**
     * The framework re-creates fragments through this no-argument constructor, so all input must
     * travel in the arguments Bundle built by newInstance.
     */
    public Attraction_view() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The helper and both DAOs are fetched again on each view creation, so the record is
        // re-read from the database every time the view is rebuilt.
        DatabaseHelper dbHelper = DatabaseHelper.getHelper(getActivity().getApplicationContext());
        RuntimeExceptionDao<Attraction, Integer> attractionDao = dbHelper.getAttractionDataDao();
        RuntimeExceptionDao<Country, Integer> countryDao = dbHelper.getCountryDataDao();
        Integer id = getAttractionId();
        // The id must name an existing row: the result is dereferenced right away, and a missing
        // id arrives here as the -1 default of getAttractionId.
        attraction = attractionDao.queryForId(id);
        final View view = inflater.inflate(R.layout.fragment_attraction_view, container, false);

        //Fill attraction info fields

        //Name (and title, duplicated screen data)
        String name = attraction.getName();
        // Builds the year range from whichever ends exist, for example start "1950" and end "1962"
        // give "1950 - 1962", start only gives "1950", and end only gives " - 1962".
        String dates = "";
        String start = attraction.getYear_start();
        String end = attraction.getYear_finish();
        if (!StringHelper.isNullOrEmpty(start)) {
            dates += start;
        }

        if (!StringHelper.isNullOrEmpty(end)) {
            dates += " - " + end;
        }

        // The same name goes into both the title and the name field.
        TextView attractionTitle = (TextView) view.findViewById(R.id.fragment_attraction_view_attraction_title);
        attractionTitle.setText(name);
        TextView attractionName = (TextView) view.findViewById(R.id.fragment_attraction_view_attraction_name);
        attractionName.setText(name);

        //Years
        TextView attractionDates = (TextView) view.findViewById(R.id.fragment_attraction_view_attraction_dates);
        attractionDates.setText(dates);

        //Address
        TextView attractionAddress = (TextView) view.findViewById(R.id.fragment_attraction_view_attraction_address);
        attractionAddress.setText(attraction.getAddress());

        //Arquitects
        final TextView attractionArq = (TextView) view.findViewById(R.id.fragment_attraction_view_attraction_arquitect);
        // With no authors, both the architect line and its divider are hidden, so the layout shows
        // no empty row.
        List<Author> authors = attraction.getAuthors(getActivity().getApplicationContext());
        if(authors.isEmpty()){
            attractionArq.setVisibility(View.GONE);
            view.findViewById(R.id.divider_attraction_arquitect).setVisibility(View.GONE);
        }else {
            Iterator<Author> it = authors.iterator();
            // Cleared first because each author is added with append below.
            attractionArq.setText("");
            while (it.hasNext()) {
                String arq = "";
                final Author author = it.next();
                // Reuses `name`; that is harmless because the title and name views were already
                // set from it.
                name = author.getName();
                if (!StringHelper.isNullOrEmpty(name)) {
                    // Produces "Name Surname", or only the surname when the first name is null or
                    // empty.
                    arq = name + " ";
                }

                arq += author.getSurname();
                // Every author except the last is followed by ", ", so the list reads like "Ana
                // Ruiz, Luis Paz".
                if (it.hasNext()) {
                    arq += ", ";
                }

                // An entry equal to "Anónimo", ignoring case, is added as plain text, because
                // there is no author page to open for it.
                if (arq.equalsIgnoreCase("Anónimo")) {
                    attractionArq.append(arq);
                } else {
                    SpannableString arqLink = new SpannableString(arq);
                    // The span captures the final `author` of this iteration, so each link opens
                    // its own author.
                    ClickableSpan clickableSpan = new ClickableSpan() {
                        @Override
                        public void onClick(View textView) {
                            openAuthorView(author);
                        }
                    };

                    // Keeps the trailing ", " out of the clickable range; for "Ana Ruiz, " the
                    // length is 10, so the span covers characters 0 to 8.
                    int length = arqLink.length();
                    if (it.hasNext()) {
                        length -= 2;
                    }
                    arqLink.setSpan(clickableSpan, 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    attractionArq.append(arqLink);
                }

            }
            // ClickableSpan only receives taps when the TextView uses LinkMovementMethod.
            attractionArq.setMovementMethod(LinkMovementMethod.getInstance());
        }

        //Program
        TextView attractionTopic = (TextView) view.findViewById(R.id.fragment_attraction_view_attraction_program);
        String topic = attraction.getTopic();
        attractionTopic.setText(topic);
        // A null or empty topic hides the field and its divider.
        if(topic==null || topic.isEmpty() || topic.equalsIgnoreCase("")){
            attractionTopic.setVisibility(View.GONE);
            view.findViewById(R.id.divider_attraction_program).setVisibility(View.GONE);
        }

        //Web
        TextView attractionWeb = (TextView) view.findViewById(R.id.fragment_attraction_view_attraction_web);
        String website = attraction.getWeb();
        // The link text is built before the emptiness check; when the website is missing, the
        // whole row and its divider are hidden anyway.
        attractionWeb.setText(Html.fromHtml("<a href='"+website+"'>Sitio Web</a>"));
        // Needed for the anchor produced by Html.fromHtml to open when tapped.
        attractionWeb.setMovementMethod(LinkMovementMethod.getInstance());
        if(website==null || website.isEmpty() || website.equalsIgnoreCase("")){
            attractionWeb.setVisibility(View.GONE);
            view.findViewById(R.id.divider_attraction_web).setVisibility(View.GONE);
        }

        //Opening time
        TextView attractionData = (TextView) view.findViewById(R.id.fragment_attraction_view_attraction_opening_time);
        String opening_time = attraction.getOpening_time();
        // Unlike topic and web, this check also treats the literal text "null" as missing.
        if(opening_time==null || opening_time.isEmpty() || opening_time.equalsIgnoreCase("null")){
            attractionData.setVisibility(View.GONE);
            view.findViewById(R.id.divider_attraction_opening_time).setVisibility(View.GONE);
        }else{
            // The opening time is stored as HTML markup and rendered with its tags.
            attractionData.setText(Html.fromHtml(opening_time));
        }


        //Coordinates
        TextView attractionCoords = (TextView) view.findViewById(R.id.fragment_attraction_view_attraction_coords);
        // Both coordinates are Doubles turned to text, so `geo` looks like "-34.6037, -58.3816".
        String latString         = attraction.getLatitude().toString();
        String lonString        = attraction.getLongitude().toString();
        final String geo      = latString.concat(", "+lonString);
        // No movement method is set on this view, so a tap reaches the listener below, which
        // copies the coordinates instead of following the geo: link.
        attractionCoords.setText(Html.fromHtml("Coordenadas: <a href='geo:" + geo + "?q=google'>" + geo + "</a>"));
        attractionCoords.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getActivity().getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
                // The coordinate string is used both as the clip label and as the copied text.
                ClipData clip = ClipData.newPlainText(geo, geo);
                clipboard.setPrimaryClip(clip);
                MessagesHelper.toastMainThread(getActivity(), "Coordenadas copiadas al portapapeles");
            }
        });

        //Intro
        TextView attractionIntro = (TextView) view.findViewById(R.id.fragment_attraction_view_attraction_intro);
        String intro = attraction.getIntro();
        // A fixed message replaces a null or empty description, so the field is never blank.
        if(StringHelper.isNullOrEmpty(intro)){
            intro = "Esta obra no posee descripción.";
        }

        //Parse tags
        attractionIntro.setText(Html.fromHtml(intro));

        //Notes
        ImageView attractionNote = (ImageView) view.findViewById(R.id.fragment_attraction_view_note);
        // A non-null note selects the active icon, telling the user a note already exists.
        if(attraction.getNote()!=null){
            attractionNote.setImageResource(R.drawable.note_active);
        }else{
            attractionNote.setImageResource(R.drawable.note);
        }
        registerAttractionNoteClick(attractionNote);

        //Favorites
        ImageView attractionFav = (ImageView) view.findViewById(R.id.fragment_attraction_view_favorite);
        // A non-null favorite id is the only marker of favorite state; the click handler below
        // sets and clears it.
        if(attraction.getId_favorite()!=null){
            attractionFav.setImageResource(R.drawable.favorite_active);
        }else{
            attractionFav.setImageResource(R.drawable.favorite);
        }
        registerAttractionFavClick(attractionFav, view);

        //Itinerary
        ImageView attractionItinerary = (ImageView) view.findViewById(R.id.fragment_attraction_view_itinerary);
        // Tags the icon with the attraction id so code holding only the view can find the record.
        attractionItinerary.setTag(attraction.getId());
        if(attraction.hasItineraries()){
            attractionItinerary.setImageResource(R.drawable.itinerary_active);
        }else{
            attractionItinerary.setImageResource(R.drawable.itinerary);
        }
        registerAttractionItineraryClick(attractionItinerary, inflater);

        //Attraction image
        final ImageView imageview = (ImageView) view.findViewById(R.id.fragment_attraction_view_attraction_image);
        // Cancels any Picasso request still aimed at this ImageView, so an older load cannot
        // overwrite the image chosen below.
        Picasso.with(getActivity().getApplicationContext()).cancelRequest(imageview);
        // Reloads the country row from the database so isDownloaded and the short name reflect
        // stored values before they are checked.
        countryDao.refresh(attraction.getCountry());
        if(attraction.getCountry().isDownloaded()){
            // Downloaded countries keep their images on local storage, which are resolved by
            // country, article type and main image name.
            File attractionImage = FileHelper.getStorageFile(getActivity().getApplicationContext(), attraction.getCountry(), Article.ArticleType.ATTRACTION, attraction.getMain_image());
            Picasso.with(getActivity().getApplicationContext()).load(attractionImage).placeholder(R.drawable.no_foto).into(imageview);
            imageview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // On tap, builds the gallery input: the attraction's images JSON, or an empty
                    // object when none is stored.
                    try{
                        String attrImages = attraction.getImages();
                        JSONObject images = null;
                        if(!StringHelper.isNullOrEmpty(attrImages)){
                            images = new JSONObject(attraction.getImages());
                        }else{
                            images = new JSONObject("{}");
                        }
                        JSONObject main = new JSONObject();
                        // String.valueOf turns a null image or cite into the text "null" instead
                        // of leaving the key out.
                        main.put("image", String.valueOf(attraction.getMain_image()));
                        main.put("cite", String.valueOf(attraction.getMain_image_cite()));
                        // Adds or replaces the "main" key, so the result looks like
                        // {"main":{"image":"a.jpg","cite":"..."}, ...other entries}.
                        images.put("main", main);
                        openImageGallery( images );

                    }catch (Exception e){
                        // A malformed images string ends here: the error is printed and no gallery
                        // opens.
                        e.printStackTrace();
                    }
                }
            });

        }else{
            // When the country is not downloaded, a toast names the country, a fixed drawable is
            // shown, and no gallery listener is attached.
            MessagesHelper.toastMainThread(getActivity(), "Para ver las imágenes, descargue el país: " + attraction.getCountry().getShort_name());
            Picasso.with(getActivity().getApplicationContext()).load(R.drawable.not_downloaded).placeholder(R.drawable.no_foto).into(imageview);
        }


        // Copied into final locals so the anonymous listener can capture them.
        final Double lat = attraction.getLatitude();
        final Double lon = attraction.getLongitude();
        ImageView location = (ImageView) view.findViewById(R.id.attraction_view_location_icon);
        location.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Always passes a null PendingIntent to showOnMap.
                PendingIntent p = null;
                if(getActivity() != null) {
                    // The "ATTRACTION" label and map zoom go along with the position, name and id
                    // of the record.
                    DataHelper.showOnMap(getActivity(), lat, lon, attraction.getName(), String.valueOf(attraction.getId()), attraction.getMapZoom(), p, "ATTRACTION");
                } else { MessagesHelper.toastMainThread(getActivity(), "Actualmente no se puede realizar esta acción"); }
            }
        });

        //Comments
        ImageView add_comment_iv = (ImageView) view.findViewById(R.id.fragment_attraction_view_comment);
        LinearLayout comments_wrapper = (LinearLayout) view.findViewById(R.id.fragment_attraction_view_comments_wrapper);
        see_comments_tv = (TextView) view.findViewById(R.id.fragment_attraction_view_see_comments);
        comments_count_tv = (TextView) view.findViewById(R.id.fragment_attraction_view_comments);
        // The add-comment icon appears only when the shared preference "is_traveller" is true;
        // otherwise no click handler is registered.
        if(SharedPreferenceHelper.getSharedPreferenceBoolean(getContext(), "is_traveller", false)){
            add_comment_iv.setVisibility(View.VISIBLE);
            registerAddCommentClick(add_comment_iv);
        }else{
            add_comment_iv.setVisibility(View.GONE);
        }

        // Offline, no request is made: the see-comments link is hidden and the count label
        // explains why.
        if (NetworkUtil.getConnectivityStatus(getActivity().getApplicationContext()) == NetworkUtil.TYPE_NOT_CONNECTED){
            see_comments_tv.setVisibility(View.GONE);
            comments_count_tv.setText("Comentarios (No se pueden mostrar sin acceso a internet)");
        }
        else{
            comments_wrapper.setVisibility(View.VISIBLE);
            // Fills the get_comments string resource with the lookup key, this attraction's id and
            // the ATTRACTION type to form the request URL.
            String urlString = getActivity().getApplicationContext().getString(R.string.get_comments, "article_id", attraction.getId().toString(), Article.ArticleType.ATTRACTION);
            try{
                // The response is handled later by process_comments; an IOException thrown while
                // sending is only printed.
                HttpHelper.get(urlString, attraction.getId(), process_comments);
            } catch (IOException e){
                e.printStackTrace();
            }
            // The link text stays visible until the callback hides it when no comments come back.
            String udata = "Ver comentarios";
            SpannableString content = new SpannableString(udata);
            // Underlines the whole text so it looks like a link.
            content.setSpan(new UnderlineSpan(), 0, udata.length(), 0);
            // Looks up the same view already stored in the field above.
            see_comments_tv = (TextView) view.findViewById(R.id.fragment_attraction_view_see_comments);
            see_comments_tv.setText(content);
            registerSeeCommentsClick(see_comments_tv);
        }

        //Ratings
        RelativeLayout rate = (RelativeLayout) view.findViewById(R.id.fragment_attraction_view_attraction_rate);
        TextView rating_value = (TextView) view.findViewById(R.id.fragment_attraction_view_attraction_ratings_value);
        // Locale.US forces a dot as decimal separator, so a value of 3.14 shows as "3.1" in any
        // device locale.
        rating_value.setText(String.format(Locale.US,"%.1f", attraction.getRatings_value()));
        TextView rating_count = (TextView) view.findViewById(R.id.fragment_attraction_view_attraction_ratings_count);
        // The count is wrapped in parentheses, for example "(12)".
        rating_count.setText("(" + attraction.getRatings_count() + ")");
        registerRateClick(rate);
        return view;
    }

    /**
     * The dialog receives this record and pending_rating_response, which saves the values the
     * server returns.
     */
    private void registerRateClick(RelativeLayout rate) {
        rate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The rating dialog is given the activity, this record and the rating callback.
                MessagesHelper.showDialogRate(getActivity(), attraction, pending_rating_response);
            }
        });
    }

    private void registerSeeCommentsClick(TextView see_comments_tv) {
        see_comments_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reuses a Comments_list already present in the fragment manager; a new one
                // receives the list that process_comments fills.
                Comments_list cl = (Comments_list) getFragmentManager().findFragmentById(R.id.fragment_comments_list);
                if(cl == null) {
                    // A new list is built from this attraction's comments, the container id and
                    // the ATTRACTION type.
                    cl = Comments_list.newInstance(attraction.getComments(), getFragmentId(), attraction.getId(), null, Article.ArticleType.ATTRACTION);
                }
                ft = getFragmentManager().beginTransaction();
                // The comment list replaces this fragment in the same container; with the back
                // stack entry, Back returns to this view.
                ft.replace(getFragmentId(), cl);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.addToBackStack(null);
                ft.commit();
            }
        });
    }

    /**
     * Retorna el ID de la Obra
     */
    public Integer getAttractionId(){
        // Returns -1 when the arguments hold no id.
        return getArguments().getInt("attraction_id", -1);
    }

    /**
     * Retorna el ID del fragment en que se muestra esta vista
     */
    public Integer getFragmentId(){
        // Returns -1 when the arguments hold no container id.
        return getArguments().getInt("fragment", -1);
    }

    /**
     * Both values must be non-null, because putInt unboxes them.
     */
    public static Attraction_view newInstance(Integer id, Integer fr) {
        Attraction_view cv = new Attraction_view();
        Bundle args = new Bundle();
        args.putInt("attraction_id", id);
        args.putInt("fragment", fr);
        cv.setArguments(args);
        return cv;
    }

    /**
     * Opens the author screen in the same container as this fragment.
     */
    private void openAuthorView(final Author author){
        Author_view av = (Author_view) getFragmentManager().findFragmentById(R.id.fragment_author_view);
        Integer id = author.getId();
        // A new author fragment is created when none is found or the id is negative; otherwise the
        // fragment already in the manager is reused.
        if(av == null || id < 0) {
            av = Author_view.newInstance(id, getFragmentId());
        }
        ft = getFragmentManager().beginTransaction();
        // Replaces this fragment in the container and adds a back stack entry, so Back returns to
        // the attraction.
        ft.replace(getFragmentId(), av);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Agregar eventos de notas para la ventana
     */
    private void registerAttractionNoteClick(ImageView attractionNote) {
        attractionNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Integer attractionId = getAttractionId();
                // Casts the context, so the host must be an AppCompatActivity.
                FragmentManager fm = ((AppCompatActivity) getContext()).getSupportFragmentManager();

                Note_view nv = (Note_view) fm.findFragmentById(R.id.fragment_note_view);
                // Same reuse rule as the author view: a new note fragment is created when none
                // exists or the id is negative.
                if(nv == null || attractionId < 0) {
                    nv = Note_view.newInstance(attractionId, Article.ArticleType.ATTRACTION, getFragmentId());
                }
                final FragmentTransaction ft = fm.beginTransaction();
                // The note fragment takes this fragment's place in the same container.
                ft.replace(getFragmentId(), nv);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.addToBackStack(null);
                ft.commit();
            }
        });
    }

    /**
     * Agregar eventos de favoritos para la ventana
     */
    private void registerAttractionFavClick(ImageView attractionFav, final View view) {
        // Toggles favorite state: it deletes or creates the Favorite row, saves the attraction's
        // favorite id, and updates both icons.
        attractionFav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    Integer attractionId = getAttractionId();
                    DatabaseHelper dbHelper = DatabaseHelper.getHelper(getActivity().getApplicationContext());
                    RuntimeExceptionDao<Attraction, Integer> attractionDao = dbHelper.getAttractionDataDao();
                    RuntimeExceptionDao<Favorite, Integer> favoriteDao = dbHelper.getFavoriteDataDao();
                    ImageView attractionFav = (ImageView) view.findViewById(R.id.fragment_attraction_view_favorite);
                    // Starts as the "not favorite" icon and switches to the active one only in the
                    // add branch.
                    Integer drawable = R.drawable.favorite_large;
                    if(attraction.getId_favorite()!=null){
                        // Removing a favorite deletes its row and clears the link on the
                        // attraction.
                        favoriteDao.deleteById(attraction.getId_favorite());
                        attraction.setId_favorite(null);
                    }else{
                        Favorite fav = new Favorite(Article.ArticleType.ATTRACTION,attractionId);
                        favoriteDao.createOrUpdate(fav);
                        // createOrUpdate fills the generated id into `fav`, so its id can be
                        // stored on the attraction.
                        attraction.setId_favorite(fav.getId());
                        drawable = R.drawable.favorite_active_large;
                    }
                    // Saves the changed favorite id, which onCreateView reads to pick the icon
                    // next time.
                    attractionDao.update(attraction);
                    attractionFav.setImageResource(drawable);
                    // Shows the large icon as feedback; any failure in the toggle is printed and
                    // the screen stays as it was.
                    ArticlesHelper.showFavIcon(getActivity(), view, drawable);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Agregar eventos de menú popup de ítinerarios para la ventana
     */
    private void registerAttractionItineraryClick(ImageView attractionItinerary, final LayoutInflater inflater) {
        attractionItinerary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sheet container is looked up in the activity on every click; the menu layout
                // is inflated without being attached and then shown in the sheet.
                bottomSheetLayout = (BottomSheetLayout) getActivity().findViewById(R.id.bottomsheet);
                View bottomSheetView = inflater.inflate(R.layout.itinerary_menu, bottomSheetLayout, false);
                bottomSheetLayout.showWithSheetView(bottomSheetView);
                ListView itineraryList = (ListView) bottomSheetView.findViewById(R.id.itinerary_menu_list);
                //Add header
                View header = inflater.inflate(R.layout.itinerary_menu_header, null, false);
                itineraryList.addHeaderView(header);
                ImageView itineraryAdd = (ImageView) header.findViewById(R.id.itinerary_menu_header_add);
                // The header's add icon opens the dialog that creates a new itinerary.
                registerItineraryAddClick(itineraryAdd);

                DatabaseHelper dbHelper = DatabaseHelper.getHelper(getActivity().getApplicationContext());
                RuntimeExceptionDao<Itinerary, Integer> itineraryDao = dbHelper.getItineraryDataDao();
                // The same list goes to the adapter and the item handler, so a row position maps
                // to the same itinerary in both.
                final List<Itinerary> itineraries = itineraryDao.queryForAll();
                ItineraryMenuAdapter adapter = new ItineraryMenuAdapter(getActivity(), itineraries);
                // Gives the adapter this attraction, so each row can be drawn for it.
                adapter.setAttraction(attraction);

                //Agregar footer vacío al menú
                itineraryList.addFooterView(new View(getActivity().getApplicationContext()), null, true);
                itineraryList.setAdapter(adapter);
                registerItineraryClick(itineraryList, itineraries);
            }
        });
    }

    /**
     * Agregar evento para botón de agregar ítinerario
     */
    private void registerItineraryAddClick(final ImageView addItineraryBtn){
        addItineraryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for a name in an input dialog; the listener runs when the "Crear" button is
                // pressed.
                MessagesHelper.showDialogInput(getActivity(), "Agregar itinerario", "Ingresa el nombre de tu nuevo itinerario", "Nombre", "Crear", "Cancelar",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //Capturar nombre ítinerario
                                EditText inputTemp = (EditText) ((Dialog) dialog).findViewById(R.id.dialog_input);
                                String name = inputTemp.getText().toString();

                                //Crear ítinerario
                                Itinerary nuevoItinerario = new Itinerary(name);
                                DatabaseHelper dbHelper = DatabaseHelper.getHelper(getActivity().getApplicationContext());
                                RuntimeExceptionDao<Itinerary, Integer> itineraryDao = dbHelper.getItineraryDataDao();
                                // createOrUpdate assigns the new id, which must exist before
                                // addToItinerary uses it.
                                itineraryDao.createOrUpdate(nuevoItinerario);
                                attraction.addToItinerary(getActivity().getApplicationContext(), nuevoItinerario.getId());
                                ((ImageView) getView().findViewById(R.id.fragment_attraction_view_itinerary)).setImageResource(R.drawable.itinerary_active);
                                // Closes the sheet and shows a toast.
                                bottomSheetLayout.dismissSheet();
                                MessagesHelper.toastMainThread(getActivity(), "Artículo agregado correctamente");
                            }
                        });
            }
        });
    }

    /**
     * Agregar eventos de la lista de ítinerarios
     */
    private void registerItineraryClick(ListView itineraryList, final List<Itinerary> itineraries) {
        // Toggles membership of the tapped itinerary.
        itineraryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //El -1 por el header
                if (position > 0) {
                    // With the header at 0, position 3 maps to itineraries.get(2).
                    final Itinerary selectedItinerary = itineraries.get(position - 1);
                    DatabaseHelper dbHelper = DatabaseHelper.getHelper(getActivity().getApplicationContext());
                    // Already a member: removal waits for confirmation. Not a member: the
                    // attraction is added at once.
                    if (attraction.inItinerary(getActivity().getApplicationContext(), selectedItinerary.getId(), dbHelper.getItineraryItemDataDao())) {
                        MessagesHelper.showAlertDialog(getActivity(), "Eliminar artículo", "¿Seguro desea eliminar el artículo del itinerario?", "Si", "No",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // After removal, the icon goes back to inactive only when
                                        // no itinerary still holds the attraction.
                                        attraction.removeFromItinerary(getActivity().getApplicationContext(), selectedItinerary.getId());
                                        bottomSheetLayout.dismissSheet();
                                        if (!attraction.hasItineraries()) {
                                            ((ImageView) getView().findViewById(R.id.fragment_attraction_view_itinerary)).setImageResource(R.drawable.itinerary);
                                        }
                                        MessagesHelper.toastMainThread(getActivity(), "Artículo eliminado correctamente");
                                    }
                                });
                    } else {
                        // Adds the attraction, activates the icon and shows a toast.
                        attraction.addToItinerary(getActivity().getApplicationContext(), selectedItinerary.getId());
                        ((ImageView) getView().findViewById(R.id.fragment_attraction_view_itinerary)).setImageResource(R.drawable.itinerary_active);
                        MessagesHelper.toastMainThread(getActivity(), "Artículo agregado correctamente");
                    }
                    // Runs in both branches right after the tap, so the sheet is already closed
                    // while the confirmation dialog is shown.
                    bottomSheetLayout.dismissSheet();
                }
            }
        });
    }

    /**
     * Ventana con las imágenes de la obra
     */
    private void openImageGallery(JSONObject images){
        // Reuses an existing gallery only when it already holds images; otherwise it builds one
        // from this JSON and the attraction's country.
        Gallery_view gv = (Gallery_view) getFragmentManager().findFragmentById(R.id.fragment_gallery_view);
        if(gv == null || StringHelper.isNullOrEmpty(gv.getImages())) {
            gv = Gallery_view.newInstance(images.toString(), Article.ArticleType.ATTRACTION, attraction.getCountry(), getFragmentId());
        }
        // The gallery replaces this fragment in the same container and adds a back stack entry.
        ft = getFragmentManager().beginTransaction();
        ft.replace(getFragmentId(), gv);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Agregar evento para botón de abrir la vista de agregar comentario
     */
    private void registerAddCommentClick(ImageView commentAdd){
        // Only registered for travellers; opens the comment form for this attraction.
        commentAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Integer attractionId = getAttractionId();
                FragmentManager fm = ((AppCompatActivity) getContext()).getSupportFragmentManager();

                Add_comment ac = (Add_comment) fm.findFragmentById(R.id.fragment_add_comment);
                // A new comment form is created when none exists or the id is negative; null is
                // passed as its second argument.
                if(ac == null || attractionId < 0) {
                    ac = Add_comment.newInstance(attractionId,null, Article.ArticleType.ATTRACTION, getFragmentId());
                }
                final FragmentTransaction ft = fm.beginTransaction();
                // The comment form takes this fragment's place in the same container.
                ft.replace(getFragmentId(), ac);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.addToBackStack(null);
                ft.commit();
            }
        });
    }

    /**
     * Handles the comments response; HTTP callbacks may arrive off the main thread, so every view
     * change is posted with runOnUiThread.
     */
    private Callback process_comments = new Callback(){
        @Override
        public void onFailure(Call call, IOException e) {
            // A failed request is only logged; the count label keeps its layout text.
            Log.d("PROCESS COMMENTS", "FAILURE");
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            try {
                // The body is a JSON array with one object per comment.
                String body = response.body().string();
                JSONArray data = new JSONArray(body);
                Integer length = data.length();
                // Dates must match this pattern; a date that does not parse throws, ends the loop
                // through the outer catch, and skips the UI update, while comments already parsed
                // stay in the list.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                for(int i=0; i<length; i++){
                    JSONObject comment_obj = data.getJSONObject(i);
                    // optInt and optString return 0 and "" when a key is missing, so incomplete
                    // objects still produce a Comment.
                    Integer id = comment_obj.optInt("comment_id");
                    String text = comment_obj.optString("text");
                    String date_str = comment_obj.optString("date");
                    Date date = format.parse(date_str);
                    Integer article_id = comment_obj.optInt("article_id");
                    // valueOf throws on a type name not in ArticleType, which ends processing just
                    // as a bad date does.
                    Article.ArticleType article_type = Article.ArticleType.valueOf(comment_obj.optString("article_type"));
                    Integer user_id = comment_obj.optInt("user_id");
                    String user = comment_obj.optString("user");
                    Comment comment = new Comment(id, text, date, article_id, article_type, user_id, user);
                    // Adds each comment to the attraction's list, the same list the see-comments
                    // handler passes to Comments_list.
                    attraction.getComments().add(comment);
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Shows the number of comments parsed, for example "Comentarios (3)".
                        comments_count_tv.setText("Comentarios (" + attraction.getComments().size() + ")");
                        // The see-comments link stays visible only when at least one comment was
                        // received.
                        if(attraction.getComments().size() > 0) {
                            see_comments_tv.setVisibility(View.VISIBLE);
                        } else { see_comments_tv.setVisibility(View.GONE); }
                    }
                });
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Handles the server reply to a rating sent from the rating dialog.
     */
    private Callback pending_rating_response = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            Log.d("Exception", e.toString());
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            try {
                String body = response.body().string();
                Log.d("response pending", body);
                // The reply is a JSON array; each element carries a "code" and, on success, new
                // rating totals.
                JSONArray data = new JSONArray(body);
                Integer length = data.length();
                for(int i=0; i<length; i++){
                    JSONObject pending_result = data.getJSONObject(i);
                    // Code 200 copies the server's ratings_count and ratings_value into the record
                    // and saves it; any other code shows an error toast.
                    if(pending_result.getInt("code") == 200) {
                        DatabaseHelper dbHelper = DatabaseHelper.getHelper(getActivity().getApplicationContext());
                        RuntimeExceptionDao<Attraction, Integer> attractionDao = dbHelper.getAttractionDataDao();
                        Integer attraction_id = (Integer) response.request().tag();
                        attraction.setRatings_count(pending_result.getInt("ratings_count"));
                        // ratings_value arrives as a string and is parsed to a float; a malformed
                        // value throws and lands in the generic catch.
                        attraction.setRatings_value(Float.parseFloat(pending_result.getString("ratings_value")));
                        // Saving keeps the new totals, which onCreateView shows the next time the
                        // view is built.
                        attractionDao.update(attraction);
                        MessagesHelper.toastMainThread(getActivity(), "Valoración guardada correctamente");
                    } else { MessagesHelper.toastMainThread(getActivity(), "Ocurrió un error al guardar la valoración"); }
                }
            } catch (SocketException e) {
                e.printStackTrace();
                Log.d("process_notifications: ", e.getMessage());
                MessagesHelper.toastMainThread(getActivity(), "Ocurrió un error al guardar la valoración");
            }
            catch (Exception e) {
                e.printStackTrace();
                MessagesHelper.toastMainThread(getActivity(), "Ocurrió un error al guardar la valoración");
            }
            finally { response.body().close(); }
        }
    };
}
