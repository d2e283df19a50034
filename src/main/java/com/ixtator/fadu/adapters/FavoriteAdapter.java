/*
 * Renders a list of favorites as rows with a title, an image and note, favorite and itinerary
 * icons, and turns taps on those icons into database changes and navigation. getView inflates or
 * reuses a row and caches its views in a FavoriteHolder. The favorite and note listeners are wired
 * once per inflated row, while the itinerary listener is rewired on every bind because it captures
 * the current Favorite. Row position travels in the icon tags, and the favorite and note listeners
 * read it back to find their item. The itinerary icon opens a bottom sheet listing the shared
 * itineraries field; creating an itinerary or adding or removing an article there writes through
 * the ORMLite DAOs and reloads that field, so the next sheet sees the change.
 */
package com.ixtator.fadu.adapters;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.ixtator.fadu.R;
import com.ixtator.fadu.classes.Article;
import com.ixtator.fadu.classes.Attraction;
import com.ixtator.fadu.classes.Author;
import com.ixtator.fadu.classes.City;
import com.ixtator.fadu.classes.Country;
import com.ixtator.fadu.classes.Event;
import com.ixtator.fadu.classes.Favorite;
import com.ixtator.fadu.classes.Itinerary;
import com.ixtator.fadu.classes.Landscape;
import com.ixtator.fadu.fragments.Note_view;
import com.ixtator.fadu.helpers.DatabaseHelper;
import com.ixtator.fadu.helpers.MessagesHelper;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.sql.SQLException;
import java.util.List;

/**
 * Backed by the ArrayAdapter's own list of Favorite, so deleting a favorite goes through remove
 * and the row disappears from the list on redraw.
 */
public class FavoriteAdapter extends ArrayAdapter<Favorite> {

    /**
     * ListView inside the bottom sheet that is currently shown; it is reassigned every time the
     * itinerary icon is tapped, because each tap inflates a fresh sheet.
     */
    private ListView itineraryList;

    private Activity activity;

    /**
     * Looked up from the activity each time the itinerary icon is tapped. The add and item-click
     * handlers dismiss it, so they depend on a sheet having been opened first.
     */
    private BottomSheetLayout bottomSheetLayout;

    /**
     * Loaded in the constructor and reloaded after an itinerary is created or an item is added or
     * removed. The menu adapter shows this list, and item clicks index into it with a one-row
     * offset for the header.
     */
    private List<Itinerary> itineraries;

    /**
     * DAOs resolved once from the shared DatabaseHelper when the adapter is built.
     */
    RuntimeExceptionDao<Country, Integer> countryDao;

    RuntimeExceptionDao<Attraction, Integer> attractionDao;

    RuntimeExceptionDao<Landscape, Integer> landscapeDao;

    RuntimeExceptionDao<Event, Integer> eventDao;

    RuntimeExceptionDao<City, Integer> cityDao;

    RuntimeExceptionDao<Author, Integer> authorDao;

    /**
     * Identificador del fragmento
     */
    private Integer fragmentId;

    /**
     * The context must be an AppCompatActivity, because the constructor casts it and the listeners
     * cast getContext() the same way; any other context throws ClassCastException.
     * fragmentIdEntrante is the container id that the note screen replaces.
     */
    public FavoriteAdapter(Context context, List<Favorite> Favs, Integer fragmentIdEntrante) {
        super(context, R.layout.article_list_item, Favs);
        fragmentId = fragmentIdEntrante;
        this.activity = (AppCompatActivity) getContext();
        DatabaseHelper dbHelper = DatabaseHelper.getHelper(activity.getApplicationContext());
        RuntimeExceptionDao<Itinerary, Integer> itineraryDao = dbHelper.getItineraryDataDao();
        countryDao = dbHelper.getCountryDataDao();
        attractionDao = dbHelper.getAttractionDataDao();
        landscapeDao = dbHelper.getLandscapeDataDao();
        eventDao = dbHelper.getEventDataDao();
        cityDao = dbHelper.getCityDataDao();
        authorDao = dbHelper.getAuthorDataDao();
        // Itineraries are queried once here, so the first sheet reflects the database as it stood
        // when the adapter was created.
        itineraries = itineraryDao.queryForAll();
    }

