/*
 * Shows the detail screen for one event that is read from the local database by the id in the
 * fragment arguments. It fills in the title, date, access, website and intro, and sets the note,
 * favorite and itinerary icons from the event's state. Clicks open other fragments inside the
 * container whose id is also stored in the arguments, toggle a Favorite row, or open a bottom
 * sheet of itineraries. When the device is connected, comments are fetched over HTTP, and
 * process_comments parses them into the event's comment list and updates the count on the UI
 * thread. Instances are built with newInstance, because getEventId and getFragmentId read the
 * bundle it stores.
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
import android.text.method.LinkMovementMethod;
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
import com.ixtator.fadu.classes.Event;
import com.ixtator.fadu.classes.Favorite;
import com.ixtator.fadu.classes.Itinerary;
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
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class Event_view extends Fragment {
    /**
     * Assigned only when the itinerary icon is clicked. The add-itinerary and item-click handlers
     * dismiss the sheet through this field, so they depend on that click having run first.
     */
    private BottomSheetLayout bottomSheetLayout = null;
    /**
     * Loaded in onCreateView and shared by every listener and by the comments callback. Favorite
     * and itinerary changes are applied to this same instance.
     */
    private Event event;
    /**
     * Assigned in onCreateView before the HTTP request starts, so the callback finds it set when
     * the response arrives.
     */
    private TextView comments_count_tv;
    private TextView see_comments_tv;
    /**
     * Shared by the see-comments listener and openImageGallery; each one overwrites it with a new
     * transaction before committing.
     */
    public FragmentTransaction ft;
    /**
     * OkHttp calls this on a background thread. A failure is only logged, so the comment count
     * keeps whatever text the layout gave it.
     */
    private Callback process_comments = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            Log.d("PROCESS COMMENTS", "FAILURE");
        }

        @Override
        public void onResponse(Call call, final Response response) throws IOException {
            try {
                String body = response.body().string();
                // The body must be a JSON array of comment objects; anything else throws and goes
                // to the catch block below.
                JSONArray data = new JSONArray(body);
                Integer length = data.length();
                // The format must match the server's date field, for example "2017-03-04
                // 18:30:00"; parse throws on any other shape.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                for (int i = 0; i < length; i++) {
                    JSONObject comment_obj = data.getJSONObject(i);
                    // optInt and optString return 0 or an empty string for missing keys instead of
                    // throwing.
                    Integer id = comment_obj.optInt("comment_id");
                    String text = comment_obj.optString("text");
                    String date_str = comment_obj.optString("date");
                    Date date = format.parse(date_str);
                    Integer article_id = comment_obj.optInt("article_id");
                    // valueOf throws unless article_type exactly matches an ArticleType constant
                    // name. Any such error stops the loop: comments already added remain in the
                    // list, but the count text is not refreshed.
                    Article.ArticleType article_type = Article.ArticleType.valueOf(comment_obj.optString("article_type"));
                    Integer user_id = comment_obj.optInt("user_id");
                    String user = comment_obj.optString("user");
                    Comment comment = new Comment(id, text, date, article_id, article_type, user_id, user);
                    // Comments are appended to the event's own list, and that same list is later
                    // handed to Comments_list.
                    event.getComments().add(comment);
                }
                // Views may only be changed on the main thread, which is why the count update is
                // posted there.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // For example, three parsed comments show "Comentarios (3)", and the "see
                        // comments" link becomes visible.
                        comments_count_tv.setText("Comentarios (" + event.getComments().size() + ")");
                        if (event.getComments().size() > 0) {
                            see_comments_tv.setVisibility(View.VISIBLE);
                        } else {
                            see_comments_tv.setVisibility(View.GONE);
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        DatabaseHelper dbHelper = DatabaseHelper.getHelper(getActivity().getApplicationContext());
        final RuntimeExceptionDao<Event, Integer> eventDao = dbHelper.getEventDataDao();
        final RuntimeExceptionDao<Country, Integer> countryDao = dbHelper.getCountryDataDao();

        // Obtener parámetros puestos por el setArgument() del newInstance
        final Integer id = getEventId();
        // The id must match an existing row, because every later step uses event directly.
        event = eventDao.queryForId(id);

        // Crear el view a inicializar
        View view = inflater.inflate(R.layout.fragment_event_view, container, false);
        // These values are final so the map click listener can capture them.
        final String name = event.getEventName();
        final Double lat = event.getLatitude();
        final Double lon = event.getLongitude();
        final int zoom = event.getMap_zoom();

        // Titulo
        TextView eventTitle = (TextView) view.findViewById(R.id.fragment_event_view_title);
        eventTitle.setText(name);
        TextView eventName = (TextView) view.findViewById(R.id.fragment_event_view_name);
        eventName.setText(name);

        // Fecha
        TextView eventDate = (TextView) view.findViewById(R.id.fragment_event_view_date);
        // A date of 4 March 2017 is shown as "04/03/2017". When the date is null, the view keeps
        // its layout text.
        DateFormat dftotext = new SimpleDateFormat("dd/MM/yyyy");
        if (event.getDate() != null) {
            String dateString = dftotext.format(event.getDate());
            if (dftotext.format(event.getDate()) != "0000-00-00") {
                eventDate.setText(dateString);
            }
        }

        // Acceso
        TextView eventAccess = (TextView) view.findViewById(R.id.fragment_event_view_access);
        // With access "Libre" and details "con reserva", the text is "Acceso: Libre (con
        // reserva)". Details are ignored when access is empty, and in that case the row and its
        // divider are both hidden.
        if (!StringHelper.isNullOrEmpty(event.getAccess())) {
            String access = "Acceso: " + event.getAccess();
            if (!StringHelper.isNullOrEmpty(event.getAccess_details())) {
                access += " (" + event.getAccess_details() + ")";
            }
            eventAccess.setText(access);
        } else {
            eventAccess.setVisibility(View.GONE);
            view.findViewById(R.id.divider_event_access).setVisibility(View.GONE);
        }

        // Sitio Web
        TextView eventWeb = (TextView) view.findViewById(R.id.fragment_event_view_web);
        if (!StringHelper.isNullOrEmpty(event.getWeb())) {
            String website = event.getWeb();
            // The URL is wrapped in an anchor. LinkMovementMethod is what makes the link tappable;
            // without it the text would show but not open.
            eventWeb.setText(Html.fromHtml("<a href='" + website + "'>Sitio Web</a>"));
            eventWeb.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            eventWeb.setVisibility(View.GONE);
            view.findViewById(R.id.divider_event_web).setVisibility(View.GONE);
        }

        // Introduccion
        TextView eventIntro = (TextView) view.findViewById(R.id.fragment_event_view_intro);

        String intro = event.getIntro();
        if (StringHelper.isNullOrEmpty(intro)) {
            intro = "Este evento no posee descripción.";
        }
        // The intro is rendered as HTML, so both stored markup and the fallback sentence go
        // through Html.fromHtml.
        eventIntro.setText(Html.fromHtml(intro));


        // Icono de Nota
        ImageView eventNote = (ImageView) view.findViewById(R.id.fragment_event_view_note);
        // The note icon is active when the event has a note attached.
        if (event.getNote() != null) {
            eventNote.setImageResource(R.drawable.note_active);
        } else {
            eventNote.setImageResource(R.drawable.note);
        }
        registerEventNoteClick(eventNote);

        // Icono de Favoritos
        ImageView eventFav = (ImageView) view.findViewById(R.id.fragment_event_view_favorite);
        // A non-null favorite id means a Favorite row exists; the click handler below relies on
        // the same test.
        if (event.getId_favorite() != null) {
            eventFav.setImageResource(R.drawable.favorite_active);
        } else {
            eventFav.setImageResource(R.drawable.favorite);
        }
        registerEventFavClick(eventFav, view);

        // Icono de Itinerario
        ImageView eventItinerary = (ImageView) view.findViewById(R.id.fragment_event_view_itinerary);
        // The icon is tagged with the event id.
        eventItinerary.setTag(event.getId());

        if (event.hasItineraries()) {
            eventItinerary.setImageResource(R.drawable.itinerary_active);
        } else {
            eventItinerary.setImageResource(R.drawable.itinerary);
        }
        registerEventItineraryClick(eventItinerary, inflater);

        // Imagen
        ImageView imageview = (ImageView) view.findViewById(R.id.fragment_event_view_image);
        // Any pending Picasso load for this ImageView is cancelled before a new image is
        // requested.
        Picasso.with(getActivity().getApplicationContext()).cancelRequest(imageview);
        // The country row is reloaded so that isDownloaded and the short name reflect the
        // database.
        countryDao.refresh(event.getCountry());
        // Images are read from local storage only when the country is downloaded. Otherwise a
        // toast asks the user to download it, a fixed image is shown, and no gallery click is
        // registered.
        if (event.getCountry().isDownloaded()) {
            File eventImage = FileHelper.getStorageFile(getActivity().getApplicationContext(), event.getCountry(), Article.ArticleType.EVENT, event.getMain_image());
            Picasso.with(getActivity().getApplicationContext()).load(eventImage).placeholder(R.drawable.no_foto).into(imageview);

            imageview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        JSONObject images;
                        String eventImages = event.getImages();
                        if (!StringHelper.isNullOrEmpty(eventImages)) {
                            // The stored images JSON is used as the base, or an empty object when
                            // none is stored.
                            images = new JSONObject(event.getImages());
                        } else {
                            images = new JSONObject("{}");
                        }
                        JSONObject main = new JSONObject();
                        // String.valueOf turns a null image or cite into the text "null". The
                        // result looks like {"...":...,"main":{"image":"x.jpg","cite":"..."}}.
                        main.put("image", String.valueOf(event.getMain_image()));
                        main.put("cite", String.valueOf(event.getMain_image_cite()));
                        images.put("main", main);
                        openImageGallery(images);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            MessagesHelper.toastMainThread(getActivity(), "Para ver las imágenes, descargue el país: " + event.getCountry().getShort_name());
            Picasso.with(getActivity().getApplicationContext()).load(R.drawable.not_downloaded).placeholder(R.drawable.no_foto).into(imageview);
        }

        // Mapa
        ImageView map = (ImageView) view.findViewById(R.id.fragment_event_view_map);
        map.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No PendingIntent is passed to the map helper.
                PendingIntent pen = null;
                // The map receives the id from the arguments, together with the coordinates and
                // zoom captured above.
                DataHelper.showOnMap(getActivity(), lat, lon, name, String.valueOf(id), zoom, pen, "EVENT");
            }
        });

        // Comentarios
        ImageView add_comment_iv = (ImageView) view.findViewById(R.id.fragment_event_view_comment);
        LinearLayout comments_wrapper = (LinearLayout) view.findViewById(R.id.fragment_event_view_comments_wrapper);
        see_comments_tv = (TextView) view.findViewById(R.id.fragment_event_view_see_comments);

        comments_count_tv = (TextView) view.findViewById(R.id.fragment_event_view_comments);
        registerAddCommentClick(add_comment_iv);
        // Comments are fetched only when connected. Offline, the link is hidden and the count
        // explains why.
        if (NetworkUtil.getConnectivityStatus(getActivity().getApplicationContext()) != NetworkUtil.TYPE_NOT_CONNECTED) {
            comments_wrapper.setVisibility(View.VISIBLE);
            // The URL comes from a string resource formatted with the key name, the event id and
            // the type EVENT.
            String urlString = getActivity().getApplicationContext().getString(R.string.get_comments, "article_id", event.getId().toString(), Article.ArticleType.EVENT);
            try {
                // The request is asynchronous: this returns at once, and process_comments fills
                // the list later.
                HttpHelper.get(urlString, event.getId(), process_comments);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Ver comentarios subrayado
            String udata = "Ver comentarios";
            SpannableString content = new SpannableString(udata);
            // The underline spans all 15 characters of "Ver comentarios".
            content.setSpan(new UnderlineSpan(), 0, udata.length(), 0);
            // This looks up the same view that was already assigned a few lines above.
            see_comments_tv = (TextView) view.findViewById(R.id.fragment_event_view_see_comments);
            see_comments_tv.setText(content);
            registerSeeCommentsClick(see_comments_tv);
        } else {
            see_comments_tv.setVisibility(View.GONE);
            comments_count_tv.setText("Comentarios (No se pueden mostrar sin acceso a internet)");
        }

        return view;
    }
    private void registerSeeCommentsClick(TextView see_comments_tv){
        see_comments_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An existing list fragment is reused if present. A new one receives the current
                // comment list, which may still be partial if the HTTP response has not arrived
                // yet.
                Comments_list cl = (Comments_list) getFragmentManager().findFragmentById(R.id.fragment_comments_list);
                if (cl == null) {
                    cl = Comments_list.newInstance(event.getComments(), getFragmentId(),event.getId(), null, Article.ArticleType.EVENT);
                }
                ft = getFragmentManager().beginTransaction();
                // The content of the container is replaced and the step is added to the back
                // stack, so Back returns to this event.
                ft.replace(getFragmentId(), cl);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.addToBackStack(null);
                ft.commit();
            }
        });
    }
    /**
     * An existing Add_comment is reused only when the id from the arguments is valid (not -1);
     * otherwise a new one is built for this event.
     */
    private void registerAddCommentClick(ImageView commentAdd) {
        commentAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Integer eventId = getEventId();
                FragmentManager fm = ((AppCompatActivity) getContext()).getSupportFragmentManager();
                Add_comment ac = (Add_comment) fm.findFragmentById(R.id.fragment_add_comment);
                if (ac == null || eventId < 0) {
                    ac = Add_comment.newInstance(eventId, null, Article.ArticleType.EVENT, getFragmentId());
                }
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(getFragmentId(), ac);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.addToBackStack(null);
                ft.commit();
            }
        });
    }
    // Devuelve el event_id guardado en el argument del newInstance
    public Integer getEventId() {
        // Returns -1 when the fragment was not created through newInstance.
        return getArguments().getInt("event_id", -1);
    }

    // Devuelve el id del fragmento de contenedor
    public Integer getFragmentId(){
        // Returns -1 when missing, in which case the transactions would target an invalid
        // container id.
        return getArguments().getInt("fragment", -1);
    }
    // Método estático con el que se inicializa el fragmento para usarlo (vista detallada de eventos)
    public static Event_view newInstance(Integer event_id, Integer fragment) {
        // The event id and container id are stored in the arguments so they are available again
        // when the fragment is recreated.
        Event_view lv = new Event_view();
        // Supply index input as an argument.
        Bundle args = new Bundle();
        args.putInt("event_id", event_id);
        args.putInt("fragment", fragment);
        lv.setArguments(args);

        return lv;
    }

    private void registerEventNoteClick(ImageView eventNote) {
        eventNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Integer eventId = getEventId();
                FragmentManager fm = ((AppCompatActivity) getContext()).getSupportFragmentManager();
                Note_view nv = (Note_view) fm.findFragmentById(R.id.fragment_note_view);
                // This follows the same reuse rule as add comment: a new Note_view is built when
                // none exists or the id is -1.
                if (nv == null || eventId < 0) {
                    nv = Note_view.newInstance(eventId, Article.ArticleType.EVENT, getFragmentId());
                }
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(getFragmentId(), nv);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.addToBackStack(null);
                ft.commit();
            }
        });
    }

    private void registerEventFavClick(final ImageView eventFav, final View view) {
        eventFav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Integer eventId = getEventId();
                    DatabaseHelper dbHelper = DatabaseHelper.getHelper(getActivity().getApplicationContext());
                    final RuntimeExceptionDao<Event, Integer> eventDao = dbHelper.getEventDataDao();
                    final RuntimeExceptionDao<Favorite, Integer> favoriteDao = dbHelper.getFavoriteDataDao();
                    final ImageView eventFav = (ImageView) view.findViewById(R.id.fragment_event_view_favorite);
                    Integer drawable = R.drawable.favorite_large;
                    // The favorite is toggled. When it is set, the Favorite row is deleted and the
                    // link cleared; otherwise a new row is saved and its id is stored on the
                    // event.
                    if (event.getId_favorite() != null) {
                        favoriteDao.deleteById(event.getId_favorite());
                        event.setId_favorite(null);
                    } else {
                        Favorite fav = new Favorite(Article.ArticleType.EVENT, eventId);
                        favoriteDao.createOrUpdate(fav);
                        event.setId_favorite(fav.getId());
                        drawable = R.drawable.favorite_active_large;
                    }
                    // The event is saved in both branches so the favorite link persists. The large
                    // icon chosen above is then passed to ArticlesHelper.
                    eventDao.update(event);
                    eventFav.setImageResource(drawable);
                    ArticlesHelper.showFavIcon(getActivity(), view, drawable);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void registerEventItineraryClick(final ImageView eventItinerary, final LayoutInflater inflater) {
        eventItinerary.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The sheet host is looked up in the activity's layout, so the hosting activity
                // must contain R.id.bottomsheet.
                bottomSheetLayout = (BottomSheetLayout) getActivity().findViewById(R.id.bottomsheet);
                View bottomSheetView = inflater.inflate(R.layout.itinerary_menu, bottomSheetLayout, false);
                bottomSheetLayout.showWithSheetView(bottomSheetView);

                ListView itineraryList = (ListView) bottomSheetView.findViewById(R.id.itinerary_menu_list);
                // The header takes list position 0, which is why item clicks subtract one from the
                // position.
                View header = inflater.inflate(R.layout.itinerary_menu_header, null, false);
                itineraryList.addHeaderView(header);
                ImageView itineraryAdd = (ImageView) header.findViewById(R.id.itinerary_menu_header_add);

                registerItineraryAddClick(itineraryAdd);

                DatabaseHelper dbHelper = DatabaseHelper.getHelper(getActivity().getApplicationContext());
                RuntimeExceptionDao<Itinerary, Integer> itineraryDao = dbHelper.getItineraryDataDao();
                // Every itinerary is listed, and the adapter receives the event so it can reflect
                // the event's membership.
                List<Itinerary> itineraries = itineraryDao.queryForAll();

                ItineraryMenuAdapter adapter = new ItineraryMenuAdapter(getActivity(), itineraries);
                adapter.setEvent(event);
                // An empty view is added as a selectable footer after the itinerary rows.
                itineraryList.addFooterView(new View(getActivity().getApplicationContext()), null, true);
                itineraryList.setAdapter(adapter);

                registerItineraryClick(itineraryList, itineraries);
            }
        });
    }

    private void registerItineraryAddClick(ImageView addItineraryBtn) {
        addItineraryBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MessagesHelper.showDialogInput(getActivity(), "Agregar itinerario", "Ingresa el nombre de tu nuevo itinerario", "Nombre", "Crear", "Cancelar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The entered name is read from the dialog's input field; an empty name
                        // still creates an itinerary.
                        EditText inputTemp = (EditText) ((Dialog) dialog).findViewById(R.id.dialog_input);
                        String name = inputTemp.getText().toString();
                        Itinerary nuevoItinerario = new Itinerary(name);

                        DatabaseHelper dbHelper = DatabaseHelper.getHelper(getActivity().getApplicationContext());
                        RuntimeExceptionDao<Itinerary, Integer> itineraryDao = dbHelper.getItineraryDataDao();
                        // The itinerary is saved before the event is linked to it, so its id is
                        // used for that link.
                        itineraryDao.createOrUpdate(nuevoItinerario);

                        event.addToItinerary(getActivity().getApplicationContext(), nuevoItinerario.getId());

                        ((ImageView) getView().findViewById(R.id.fragment_event_view_itinerary)).setImageResource(R.drawable.itinerary_active);

                        // The sheet is closed after the new itinerary is created and linked.
                        bottomSheetLayout.dismissSheet();

                        MessagesHelper.toastMainThread(getActivity(), "Artículo agregado correctamente");
                    }
                });
            }
        });
    }

    private void registerItineraryClick(ListView itineraryList,
                                        final List<Itinerary> itineraries) {
        itineraryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Position 0 is the header. Position 1 maps to itineraries[0], position 2 to
                // itineraries[1], and so on.
                if (position > 0) {
                    final Itinerary selectedItinerary = itineraries.get(position - 1);
                    DatabaseHelper dbHelper = DatabaseHelper.getHelper(getActivity().getApplicationContext());

                    // If the event is already in the chosen itinerary, removal is confirmed
                    // through a dialog; otherwise the event is added right away.
                    if (event.inItinerary(getActivity().getApplicationContext(), selectedItinerary.getId(), dbHelper.getItineraryItemDataDao())) {
                        // Show dialog warning
                        MessagesHelper.showAlertDialog(getActivity(), "Eliminar artículo", "¿Seguro desea eliminar el artículo del itinerario?", "Si", "No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                event.removeFromItinerary(getActivity().getApplicationContext(), selectedItinerary.getId());
                                bottomSheetLayout.dismissSheet();

                                // The icon goes back to inactive only when the event belongs to no
                                // itinerary at all.
                                if (!event.hasItineraries()) {
                                    ((ImageView) getView().findViewById(R.id.fragment_event_view_itinerary)).setImageResource(R.drawable.itinerary);
                                }

                                MessagesHelper.toastMainThread(getActivity(), "Artículo eliminado correctamente");
                            }
                        });
                    } else {
                        event.addToItinerary(getActivity().getApplicationContext(), selectedItinerary.getId());

                        ((ImageView) getView().findViewById(R.id.fragment_event_view_itinerary)).setImageResource(R.drawable.itinerary_active);

                        MessagesHelper.toastMainThread(getActivity(), "Artículo agregado correctamente");
                    }
                    // This runs in both branches, so in the removal case the sheet closes while
                    // the confirmation dialog is still open.
                    bottomSheetLayout.dismissSheet();
                }
            }
        });
    }

    private void openImageGallery(JSONObject images) {
        Gallery_view gv = (Gallery_view) getFragmentManager().findFragmentById(R.id.fragment_gallery_view);
        // An existing gallery is reused only if it already holds images; otherwise a new one is
        // built from the JSON assembled above.
        if (gv == null || StringHelper.isNullOrEmpty(gv.getImages())) {
            gv = Gallery_view.newInstance(images.toString(), Article.ArticleType.EVENT, event.getCountry(), getFragmentId());
        }
        ft = getFragmentManager().beginTransaction();
        ft.replace(getFragmentId(), gv);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.addToBackStack(null);
        ft.commit();
    }
}
