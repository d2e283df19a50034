/*
 * Shows one landscape record read from the local ORMLite database, using the id passed in the
 * fragment arguments, and wires the actions around it. The landscape field is loaded once in
 * onCreateView and then shared: the click listeners read it and change it, and the HTTP comments
 * callback appends to its comment list. Each navigation (comments, add comment, note, gallery)
 * replaces the container whose id is stored in the "fragment" argument and pushes onto the back
 * stack, so Back returns here. The itinerary bottom sheet is stored in a field when opened; later
 * add and select handlers dismiss it, so they rely on it having been opened first.
 */
package com.ixtator.fadu.fragments;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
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
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.ixtator.fadu.R;
import com.ixtator.fadu.adapters.ItineraryMenuAdapter;
import com.ixtator.fadu.classes.Article;
import com.ixtator.fadu.classes.Comment;
import com.ixtator.fadu.classes.Country;
import com.ixtator.fadu.classes.Favorite;
import com.ixtator.fadu.classes.Itinerary;
import com.ixtator.fadu.classes.Landscape;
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

public class Landscape_view extends Fragment {
    /**
     * Set in onCreateView from the database. The favorite toggle and itinerary handlers change
     * this same instance, and the comments callback adds to its comment list.
     */
    private Landscape landscape;
    /**
     * Assigned in onCreateView and updated later from the comments callback, which reaches them
     * through runOnUiThread.
     */
    private TextView comments_count_tv, see_comments_tv;
    /**
     * Assigned only when the itinerary icon is clicked. The add-itinerary dialog and the list-item
     * handler dismiss it, which works because both are reached from inside that sheet.
     */
    private BottomSheetLayout bottomSheetLayout;
    /**
     * Shared transaction reference, reused by the see-comments and gallery navigations. Each use
     * begins a new transaction before committing.
     */
    public FragmentTransaction ft;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //getting landscape details
        DatabaseHelper dbHelper = DatabaseHelper.getHelper(getActivity().getApplicationContext());
        RuntimeExceptionDao<Landscape,Integer> landscapeDao = dbHelper.getLandscapeDataDao();
        dbHelper.getCountryDataDao();
        // The id comes from the arguments written by newInstance; it is -1 when the key is absent.
        Integer id = getLandscapeId();
        landscape = landscapeDao.queryForId(id);

        View view = inflater.inflate(R.layout.fragment_landscape_view, container, false);

        //filling basic information
        final String name = landscape.getName();
        TextView landscapeTitle = (TextView) view.findViewById(R.id.fragment_landscape_view_title);
        landscapeTitle.setText(name);
        TextView landscapeName = (TextView) view.findViewById(R.id.fragment_landscape_view_name);
        landscapeName.setText(name);
        TextView landscapeIntro = (TextView) view.findViewById(R.id.fragment_landscape_view_intro);
        String intro = landscape.getIntro();
        // A null or empty intro is replaced by a fixed placeholder sentence. Either text is parsed
        // as HTML, so tags in stored intros are rendered as formatting.
        if(StringHelper.isNullOrEmpty(intro)){
            intro = "Este paisaje no posee descripción.";
        }
        landscapeIntro.setText(Html.fromHtml(intro));

        //filling actions (note, favourite and itinerary)
        ImageView landscapeNote = (ImageView) view.findViewById(R.id.fragment_landscape_view_note);
        // A non-null note means one exists, so the active icon is shown.
        if(landscape.getNote()!=null){
            landscapeNote.setImageResource(R.drawable.note_active);
        }else{
            landscapeNote.setImageResource(R.drawable.note);
        }
        registerLandscapeNoteClick(landscapeNote);

        ImageView landscapeFav = (ImageView) view.findViewById(R.id.fragment_landscape_view_favorite);
        // A non-null favorite id marks the landscape as favorited. The favorite click handler
        // toggles this same field.
        if(landscape.getId_favorite()!=null){
            landscapeFav.setImageResource(R.drawable.favorite_active);
        }else{
            landscapeFav.setImageResource(R.drawable.favorite);
        }
        registerLandscapeFavClick(landscapeFav,view);

        ImageView landscapeItinerary = (ImageView) view.findViewById(R.id.fragment_landscape_view_itinerary);
        landscapeItinerary.setTag(landscape.getId());
        if(landscape.hasItineraries()){
            landscapeItinerary.setImageResource(R.drawable.itinerary_active);
        }else{
            landscapeItinerary.setImageResource(R.drawable.itinerary);
        }
        // The inflater is passed along so the click handler can inflate the bottom sheet and its
        // header later.
        registerLandscapeItineraryClick(landscapeItinerary,inflater);