    /**
     * Uses the view-holder pattern: a null convert view is inflated and its child views are cached
     * in a FavoriteHolder stored as the tag, while a recycled view only gets its holder back and
     * is rebound to the item at position.
     */
    @Override
    public View getView(int position, View FavItemView, ViewGroup parent) {
        FavoriteHolder favViewHolder;
        if (FavItemView == null) {
            FavItemView = LayoutInflater.from(getContext()).inflate(R.layout.article_list_item, parent, false);
            favViewHolder = new FavoriteHolder();
            favViewHolder.favTitle = (TextView) FavItemView.findViewById(R.id.article_list_item_title);
            favViewHolder.favImg = (ImageView) FavItemView.findViewById(R.id.article_list_item_image);
            favViewHolder.noteIcon = (ImageView) FavItemView.findViewById(R.id.article_list_item_note);
            favViewHolder.favIcon = (ImageView) FavItemView.findViewById(R.id.article_list_item_favorite);
            favViewHolder.itineraryIcon = (ImageView) FavItemView.findViewById(R.id.article_list_item_itinerary);
            favViewHolder.attractionHighlighted = (ImageView) FavItemView.findViewById(R.id.article_list_item_highlighted);
            // These two listeners are set only when a row is inflated. They stay correct on
            // recycled rows because they look up the item through the icon tag, which is rewritten
            // on every bind.
            registerFavoriteFavClick(favViewHolder.favIcon, FavItemView);
            registerFavoriteNoteClick(favViewHolder.noteIcon);
            FavItemView.setTag(favViewHolder);
        } else
            favViewHolder = (FavoriteHolder) FavItemView.getTag();

        // favViewHolder is assigned in both branches above, so it is not effectively final; this
        // final copy lets anonymous listeners capture it.
        final FavoriteHolder finalFavViewHolder = favViewHolder;


        Favorite currentItem = getItem(position);

        // Se registra en cada llamada porque la vista puede reutilizarse para otro favorito
        registerItineraryIconClick(favViewHolder.itineraryIcon, FavItemView, currentItem, finalFavViewHolder);
        favViewHolder.favTitle.setText(currentItem.getTitle());

        // The note icon is shown as active whenever the favorite has a non-null note.
        if (currentItem.getNote() != null) {
            favViewHolder.noteIcon.setImageResource(R.drawable.note_active);
        } else {
            favViewHolder.noteIcon.setImageResource(R.drawable.note);
        }

        // Only attractions, landscapes and events can go into itineraries, which matches the three
        // cases handled by the itinerary handlers; every other type hides the icon with GONE so it
        // takes no space.
        if (currentItem.getType() == Article.ArticleType.ATTRACTION || currentItem.getType() == Article.ArticleType.LANDSCAPE || currentItem.getType()== Article.ArticleType.EVENT) {
            favViewHolder.itineraryIcon.setVisibility(View.VISIBLE);
            // hasItinerary picks the active or plain icon, so a recycled row never keeps the
            // previous item's state.
            if (currentItem.hasItinerary()) {
                favViewHolder.itineraryIcon.setImageResource(R.drawable.itinerary_active);
            } else {
                favViewHolder.itineraryIcon.setImageResource(R.drawable.itinerary);

            }
        } else {
            favViewHolder.itineraryIcon.setVisibility(View.GONE);
        }

        // Every row in this list is a favorite, so the icon is always drawn as active.
        favViewHolder.favIcon.setImageResource(R.drawable.favorite_active);
        // The adapter position is stored on both icons; the click listeners read it back with
        // getItem. A stale position would point them at the wrong favorite, so the tag has to be
        // refreshed on every bind.
        favViewHolder.favIcon.setTag(position);
        favViewHolder.noteIcon.setTag(position);
        /**
         * Esconder la imagen de attraction highlighted (se muestra
         * solo si corresponde)
         */
        favViewHolder.attractionHighlighted.setVisibility(View.GONE);
        // Visibility is reset to GONE first because a recycled row may still show the marker from
        // a highlighted item.
        if (currentItem.getHighlighted()) {
            favViewHolder.attractionHighlighted.setVisibility(View.VISIBLE);
        }
        /**
         * Obtener la imagen del favorito
         */
        Picasso.with(getContext()).cancelRequest(finalFavViewHolder.favImg);
        // The cancelRequest above stops a pending load for the row's previous item from landing in
        // this row. A downloaded country loads the local file at getImg; otherwise the fixed
        // not_downloaded drawable is shown. no_foto is the placeholder in both cases.
        if (currentItem.getCountry_downloaded()) {
            finalFavViewHolder.img = currentItem.getImg() != null ? new File(currentItem.getImg()) : null;
            Picasso.with(getContext()).load(finalFavViewHolder.img).placeholder(R.drawable.no_foto).into(finalFavViewHolder.favImg);
        } else {
            Picasso.with(getContext()).load(R.drawable.not_downloaded).placeholder(R.drawable.no_foto).into(finalFavViewHolder.favImg);
        }


        return FavItemView;
    }

    /**
     * On tap it shows a Si/No confirmation. On acceptance it clears the article's link to the
     * favorite, deletes the Favorite row and removes the item from the adapter. view is the row,
     * used for its holder and context; v is the tapped icon, used for its position tag.
     */
    private void registerFavoriteFavClick(ImageView favIcon, final View view) {

        favIcon.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(final View v) {
                        /**
                         Alert box para eliminar favorito
                         */
                        MessagesHelper.showAlertDialogSync((AppCompatActivity) getContext(), "Eliminar favorito",
                                "¿Seguro desea eliminar el favorito?", "Si", "No",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {

                                            FavoriteHolder favoriteHolder = (FavoriteHolder) view.getTag();
                                            // The position is read when the user confirms, not
                                            // when the icon was tapped, so it is the value the tag
                                            // holds at confirmation time.
                                            int position = (int) v.getTag();
                                            Favorite currentFavorite = getItem(position);
                                            DatabaseHelper dbHelper = DatabaseHelper.getHelper(view.getContext());
                                            RuntimeExceptionDao<Favorite, Integer> favoriteDao = dbHelper.getFavoriteDataDao();
                                            Integer drawableNoActive = R.drawable.favorite_large;
                                            UpdateBuilder qb = null;
                                            // Selects the update builder for the table of the
                                            // article's concrete type; the tables for all six
                                            // types are updated through an id_favorite column.
                                            switch (currentFavorite.getType()) {

                                                case COUNTRY:
                                                    RuntimeExceptionDao<Country, Integer> countryDao = dbHelper.getCountryDataDao();
                                                    qb = countryDao.updateBuilder();
                                                    break;
                                                case CITY:
                                                    RuntimeExceptionDao<City, Integer> cityDao = dbHelper.getCityDataDao();
                                                    qb = cityDao.updateBuilder();
                                                    break;
                                                case AUTHOR:
                                                    RuntimeExceptionDao<Author, Integer> authorDao = dbHelper.getAuthorDataDao();
                                                    qb = authorDao.updateBuilder();
                                                    break;
                                                case ATTRACTION:
                                                    RuntimeExceptionDao<Attraction, Integer> attractionDao = dbHelper.getAttractionDataDao();
                                                    qb = attractionDao.updateBuilder();
                                                    break;
                                                case LANDSCAPE:
                                                    RuntimeExceptionDao<Landscape, Integer> landscapeDao = dbHelper.getLandscapeDataDao();
                                                    qb = landscapeDao.updateBuilder();
                                                    break;
                                                case EVENT:
                                                    RuntimeExceptionDao<Event, Integer> eventDao = dbHelper.getEventDataDao();
                                                    qb = eventDao.updateBuilder();
                                                    break;
                                                default:
                                                    break;
                                            }

                                            // Example: a favorite of type ATTRACTION with article
                                            // id 12 sets id_favorite to null only on the
                                            // attraction row whose id is 12, before the favorite
                                            // row itself is deleted.
                                            qb.updateColumnValue("id_favorite", null);
                                            qb.where().eq("id", currentFavorite.getArticle_id());
                                            qb.update();
                                            // The favorite row is deleted only after the article's
                                            // reference has been cleared; if update throws
                                            // SQLException, this line is skipped and the favorite
                                            // stays.
                                            favoriteDao.deleteById(currentFavorite.getId());

                                            favoriteHolder.favIcon.setImageResource(drawableNoActive);
                                            // Removing the item shifts later positions down by
                                            // one; those rows get their new position tags the next
                                            // time getView binds them.
                                            remove(currentFavorite);
                                            notifyDataSetChanged();
                                            Activity activity = (AppCompatActivity) getContext();
                                            MessagesHelper.toastMainThread(activity, "Favorito eliminado correctamente");
                                        } catch (SQLException e) {
                                            // A failed update is only printed: no toast is shown
                                            // and the list is left unchanged.
                                            e.printStackTrace();
                                        }
                                    }
                                }
                        );
                    }
                });
    }



    /**
     * Funcion utilizada para asignar un onlick en el boton de hacer una nota
     * al favorito
     *
     * @param attractionNote
     */
    private void registerFavoriteNoteClick(ImageView attractionNote) {

        attractionNote.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // The position comes from the icon tag set in getView, so the note opened
                        // belongs to the row's current favorite.
                        int position = (int) v.getTag();
                        Favorite item = getItem(position);
                        FragmentManager fm = ((AppCompatActivity) getContext()).getSupportFragmentManager();

                        // Looks for a Note_view already attached under fragment_note_view.
                        Note_view nv = (Note_view) fm.findFragmentById(R.id.fragment_note_view);

                        // A new Note_view is built whenever none is found or the favorite's
                        // article id is positive. An existing one is reused only when it is
                        // present and the id is zero or less.
                        if (nv == null || item.getArticle_id() > 0) {
                            nv = Note_view.newInstance(item.getArticle_id(), item.getType(), getFragmentId());
                        }

                        // Fragment transaction
                        FragmentTransaction ft = fm.beginTransaction();
                        // The fragment in the container given by fragmentId is replaced, and the
                        // transaction goes on the back stack so that Back returns to the favorites
                        // list.
                        ft.replace(getFragmentId(), nv);
                        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        ft.addToBackStack(null);
                        ft.commit();
                    }
                });
    }

    /**
     * Each tap builds a new bottom sheet holding a header with an add button, one row per
     * itinerary and an empty footer. Depending on the tap, the sheet's handlers then add the
     * favorite's article to an itinerary or remove it.
     */
    private void registerItineraryIconClick(ImageView attrItinerary, final View view, final Favorite favorite, final FavoriteHolder holder) {


        attrItinerary.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Stored in the field so the add dialog and the item-click handler can
                        // dismiss this same sheet later.
                        bottomSheetLayout = (BottomSheetLayout) activity.findViewById(R.id.bottomsheet);

                        // CODIGO PARA LA LISTA DE ITINERARIO
                        // create the bottom sheet
                        LayoutInflater inflater = activity.getLayoutInflater();
                        View bottomSheetView = inflater.inflate(R.layout.itinerary_menu,
                                bottomSheetLayout, false);

                        bottomSheetLayout.showWithSheetView(bottomSheetView);

                        itineraryList = (ListView) bottomSheetView.findViewById(R.id.itinerary_menu_list);

                        // The header is inflated without a parent and added before setAdapter. It
                        // takes list position 0, which is why item clicks subtract one to index
                        // itineraries.
                        View header = inflater.inflate(R.layout.itinerary_menu_header, null, false);

                        itineraryList.addHeaderView(header);

                        ImageView itineraryAdd = (ImageView) header.findViewById(R.id.itinerary_menu_header_add);

                        // The add button gets the same favorite and holder, so creating an
                        // itinerary from here can update this row's icon.
                        registerItineraryAddClick(itineraryAdd, favorite, holder);

                        // Se agregan los elementos
                        ItineraryMenuAdapter adapter = new ItineraryMenuAdapter(activity, itineraries);
                        DatabaseHelper dbHelper = DatabaseHelper.getHelper(view.getContext());


                        // Loads the concrete article for the favorite's type by article id and
                        // hands it to the menu adapter. Other types leave the adapter without an
                        // article.
                        switch (favorite.getType()) {
                            case ATTRACTION: {
                                RuntimeExceptionDao<Attraction, Integer> attractionDao = dbHelper.getAttractionDataDao();
                                Attraction attraction = attractionDao.queryForId(favorite.getArticle_id());
                                adapter.setAttraction(attraction);

                            }
                            break;
                            case LANDSCAPE: {
                                RuntimeExceptionDao<Landscape, Integer> landscapeDao = dbHelper.getLandscapeDataDao();
                                Landscape landscape = landscapeDao.queryForId(favorite.getArticle_id());
                                adapter.setLandscape(landscape);
                            }
                            break;
                            case EVENT: {
                                RuntimeExceptionDao<Event, Integer> eventDao = dbHelper.getEventDataDao();
                                Event event = eventDao.queryForId(favorite.getArticle_id());
                                adapter.setEvent(event);
                            }
                            break;
                            default:
                                break;
                        }
                        // The footer is added before the adapter is set, and the footer is an
                        // empty, selectable view.

                        // Footer vacio al final de la lista
                        itineraryList.addFooterView(new View(activity.getApplicationContext()), null, true);
                        // The adapter is set only after the header and footer have been added.
                        itineraryList.setAdapter(adapter);

                        // Pone la función clickHandler para cada elemento del listView
                        registerItineraryClick(itineraryList, itineraries, favorite, holder);
                        // FIN DE CODIGO PARA LISTAR ITINERARIOS.

                    }
                });
    }

    /**
     * Opens a text-input dialog. On Crear, it saves a new Itinerary with the typed name, adds the
     * favorite's article to it, marks the row's icon active, closes the sheet and reloads
     * itineraries.
     */
    private void registerItineraryAddClick(ImageView addItineraryBtn, final Favorite favorite, final FavoriteHolder holder) {

        addItineraryBtn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        MessagesHelper.showDialogInput(activity, "Agregar itinerario",
                                "Ingresa el nombre de tu nuevo itinerario", "Nombre", "Crear", "Cancelar",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        /**
                                         Obtener entrada del usuario.
                                         */
                                        EditText inputTemp = (EditText) ((Dialog) dialog).findViewById(R.id.dialog_input);
                                        String name = inputTemp.getText().toString();
                                        Itinerary nuevoItinerario = new Itinerary(name);
                                        DatabaseHelper dbHelper = DatabaseHelper.getHelper(activity.getApplicationContext());
                                        RuntimeExceptionDao<Itinerary, Integer> itineraryDao = dbHelper.getItineraryDataDao();
                                        // The itinerary is written first because addToItinerary
                                        // below is passed nuevoItinerario.getId().
                                        itineraryDao.createOrUpdate(nuevoItinerario);
                                        switch (favorite.getType()) {
                                            case ATTRACTION: {
                                                RuntimeExceptionDao<Attraction, Integer> attractionDao = dbHelper.getAttractionDataDao();
                                                Attraction attraction = attractionDao.queryForId(favorite.getArticle_id());
                                                attraction.addToItinerary(activity.getApplicationContext(), nuevoItinerario.getId());
                                            }
                                            break;
                                            case LANDSCAPE: {
                                                RuntimeExceptionDao<Landscape, Integer> landscapeDao = dbHelper.getLandscapeDataDao();
                                                Landscape landscape = landscapeDao.queryForId(favorite.getArticle_id());
                                                landscape.addToItinerary(activity.getApplicationContext(), nuevoItinerario.getId());
                                            }
                                            break;
                                            case EVENT: {
                                                RuntimeExceptionDao<Event, Integer> eventDao = dbHelper.getEventDataDao();
                                                Event event = eventDao.queryForId(favorite.getArticle_id());
                                                event.addToItinerary(activity.getApplicationContext(), nuevoItinerario.getId());
                                            }
                                            break;
                                            default:
                                                break;
                                        }
                                        // The icon changes through the captured holder, so it
                                        // affects whichever favorite that row view currently
                                        // shows.
                                        holder.itineraryIcon.setImageResource(R.drawable.itinerary_active);

                                        /**
                                         Ocultar Itinerary Menu
                                         */
                                        bottomSheetLayout.dismissSheet();


                                        // The reloaded list includes the new itinerary, so the
                                        // next sheet lists it; the sheet that was just dismissed
                                        // kept the old list.
                                        itineraries = itineraryDao.queryForAll();

                                        MessagesHelper.toastMainThread(activity, "Artículo agregado correctamente");
                                    }
                                }
                        );

                    }
                });
    }

    // Para el itineraryMenu
    private void registerItineraryClick(ListView itineraryList, final List<Itinerary> itineraries, final Favorite favorite, final FavoriteHolder holder) {

        // Creamos el listener
        AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
            // Each tap toggles membership. If the article is already in the chosen itinerary, a
            // confirmation dialog removes it; otherwise it is added at once.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Position 0 is the header row. Example: tapping position 3 selects
                // itineraries.get(2), the third itinerary in the list captured when the sheet
                // opened.
                if (position > 0) {
                    final Itinerary selectedItinerary = itineraries.get(position - 1);
                    DatabaseHelper dbHelper = DatabaseHelper.getHelper(activity.getApplicationContext());

                    switch (favorite.getType()) {
                        case ATTRACTION: {
                            RuntimeExceptionDao<Attraction, Integer> attractionDao = dbHelper.getAttractionDataDao();
                            final Attraction attraction = attractionDao.queryForId(favorite.getArticle_id());


                            // Membership is checked against the itinerary-item table through the
                            // DAO passed in.
                            if (attraction.inItinerary(activity.getApplicationContext(), selectedItinerary.getId(), dbHelper.getItineraryItemDataDao())) {
                                MessagesHelper.showAlertDialog(activity, "Eliminar artículo",
                                        "¿Seguro desea eliminar el artículo del itinerario?", "Si", "No",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                                attraction.removeFromItinerary(activity.getApplicationContext(), selectedItinerary.getId());
                                                bottomSheetLayout.dismissSheet();

                                                // The icon goes back to inactive only when the
                                                // article belongs to no itinerary at all, not merely
                                                // when it leaves the selected one.
                                                if (!attraction.hasItineraries()) {
                                                    holder.itineraryIcon.setImageResource(R.drawable.itinerary);
                                                }
                                                MessagesHelper.toastMainThread(activity, "Artículo eliminado correctamente");
                                            }
                                        }
                                );
                            } else {
                                // Adding needs no confirmation; the icon becomes active and the
                                // sheet closes immediately.
                                attraction.addToItinerary(activity.getApplicationContext(), selectedItinerary.getId());
                                holder.itineraryIcon.setImageResource(R.drawable.itinerary_active);
                                bottomSheetLayout.dismissSheet();
                                MessagesHelper.toastMainThread(activity, "Artículo agregado correctamente");


                            }
                        }
                        break;
                        case LANDSCAPE: {
                            RuntimeExceptionDao<Landscape, Integer> landscapeDao = dbHelper.getLandscapeDataDao();
                            final Landscape landscape = landscapeDao.queryForId(favorite.getArticle_id());

                            // Same toggle as for attractions, applied to the landscape row loaded
                            // by the favorite's article id.
                            if (landscape.inItinerary(activity.getApplicationContext(), selectedItinerary.getId(), dbHelper.getItineraryItemDataDao())) {
                                MessagesHelper.showAlertDialog(activity, "Eliminar artículo",
                                        "¿Seguro desea eliminar el artículo del itinerario?", "Si", "No",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                                landscape.removeFromItinerary(activity.getApplicationContext(), selectedItinerary.getId());
                                                bottomSheetLayout.dismissSheet();

                                                if (!landscape.hasItineraries()) {
                                                    holder.itineraryIcon.setImageResource(R.drawable.itinerary);
                                                }
                                                MessagesHelper.toastMainThread(activity, "Artículo eliminado correctamente");
                                            }
                                        }
                                );
                            } else {

                                landscape.addToItinerary(activity.getApplicationContext(), selectedItinerary.getId());
                                holder.itineraryIcon.setImageResource(R.drawable.itinerary_active);
                                bottomSheetLayout.dismissSheet();
                                MessagesHelper.toastMainThread(activity, "Artículo agregado correctamente");
                            }
                        }
                        break;
                        case EVENT: {
                            RuntimeExceptionDao<Event, Integer> eventDao = dbHelper.getEventDataDao();
                            final Event event = eventDao.queryForId(favorite.getArticle_id());

                            // Same toggle as for attractions, applied to the event row loaded by
                            // the favorite's article id.
                            if (event.inItinerary(activity.getApplicationContext(), selectedItinerary.getId(), dbHelper.getItineraryItemDataDao())) {
                                MessagesHelper.showAlertDialog(activity, "Eliminar artículo",
                                        "¿Seguro desea eliminar el artículo del itinerario?", "Si", "No",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                                event.removeFromItinerary(activity.getApplicationContext(), selectedItinerary.getId());
                                                bottomSheetLayout.dismissSheet();

                                                if (!event.hasItineraries()) {
                                                    holder.itineraryIcon.setImageResource(R.drawable.itinerary);
                                                }
                                                MessagesHelper.toastMainThread(activity, "Artículo eliminado correctamente");
                                            }
                                        }
                                );
                            } else {

                                event.addToItinerary(activity.getApplicationContext(), selectedItinerary.getId());
                                holder.itineraryIcon.setImageResource(R.drawable.itinerary_active);
                                bottomSheetLayout.dismissSheet();
                                MessagesHelper.toastMainThread(activity, "Artículo agregado correctamente");
                            }
                        }
                        break;
                        default:
                            break;
                    }
                    /**
                     * Actualizo la lista de itinerarios para que esté al día
                     * la próxima vez que se abra el menú.
                     */
                    RuntimeExceptionDao<Itinerary, Integer> itineraryDao = dbHelper.getItineraryDataDao();
                    // Assigned through FavoriteAdapter.this because the parameter of the same name
                    // shadows the field. This runs as soon as the switch finishes, before any
                    // removal dialog is answered.
                    FavoriteAdapter.this.itineraries = itineraryDao.queryForAll();
                }

            }
        };

        // Lo establecemos como ClickHandler
        itineraryList.setOnItemClickListener(onItemClickListener);
    }

    /**
     * Container id used by the note click to place Note_view.
     */
    public Integer getFragmentId() {

        return fragmentId;
    }

    /**
     * Changes the container that later note clicks replace; rows already bound read it at click
     * time, so they pick up the new value.
     */
    public void setFragmentId(Integer fragmentId) {

        this.fragmentId = fragmentId;
    }


    /**
     * Caches a row's child views so rebinding skips findViewById. img holds the file most recently
     * loaded into favImg.
     */
    static class FavoriteHolder {

        File img;
        TextView favTitle;
        ImageView noteIcon;
        ImageView favImg;
        ImageView favIcon;
        ImageView itineraryIcon;
        ImageView attractionHighlighted;
    }
}