        //filling landscape image
        ImageView imageview = (ImageView) view.findViewById(R.id.fragment_landscape_view_image);
        // Cancels any pending Picasso load bound to this ImageView, so an earlier request cannot
        // overwrite the image chosen below.
        Picasso.with(getActivity().getApplicationContext()).cancelRequest(imageview);
        // Local images exist only when at least one of the landscape's countries is downloaded.
        // The loop stops at the first downloaded country it finds.
        boolean is_downloaded = false;
        List<Country> countries = landscape.getCountries(getContext());
        for(Country c: countries){
            if (c.isDownloaded()){
                is_downloaded = true;
                break;
            }
        }
        if(is_downloaded){//check if images for this landscape exist on storage (if country is downloaded)
            // The path is built from the country chosen for landscape files, the LANDSCAPE article
            // type and the main image name.
            File landscapeImage = FileHelper.getStorageFile(getActivity().getApplicationContext(), landscape.getCountryForLandscapeFiles(getActivity().getApplicationContext()), Article.ArticleType.LANDSCAPE, landscape.getMain_image());
            Picasso.with(getActivity().getApplicationContext()).load(landscapeImage).into(imageview);
            imageview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try{
                        JSONObject images;
                        // The gallery JSON starts from the stored images object, or from an empty
                        // object when none is stored.
                        String landscapeImages = landscape.getImages();
                        if (!StringHelper.isNullOrEmpty(landscapeImages)){
                            images = new JSONObject(landscape.getImages());
                        }else{
                            images = new JSONObject("{}");
                        }
                        JSONObject main = new JSONObject();
                        // The main image is added under the "main" key with its image name and
                        // citation. String.valueOf turns a null value into the text "null" rather
                        // than omitting it.
                        main.put("image",String.valueOf(landscape.getMain_image()));
                        main.put("cite",String.valueOf(landscape.getMain_image_cite()));
                        images.put("main",main);
                        openImageGallery(images);
                    }
                    catch(Exception e){
                        // A malformed stored images string lands here, and the gallery is then not
                        // opened.
                        e.printStackTrace();
                    }

                }
            });
        }else{//show disabled image if not downloaded
            // Builds a list of country short names, each followed by a space. For example, two
            // countries "A" and "B" give "A B ", which is appended to the toast.
            String msg = "";
            for(Country c: countries){
                msg+=c.getShort_name()+" ";
            }
            MessagesHelper.toastMainThread(getActivity(),"Para ver las imágenes, descargue el país: "+msg);
            // A placeholder drawable is shown, and no gallery click listener is attached in this
            // case.
            Picasso.with(getActivity().getApplicationContext()).load(R.drawable.not_downloaded).into(imageview);
        }

        //filling details on map location relevant data
        final Double lat = landscape.getLatitude(), lon=landscape.getLongitude();
        ImageView location = (ImageView)view.findViewById(R.id.landscape_view_location);
        location.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PendingIntent p = null;
                // Opens the map at the landscape's coordinates and zoom, with no PendingIntent and
                // the type label "LANDSCAPE".
                DataHelper.showOnMap(getActivity(),lat,lon,name,String.valueOf(landscape.getId()),landscape.getMap_zoom(), p,"LANDSCAPE");
            }
        });

        //filling comments widget
        ImageView add_comment_iv = (ImageView) view.findViewById(R.id.fragment_landscape_view_comment);
        LinearLayout comments_wrapper = (LinearLayout) view.findViewById(R.id.fragment_landscape_view_comments_wrapper);
        see_comments_tv = (TextView) view.findViewById(R.id.fragment_landscape_view_see_comments);
        comments_count_tv = (TextView) view.findViewById(R.id.fragment_landscape_view_comments);
        registerAddCommentClick(add_comment_iv);

        // Comments are requested only when some connection exists. Offline, the link is hidden and
        // the count label explains why.
        if (NetworkUtil.getConnectivityStatus(getActivity().getApplicationContext()) != NetworkUtil.TYPE_NOT_CONNECTED){
            comments_wrapper.setVisibility(View.VISIBLE);
            // The URL comes from a formatted string resource, filled with the query key, the
            // landscape id and the LANDSCAPE type.
            String urlString=getActivity().getApplicationContext().getString(R.string.get_comments,"article_id",landscape.getId().toString(), Article.ArticleType.LANDSCAPE);
            try {
                // The request runs asynchronously and delivers its result to process_comments off
                // the UI thread. An IOException thrown while starting the request is only printed.
                HttpHelper.get(urlString,landscape.getId(),process_comments);
            } catch (IOException e) {
                e.printStackTrace();
            }
            String udata = "Ver comentarios";
            SpannableString content = new SpannableString(udata);
            // Underlines the whole label, from 0 to its length, so it reads as a link.
            content.setSpan(new UnderlineSpan(), 0, udata.length(), 0);
            see_comments_tv = (TextView) view.findViewById(R.id.fragment_landscape_view_see_comments);
            see_comments_tv.setText(content);
            registerSeeCommentsClick(see_comments_tv);
        }else{
            see_comments_tv.setVisibility(View.GONE);
            comments_count_tv.setText("Comentarios (No se pueden mostrar sin acceso a internet)");
        }

        return view;
    }

    /*
    Callback handling the --async-- response of the API with the comments
     */
    private Callback process_comments = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            Log.d("PROCESS COMMENTS","FAILURE");
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            try{
                // The response body can be read only once, so it is kept as a string before
                // parsing.
                final String responseStr = response.body().string();
                JSONArray data = new JSONArray(responseStr);
                Integer length = data.length();
                // Dates must match this pattern. A mismatch throws ParseException, caught below,
                // which stops the loop and skips the UI update; comments added before that point
                // stay in the list.
                SimpleDateFormat format = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
                for (int i = 0; i <length;i++){
                    JSONObject comment_obj = data.getJSONObject(i);
                    // optInt yields 0 and optString yields an empty string when a key is missing,
                    // so absent fields do not throw here.
                    Integer id = comment_obj.optInt("comment_id");
                    String text = comment_obj.optString("text");
                    String date_str = comment_obj.optString("date");
                    Date date = format.parse(date_str);
                    Integer article_id = comment_obj.optInt("article_id");
                    // valueOf throws when the type text matches no ArticleType constant, which
                    // also ends processing through the catch.
                    Article.ArticleType article_type = Article.ArticleType.valueOf(comment_obj.optString("article_type"));
                    Integer user_id = comment_obj.optInt("user_id");
                    String user = comment_obj.optString("user");
                    Comment comment = new Comment(id,text,date,article_id,article_type,user_id,user);
                    landscape.getComments().add(comment);
                }
                // View changes must run on the main thread because OkHttp calls back on a worker
                // thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The count is the size of the whole list. For example, three parsed
                        // comments give "Comentarios (3)" and make the link visible; zero hides
                        // it.
                        comments_count_tv.setText("Comentarios ("+landscape.getComments().size()+")");
                        if(landscape.getComments().size()>0){
                            see_comments_tv.setVisibility(View.VISIBLE);
                        }else{
                            see_comments_tv.setVisibility(View.GONE);
                        }
                    }
                });
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    };

    /**
     * Reuses a Comments_list already registered under its fragment id; otherwise it builds one
     * from the landscape's current comments, the container id and the landscape id.
     */
    private void registerSeeCommentsClick(TextView see_comments_tv) {
        see_comments_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Comments_list cl = (Comments_list) getFragmentManager().findFragmentById(R.id.fragment_comments_list);
                //if the fragment doesn't exist
                if(cl==null){
                    //reassigning info if applies
                    cl = Comments_list.newInstance(landscape.getComments(),getFragmentId(),landscape.getId(),null, Article.ArticleType.LANDSCAPE);
                }
                ft = getFragmentManager().beginTransaction();
                ft.replace(getFragmentId(), cl);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.addToBackStack(null);
                ft.commit();
            }
        });
    }

    /**
     * Opens the add-comment fragment in the same container. A new instance is made when none is
     * found, or when the id is negative because the argument was missing.
     */
    private void registerAddCommentClick(ImageView commentAdd) {
        commentAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Integer landscapeId = getLandscapeId();

                FragmentManager fm = ((AppCompatActivity) getContext()).getSupportFragmentManager();

                Add_comment ac = (Add_comment) fm.findFragmentById(R.id.fragment_add_comment);
                if(ac==null || landscapeId<0){
                    ac = Add_comment.newInstance(landscapeId, null, Article.ArticleType.LANDSCAPE,getFragmentId());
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
     * Returns -1 when the arguments hold no landscape id.
     */
    public Integer getLandscapeId(){
        return getArguments().getInt("landscape_id",-1);
    }
    /**
     * Container id used by every replace call; -1 when absent.
     */
    public Integer getFragmentId(){
        return getArguments().getInt("fragment",-1);
    }
    /**
     * Both values are auto-unboxed into the Bundle, so a null id or container throws
     * NullPointerException here.
     */
    public static Landscape_view newInstance(Integer id,Integer fr){
        Landscape_view lv = new Landscape_view();

        Bundle args = new Bundle();
        args.putInt("landscape_id",id);
        args.putInt("fragment",fr);

        lv.setArguments(args);
        return lv;
    }

    /**
     * Same reuse-or-create pattern as add comment, for the note fragment of this landscape.
     */
    private void registerLandscapeNoteClick (ImageView landscapeNote){
        landscapeNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Integer landscapeId = getLandscapeId();

                FragmentManager fm = ((AppCompatActivity) getContext()).getSupportFragmentManager();

                Note_view nv = (Note_view) fm.findFragmentById(R.id.fragment_note_view);
                if(nv==null || landscapeId<0){
                    nv = Note_view.newInstance(landscapeId, Article.ArticleType.LANDSCAPE,getFragmentId());
                }

                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(getFragmentId(), nv);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.addToBackStack(null);
                ft.commit();
            }
        });
    }

    /**
     * Toggles the favorite by creating or deleting a Favorite row, then saves the landscape so its
     * favorite id persists. The icon then switches between the large inactive and large active
     * drawables.
     */
    private void registerLandscapeFavClick(ImageView landscapeFav, final View view){
        landscapeFav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    Integer landscapeId = getLandscapeId();
                    DatabaseHelper dbHelper = DatabaseHelper.getHelper(getActivity().getApplicationContext());
                    RuntimeExceptionDao<Landscape,Integer> landscapeDao = dbHelper.getLandscapeDataDao();
                    RuntimeExceptionDao<Favorite,Integer> favoriteDao = dbHelper.getFavoriteDataDao();
                    //landscape_view fragment might have more than one favourite image visible, then is required to get them by id
                    //view modification
                    ImageView landscapeFav = (ImageView)view.findViewById(R.id.fragment_landscape_view_favorite);
                    Integer drawable = R.drawable.favorite_large;
                    // An existing favorite id means this click removes it: the row is deleted by
                    // that id and the field is cleared.
                    if(landscape.getId_favorite()!=null){
                        //deleting fav from db
                        favoriteDao.deleteById(landscape.getId_favorite());
                        landscape.setId_favorite(null);
                    }else{
                        //adding fav to db
                        Favorite fav = new Favorite(Article.ArticleType.LANDSCAPE,landscapeId);
                        // The new row's generated id is read back right after createOrUpdate and
                        // stored on the landscape, linking the two records.
                        favoriteDao.createOrUpdate(fav);
                        landscape.setId_favorite(fav.getId());
                        drawable = R.drawable.favorite_active_large;
                    }
                    //updating landscape
                    landscapeDao.update(landscape);
                    //updating icon visual aspect
                    landscapeFav.setImageResource(drawable);
                    //show relevant icon over image
                    ArticlesHelper.showFavIcon(getActivity(),view,drawable);
                }catch (Exception e){
                    // Any database or view error is printed, and the favorite state may then be
                    // partly applied.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Reuses an existing Gallery_view only when it already holds a non-empty images string.
     * Otherwise it creates one from the JSON text, the type, the country used for files and the
     * container id.
     */
    private void openImageGallery(JSONObject images) {
        Gallery_view gv = (Gallery_view) getFragmentManager().findFragmentById(R.id.fragment_gallery_view);
        if(gv==null || StringHelper.isNullOrEmpty(gv.getImages())){
            gv = Gallery_view.newInstance(images.toString(), Article.ArticleType.LANDSCAPE,landscape.getCountryForLandscapeFiles(getActivity().getApplicationContext()),getFragmentId());
        }
        ft = getFragmentManager().beginTransaction();
        ft.replace(getFragmentId(), gv);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Builds the itinerary sheet: a header row with an add button at position 0, then one row per
     * stored itinerary, then an empty footer.
     */
    private void registerLandscapeItineraryClick (ImageView landscapeItinerary, final LayoutInflater inflater){
        landscapeItinerary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomSheetLayout = (BottomSheetLayout) getActivity().findViewById(R.id.bottomsheet);

                View bottomSheetView = inflater.inflate(R.layout.itinerary_menu, bottomSheetLayout, false);
                bottomSheetLayout.showWithSheetView(bottomSheetView);

                ListView itineraryList = (ListView) bottomSheetView.findViewById(R.id.itinerary_menu_list);

                View header = inflater.inflate(R.layout.itinerary_menu_header,null,false);
                itineraryList.addHeaderView(header);

                ImageView itineraryAdd = (ImageView) header.findViewById(R.id.itinerary_menu_header_add);
                registerItineraryAddClick(itineraryAdd);

                DatabaseHelper dbHelper = DatabaseHelper.getHelper(getActivity().getApplicationContext());
                RuntimeExceptionDao<Itinerary,Integer> itineraryDao = dbHelper.getItineraryDataDao();
                // Every stored itinerary is listed, in the order queryForAll returns them.
                final List<Itinerary> itineraries = itineraryDao.queryForAll();

                ItineraryMenuAdapter adapter = new ItineraryMenuAdapter(getActivity(), itineraries);
                // The adapter receives the landscape along with the itinerary list.
                adapter.setLandscape(landscape);

                // Header and footer are added before setAdapter, which older ListView versions
                // require. The footer is an empty, selectable view.
                itineraryList.addFooterView(new View(getActivity().getApplicationContext()), null, true);
                itineraryList.setAdapter(adapter);

                // The same list is passed to the click handler so row positions map back to
                // itineraries.
                registerItineraryClick(itineraryList,itineraries);
            }
        });
    }

    /**
     * Opens a name-input dialog. On confirm, it saves a new itinerary and adds this landscape to
     * it using the id generated on save.
     */
    private void registerItineraryAddClick(ImageView addItineraryBtn) {
        addItineraryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MessagesHelper.showDialogInput(getActivity(),"Agregar itinerario","Ingresa el nombre de tu nuevo itinerario","Nombre","Crear", "Cancelar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        EditText inputTemp = (EditText) ((Dialog)dialog).findViewById(R.id.dialog_input);
                        // The entered name is used as typed; an empty name is not rejected.
                        String name = inputTemp.getText().toString();
                        Itinerary nuevoItinerario = new Itinerary(name);
                        DatabaseHelper dbHelper = DatabaseHelper.getHelper(getActivity().getApplicationContext());
                        RuntimeExceptionDao<Itinerary,Integer> itineraryDao = dbHelper.getItineraryDataDao();
                        itineraryDao.createOrUpdate(nuevoItinerario);
                        landscape.addToItinerary(getActivity().getApplicationContext(),nuevoItinerario.getId());
                        // getView returns this fragment's root, so the itinerary icon is looked up
                        // again here rather than captured.
                        ImageView landscapeItinerary = (ImageView) getView().findViewById(R.id.fragment_landscape_view_itinerary);
                        landscapeItinerary.setImageResource(R.drawable.itinerary_active);
                        bottomSheetLayout.dismissSheet();
                        MessagesHelper.toastMainThread(getActivity(),"Artículo agregado correctamente");
                    }
                });
            }
        });
    }

    private void registerItineraryClick(ListView itineraryList, final List<Itinerary> itineraries) {
        itineraryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Position 0 is the header row, so it is ignored. Row positions are shifted by
                // one: for example, position 1 maps to itineraries.get(0).
                if (position > 0) {
                    final Itinerary selectedItinerary = itineraries.get(position - 1);
                    DatabaseHelper dbHelper = DatabaseHelper.getHelper(getActivity().getApplicationContext());
                    // If the landscape is already in the chosen itinerary, removal asks for
                    // confirmation first; otherwise the landscape is added at once.
                    if(landscape.inItinerary(getActivity().getApplicationContext(),selectedItinerary.getId(),dbHelper.getItineraryItemDataDao())){
                        MessagesHelper.showAlertDialog(getActivity(),"Eliminar artículo","¿Seguro desea eliminar el artículo del itinerario?","Si","No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                landscape.removeFromItinerary(getActivity().getApplicationContext(),selectedItinerary.getId());
                                bottomSheetLayout.dismissSheet();
                                // The icon returns to its inactive form only when no itinerary
                                // still contains the landscape.
                                if(!landscape.hasItineraries()){
                                    ImageView landscapeItinerary = (ImageView) getView().findViewById(R.id.fragment_landscape_view_itinerary);
                                    landscapeItinerary.setImageResource(R.drawable.itinerary);
                                }
                                MessagesHelper.toastMainThread(getActivity(),"Artículo eliminado correctamente");
                            }
                        });
                    }else{
                        landscape.addToItinerary(getActivity().getApplicationContext(),selectedItinerary.getId());
                        ImageView landscapeItinerary = (ImageView) getView().findViewById(R.id.fragment_landscape_view_itinerary);
                        landscapeItinerary.setImageResource(R.drawable.itinerary_active);
                        MessagesHelper.toastMainThread(getActivity(),"Artículo agregado correctamente");
                    }
                    // Closes the sheet right after any item click, so it is gone even while the
                    // removal confirmation dialog is still showing.
                    bottomSheetLayout.dismissSheet();
                }
            }
        });
    }
}
