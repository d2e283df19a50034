/*
 * Binds search results to list rows and handles the actions on each row. Each row shows the title,
 * the favorite, itinerary and highlight state, and an image whose source depends on whether the
 * article's country is downloaded. The constructor loads every itinerary and the DAOs once.
 * getView inflates a row and registers its icon listeners only when no recycled view is given;
 * listeners find their item through the position stored in each icon's tag. A favorite click
 * toggles a Favorite record, a note click opens Note_view, and an itinerary click opens a bottom
 * sheet that adds the article to an itinerary or removes it.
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
import com.ixtator.fadu.classes.SearchResultItem;
import com.ixtator.fadu.fragments.Note_view;
import com.ixtator.fadu.helpers.ArticlesHelper;
import com.ixtator.fadu.helpers.DatabaseHelper;
import com.ixtator.fadu.helpers.MessagesHelper;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.sql.SQLException;
import java.util.List;

/**
 * Needs a Context that is an AppCompatActivity: the constructor, the note listener and the
 * favorite listener all cast getContext() to it.
 */
public class SearchResultAdapter extends ArrayAdapter<SearchResultItem> {

    /**
     * Id of the container that the note listener passes to FragmentTransaction.replace, so
     * Note_view takes its place; it is also passed to Note_view.newInstance.
     */
    private Integer fragmentID;
    /**
     * Snapshot of all itineraries shown in the bottom sheet, reloaded after an itinerary is
     * created or an item in the menu is clicked; menu row i+1 maps to index i because a header
     * sits at row 0.
     */
    private List<Itinerary> itineraries;
    /**
     * Set only when an itinerary icon is clicked; the add and item listeners dismiss the sheet
     * through it, so they depend on that click having run first.
     */
    private BottomSheetLayout bottomSheetLayout;
    private Activity activity;
    /**
     * The itinerary menu list inside the bottom sheet currently shown; replaced on every itinerary
     * icon click.
     */
    private ListView itineraryList;

    /**
     * DAOs fetched once and reused by getView to load each row's article and find its country.
     */
    RuntimeExceptionDao<Landscape, Integer> landscapeDao;
    RuntimeExceptionDao<Event, Integer> eventDao;
    RuntimeExceptionDao<Attraction, Integer> attractionDao;
    RuntimeExceptionDao<Country, Integer> countryDao;
    RuntimeExceptionDao<Favorite, Integer> favoriteDao;
    RuntimeExceptionDao<City, Integer> cityDao;
    RuntimeExceptionDao<Author, Integer> authorDao;

    public Integer getFragment(){
        return fragmentID;
    }

    public void setFragment(Integer fr){
        fragmentID = fr;
    }

    /**
     * Reads every itinerary at construction, so the menu starts with the database contents as of
     * this point and is refreshed only by this adapter's own itinerary actions.
     */
    public SearchResultAdapter(Context context, List<SearchResultItem> results, Integer fr) {
        super(context, R.layout.search_result_item, results);
        setFragment(fr);
        // Throws ClassCastException if the context is not an AppCompatActivity.
        this.activity = (AppCompatActivity) getContext();
        DatabaseHelper dbHelper = DatabaseHelper.getHelper(activity.getApplicationContext());
        RuntimeExceptionDao<Itinerary, Integer> itineraryDao = dbHelper.getItineraryDataDao();
        itineraries = itineraryDao.queryForAll();

        landscapeDao = dbHelper.getLandscapeDataDao();
        eventDao = dbHelper.getEventDataDao();
        attractionDao = dbHelper.getAttractionDataDao();
        countryDao = dbHelper.getCountryDataDao();
        favoriteDao = dbHelper.getFavoriteDataDao();
        cityDao = dbHelper.getCityDataDao();
        authorDao = dbHelper.getAuthorDataDao();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A non-null convertView is a recycled row that already has a ResultHolder in its tag and
        // listeners attached.
        View ItemView = convertView;
        SearchResultItem currentResult = getItem(position);

        final ResultHolder holder;

        // Listeners are registered only for newly inflated rows; a recycled row keeps them, and
        // they work for the new item because they read the position from the icon tags refreshed
        // below.
        if (ItemView == null) {
            ItemView = LayoutInflater.from(getContext()).inflate(
                    R.layout.search_result_item, parent, false);

            holder = new ResultHolder();

            //Lo utilizo para la nota
            holder.noteTitle = (TextView) ItemView.findViewById(
                    R.id.search_result_item_name);

            // Uso el title y la imagen para el atractivo
            holder.title = (TextView) ItemView.findViewById(
                    R.id.search_result_item_name);

            // Both title and noteTitle above look up search_result_item_name, so they refer to the
            // same TextView.
            holder.imgView = (ImageView) ItemView.findViewById(
                    R.id.search_result_item_image);

            holder.favIcon = (ImageView) ItemView.findViewById(
                    R.id.search_result_item_favorite);

            holder.noteIcon = (ImageView) ItemView.findViewById(
                    R.id.search_result_item_note);

            holder.itineraryIcon = (ImageView) ItemView.findViewById(
                    R.id.search_result_item_itinerary);

            // Marker shown only for results where isHighlighted() is true.
            holder.highlighted = (ImageView) ItemView.findViewById(
                    R.id.search_result_item_highlighted);

            // Registro los event listener para cada icono.
            registerFavIconClick(holder.favIcon, ItemView);
            registerNoteIconClick(holder.noteIcon);
            // The holder goes to the itinerary listeners so they can switch this row's icon
            // between active and inactive after an add or remove.
            registerItineraryIconClick(holder.itineraryIcon, ItemView, holder);

            // Storing the holder in the tag skips the findViewById lookups when the row is
            // recycled.
            ItemView.setTag(holder);

        } else {
            holder = (ResultHolder) ItemView.getTag();
        }

        String name = currentResult.getTitle();
        // Because title and noteTitle share one view, these two calls write the same text.
        holder.title.setText(name);
        holder.noteTitle.setText(name);

        // A non-null favourite id means a Favorite row points at this article; the favorite
        // listener keeps this id in step with the database.
        if(currentResult.getFavouriteId() != null){
            holder.favIcon.setImageResource(R.drawable.favorite_active);
        }else{
            holder.favIcon.setImageResource(R.drawable.favorite);
        }

        Article.ArticleType type = currentResult.getType();

        // Only attractions, landscapes and events can belong to itineraries, which matches the
        // three cases the itinerary listeners handle; other types hide the icon with GONE so it
        // takes no space.
        if(type == Article.ArticleType.ATTRACTION || type == Article.ArticleType.LANDSCAPE || type == Article.ArticleType.EVENT){
            holder.itineraryIcon.setVisibility(View.VISIBLE);
            if(currentResult.hasItinerary()){
                holder.itineraryIcon.setImageResource(R.drawable.itinerary_active);
            }else{
                holder.itineraryIcon.setImageResource(R.drawable.itinerary);
            }
        }else{
            holder.itineraryIcon.setVisibility(View.GONE);
        }

        // The visibility is set in both branches, because a recycled row may still show the marker
        // from an earlier item.
        if(currentResult.isHighlighted()){
            holder.highlighted.setVisibility(View.VISIBLE);
        }else{
            holder.highlighted.setVisibility(View.GONE);
        }

        // Add the position in the tag of these icons, which I will retrieve when clicking them.
        holder.noteIcon.setTag(position);
        // Tags are rewritten on every bind. For example, a row first bound at position 3 and then
        // reused for position 10 has tag 10 when clicked, so the listener acts on item 10.
        holder.favIcon.setTag(position);
        holder.itineraryIcon.setTag(position);

        //La imagen del articulo la cargo a traves de Picasso.
        Country country = null;

        // Cancels a load that may still be pending from this row's earlier position, so a slower
        // old request cannot replace the new image.
        Picasso.with(ItemView.getContext()).cancelRequest(holder.imgView);

        // Each bind loads the full article by id only to reach its country; any type not listed
        // leaves country null and the image is cleared below.
        switch (currentResult.getType()){
            case ATTRACTION:
                Attraction attraction = attractionDao.queryForId(currentResult.getId());
                country = attraction.getCountry();
                break;

            case CITY:
                City city = cityDao.queryForId(currentResult.getId());
                country = city.getCountry();
                break;

            case AUTHOR:
                Author author = authorDao.queryForId(currentResult.getId());
                country = author.getCountry();
                break;

            case EVENT:
                Event event =  eventDao.queryForId(currentResult.getId());
                country = event.getCountry();
                break;

            case COUNTRY:
                country = countryDao.queryForId(currentResult.getId());
                break;

            case LANDSCAPE:
                Landscape landscape = landscapeDao.queryForId(currentResult.getId());
                // Landscapes resolve their country through a helper that takes the context rather
                // than through a direct country field.
                country = landscape.getCountryForLandscapeFiles(getContext());
                break;
        }

        // When no country is resolved, the image view is cleared, as a recycled row may still
        // show an earlier row's picture.
        if(country != null) {
            // Reloads the country row, so isDownloaded reads the stored value rather than only
            // what the related object held when the article was loaded.
            countryDao.refresh(country);
            if (country.isDownloaded()) {
                // Keeps the file for this bind in the holder; a result with no image path passes a
                // null File to Picasso, which shows the placeholder.
                holder.img = (currentResult.getImg() != null) ? new File(currentResult.getImg()) : null;
                Picasso.with(getContext())
                        .load(holder.img)
                        .placeholder(R.drawable.no_foto)
                        .into(holder.imgView);
            } else {
                // When the country's files are not downloaded, a fixed not_downloaded drawable is
                // shown instead of the local file.
                Picasso.with(getContext())
                        .load(R.drawable.not_downloaded)
                        .placeholder(R.drawable.no_foto)
                        .into(holder.imgView);
            }
        } else {
            holder.imgView.setImageDrawable(null);
        }

        return ItemView;
    }

    /**
     * The row root is captured so its tag gives the holder; the clicked icon's own tag gives the
     * current position.
     */
    private void registerFavIconClick(ImageView favImg, final View view){
        favImg.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                try{
                    ResultHolder holder = (ResultHolder) view.getTag();
                    int position = (Integer) v.getTag();
                    SearchResultItem currentResult = getItem(position);
                    DatabaseHelper dbHelper = DatabaseHelper.getHelper(view.getContext());
                    RuntimeExceptionDao<Favorite, Integer> favoriteDao = dbHelper.getFavoriteDataDao();
                    // The default is the large, not-favorite icon; it is switched to the active
                    // one only when a favorite is added.
                    Integer drawable = R.drawable.favorite_large;
                    UpdateBuilder qb = null;
                    Article.ArticleType type = currentResult.getType();

                    // Picks an update builder for the article's own table so its id_favorite
                    // column can be changed; a type outside these six leaves qb null.
                    switch(type){
                        case ATTRACTION:
                            RuntimeExceptionDao<Attraction, Integer> attractionDao = dbHelper.getAttractionDataDao();
                            qb = attractionDao.updateBuilder();
                            break;
                        case CITY:
                            RuntimeExceptionDao<City, Integer> cityDao = dbHelper.getCityDataDao();
                            qb = cityDao.updateBuilder();
                            break;
                        case AUTHOR:
                            RuntimeExceptionDao<Author, Integer> authorDao = dbHelper.getAuthorDataDao();
                            qb = authorDao.updateBuilder();
                            break;
                        case EVENT:
                            RuntimeExceptionDao<Event, Integer> eventDao = dbHelper.getEventDataDao();
                            qb = eventDao.updateBuilder();
                            break;
                        case COUNTRY:
                            RuntimeExceptionDao<Country, Integer> countryDao = dbHelper.getCountryDataDao();
                            qb = countryDao.updateBuilder();
                            break;
                        case LANDSCAPE:
                            RuntimeExceptionDao<Landscape, Integer> landscapeDao = dbHelper.getLandscapeDataDao();
                            qb = landscapeDao.updateBuilder();
                            break;
                    }

                    // Toggle: with an existing favorite, the Favorite row is deleted and the
                    // article's id_favorite set to null; otherwise a new Favorite is created and
                    // its id written back.
                    if(currentResult.getFavouriteId() != null){
                        favoriteDao.deleteById(currentResult.getFavouriteId());
                        qb.updateColumnValue("id_favorite", null);
                        qb.where().eq("id", currentResult.getId());
                        qb.update();
                        currentResult.setFavouriteId(null);

                    }else{
                        // createOrUpdate must run before fav.getId() is read, since the id written
                        // to id_favorite and cached in the item comes from the saved record.
                        Favorite fav = new Favorite(type, currentResult.getId());
                        favoriteDao.createOrUpdate(fav);
                        qb.updateColumnValue("id_favorite", fav.getId());
                        qb.where().eq("id", currentResult.getId());
                        qb.update();
                        currentResult.setFavouriteId(fav.getId());
                        drawable = R.drawable.favorite_active_large;
                    }

                    // Sets the large drawable on the row's icon first; notifyDataSetChanged then
                    // rebinds the row, and getView chooses the small icon from the updated
                    // favourite id.
                    holder.favIcon.setImageResource(drawable);

                    SearchResultAdapter.this.notifyDataSetChanged();   //Update en el Adapter.

                    Activity activity = (AppCompatActivity) getContext();
                    // Passes the row and the large drawable chosen above, so the feedback matches
                    // the new state.
                    ArticlesHelper.showFavIcon(activity, view, drawable);

                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Opens the note screen for the clicked result inside the container given by fragmentID.
     */
    private void registerNoteIconClick(ImageView noteImg){
        noteImg.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                int position = (Integer) v.getTag();
                SearchResultItem item = getItem(position);
                FragmentManager fm = ((AppCompatActivity) getContext()).getSupportFragmentManager();
                // Looks for a Note_view already registered under fragment_note_view in the support
                // fragment manager.
                Note_view nv = (Note_view) fm.findFragmentById(R.id.fragment_note_view);
                int id = item.getId();

                // A new Note_view is built when none was found or the item id is positive; only an
                // item with id zero or below reuses the fragment that was found.
                if(nv == null || id > 0){
                    nv = Note_view.newInstance(item.getId(), item.getType(), getFragment());
                }

                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(getFragment(), nv);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                // Adding to the back stack lets Back undo the replace and show the fragment that
                // was there before.
                ft.addToBackStack(null);
                ft.commit();
            }
        });
    }

    /**
     * Builds a new bottom sheet on every click: the menu layout, a header with the add button, and
     * an itinerary list bound to the clicked article.
     */
    private void registerItineraryIconClick(ImageView attrItinerary, final View view, final ResultHolder holder){
        attrItinerary.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // El item se toma de la posicion guardada en el tag, ya que la vista se recicla.
                final SearchResultItem item = getItem((Integer) v.getTag());
                bottomSheetLayout = (BottomSheetLayout) activity.findViewById(R.id.bottomsheet);
                LayoutInflater inflater = activity.getLayoutInflater();
                View bottomSheetView = inflater.inflate(R.layout.itinerary_menu, bottomSheetLayout, false);
                // The sheet is shown before the list is filled; the header, footer and adapter are
                // attached afterwards.
                bottomSheetLayout.showWithSheetView(bottomSheetView);
                itineraryList = (ListView) bottomSheetView.findViewById(R.id.itinerary_menu_list);

                View header = inflater.inflate(R.layout.itinerary_menu_header, null, false);
                // The header is added before setAdapter, which older ListView versions require. It
                // takes position 0, shifting every itinerary down by one.
                itineraryList.addHeaderView(header);
                ImageView itineraryAdd = (ImageView) header.findViewById(R.id.itinerary_menu_header_add);

                registerItineraryAddClick(itineraryAdd, item, holder);

                // Built from the field's current snapshot; the same list is passed to
                // registerItineraryClick, so menu positions and indexes line up.
                ItineraryMenuAdapter adapter = new ItineraryMenuAdapter(activity, itineraries);
                // Setear la entrada en el adapter.
                DatabaseHelper dbHelper = DatabaseHelper.getHelper(view.getContext());
                int id = item.getId();

                // Only the three types that show the itinerary icon are handled; the adapter
                // receives the matching article.
                switch (item.getType()){
                    case ATTRACTION:
                        RuntimeExceptionDao<Attraction, Integer> attractionDao = dbHelper.getAttractionDataDao();
                        Attraction attraction = attractionDao.queryForId(id);
                        adapter.setAttraction(attraction);
                        break;

                    case EVENT:
                        RuntimeExceptionDao<Event, Integer> eventDao = dbHelper.getEventDataDao();
                        Event event = eventDao.queryForId(id);
                        adapter.setEvent(event);
                        break;

                    case LANDSCAPE:
                        RuntimeExceptionDao<Landscape, Integer> landscapeDao = dbHelper.getLandscapeDataDao();
                        Landscape landscape = landscapeDao.queryForId(id);
                        adapter.setLandscape(landscape);
                        break;
                }

                // Footer vacio al final de la lista
                itineraryList.addFooterView(new View(activity.getApplicationContext()), null, true);
                itineraryList.setAdapter(adapter);
                registerItineraryClick(itineraryList, itineraries, item, holder);
            }
        });
    }

    /**
     * On confirm, creates an itinerary with the typed name, adds the article to it, marks the
     * row's icon and reloads the itinerary snapshot.
     */
    private void registerItineraryAddClick(ImageView addItineraryBtn, final SearchResultItem item, final ResultHolder holder){
        addItineraryBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Shows an input dialog; the listener reads the typed name from the dialog's
                // dialog_input field when the confirm button is pressed.
                MessagesHelper.showDialogInput(activity, "Agregar itinerario", "Ingresa el nombre de tu nuevo itinerario",
                        "Nombre", "Crear", "Cancelar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //Tomar el valor del input
                                EditText inputTemp = (EditText) ((Dialog) dialog).findViewById(R.id.dialog_input);
                                String name = inputTemp.getText().toString();
                                // The name is used as typed; an empty input still creates an
                                // itinerary with an empty name.
                                Itinerary nuevoItinerario = new Itinerary(name);
                                DatabaseHelper dbHelper = DatabaseHelper.getHelper(activity.getApplicationContext());
                                RuntimeExceptionDao<Itinerary, Integer> itineraryDao = dbHelper.getItineraryDataDao();
                                // Saving first gives the new itinerary an id, which addToItinerary
                                // needs below.
                                itineraryDao.createOrUpdate(nuevoItinerario);
                                //Agregar la entrada
                                int id = item.getId();

                                // Loads the full article so it can add itself to the new
                                // itinerary; the three cases match the types that show the
                                // itinerary icon.
                                switch (item.getType()){
                                    case ATTRACTION:
                                        RuntimeExceptionDao<Attraction, Integer> attractionDao = dbHelper.getAttractionDataDao();
                                        Attraction attraction = attractionDao.queryForId(id);
                                        attraction.addToItinerary(activity.getApplicationContext(), nuevoItinerario.getId());
                                        break;

                                    case EVENT:
                                        RuntimeExceptionDao<Event, Integer> eventDao = dbHelper.getEventDataDao();
                                        Event event = eventDao.queryForId(id);
                                        event.addToItinerary(activity.getApplicationContext(), nuevoItinerario.getId());
                                        break;

                                    case LANDSCAPE:
                                        RuntimeExceptionDao<Landscape, Integer> landscapeDao = dbHelper.getLandscapeDataDao();
                                        Landscape landscape = landscapeDao.queryForId(id);
                                        landscape.addToItinerary(activity.getApplicationContext(), nuevoItinerario.getId());
                                        break;
                                }
                                holder.itineraryIcon.setImageResource(R.drawable.itinerary_active);

                                bottomSheetLayout.dismissSheet();
                                // Reloads the snapshot so the next sheet built from this adapter
                                // lists the new itinerary.
                                itineraries = itineraryDao.queryForAll();
                                MessagesHelper.toastMainThread(activity, "Artículo agregado correctamente");
                            }
                        }
                );
            }
        });
    }

    /**
     * Handles a tap on a menu row: the article is added to the chosen itinerary at once, or
     * removed after the user confirms in a dialog.
     */
    private void registerItineraryClick(ListView itineraryList, final List<Itinerary> itineraries, final SearchResultItem item, final ResultHolder holder){
        itineraryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long idItem) {
                // Te resto 1 ya que itineraryList tiene un header.
                if(position > 0){
                    final Itinerary selectedItinerary = itineraries.get(position - 1);
                    DatabaseHelper dbHelper = DatabaseHelper.getHelper(activity.getApplicationContext());
                    int id = item.getId();
                    switch (item.getType()){
                        case ATTRACTION:
                            RuntimeExceptionDao<Attraction, Integer> attractionDao = dbHelper.getAttractionDataDao();
                            final Attraction attraction = attractionDao.queryForId(id);

                            // Membership decides the action: already in the chosen itinerary means
                            // remove after confirmation; otherwise add right away.
                            if(attraction.inItinerary(activity.getApplicationContext(), selectedItinerary.getId(), dbHelper.getItineraryItemDataDao())){
                                MessagesHelper.showAlertDialog(activity, "Eliminar artículo", "¿Seguro desea eliminar el artículo del itinerario?",
                                          "Si", "No",new DialogInterface.OnClickListener(){
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The removal runs only in the dialog callback, so closing
                                        // the dialog with "No" leaves the itinerary unchanged.
                                        attraction.removeFromItinerary(activity.getApplicationContext(), selectedItinerary.getId());
                                        bottomSheetLayout.dismissSheet();

                                        // The row's icon goes back to inactive only when the
                                        // article belongs to no itinerary at all, not just when it
                                        // leaves this one.
                                        if(!attraction.hasItineraries()){
                                            holder.itineraryIcon.setImageResource(R.drawable.itinerary);
                                        }

                                        MessagesHelper.toastMainThread(activity, "Artículo eliminado correctamente");
                                    }
                                });

                            }else{
                                attraction.addToItinerary(activity.getApplicationContext(), selectedItinerary.getId());
                                holder.itineraryIcon.setImageResource(R.drawable.itinerary_active);
                                bottomSheetLayout.dismissSheet();
                                MessagesHelper.toastMainThread(activity, "Artículo agregado correctamente");
                            }
                            break;

                        case EVENT:
                            RuntimeExceptionDao<Event, Integer> eventDao = dbHelper.getEventDataDao();
                            final Event event = eventDao.queryForId(id);

                            // Same add-or-remove flow as for attractions, applied to an event.
                            if(event.inItinerary(activity.getApplicationContext(), selectedItinerary.getId(), dbHelper.getItineraryItemDataDao())){
                                MessagesHelper.showAlertDialog(activity, "Eliminar artículo", "¿Seguro desea eliminar el artículo del itinerario?",
                                        "Si", "No",new DialogInterface.OnClickListener(){
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                event.removeFromItinerary(activity.getApplicationContext(), selectedItinerary.getId());
                                                bottomSheetLayout.dismissSheet();

                                                if(!event.hasItineraries()){
                                                    holder.itineraryIcon.setImageResource(R.drawable.itinerary);
                                                }
                                                MessagesHelper.toastMainThread(activity, "Artículo eliminado correctamente");
                                            }
                                });
                            }else{
                                event.addToItinerary(activity.getApplicationContext(), selectedItinerary.getId());
                                holder.itineraryIcon.setImageResource(R.drawable.itinerary_active);
                                bottomSheetLayout.dismissSheet();
                                MessagesHelper.toastMainThread(activity, "Artículo agregado correctamente");
                            }
                            break;

                        case LANDSCAPE:
                            RuntimeExceptionDao<Landscape, Integer> landscapeDao = dbHelper.getLandscapeDataDao();
                            final Landscape landscape = landscapeDao.queryForId(id);

                            // Same add-or-remove flow as for attractions, applied to a landscape.
                            if(landscape.inItinerary(activity.getApplicationContext(), selectedItinerary.getId(), dbHelper.getItineraryItemDataDao())){
                                MessagesHelper.showAlertDialog(activity, "Eliminar artículo", "¿Seguro desea eliminar el artículo del itinerario?",
                                        "Si", "No",new DialogInterface.OnClickListener(){
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        landscape.removeFromItinerary(activity.getApplicationContext(), selectedItinerary.getId());
                                        bottomSheetLayout.dismissSheet();

                                        if(!landscape.hasItineraries()){
                                            holder.itineraryIcon.setImageResource(R.drawable.itinerary);
                                        }
                                        MessagesHelper.toastMainThread(activity, "Artículo eliminado correctamente");
                                    }
                                });
                            }else{
                                landscape.addToItinerary(activity.getApplicationContext(), selectedItinerary.getId());
                                holder.itineraryIcon.setImageResource(R.drawable.itinerary_active);
                                bottomSheetLayout.dismissSheet();
                                MessagesHelper.toastMainThread(activity, "Artículo agregado correctamente");
                            }
                            break;
                    }
                    // Reloads the shared snapshot after the switch; in the remove branch this runs
                    // before the user answers the dialog.
                    RuntimeExceptionDao<Itinerary, Integer> itineraryDao = dbHelper.getItineraryDataDao();
                    SearchResultAdapter.this.itineraries = itineraryDao.queryForAll();
                }
            }
        });
    }

    /**
     * Per-row cache of child views, stored in the row's tag so recycled rows skip the lookups; img
     * holds the image file from the last bind.
     */
    static class ResultHolder{
        File img;
        TextView title;
        TextView noteTitle;
        ImageView imgView;
        ImageView favIcon;
        ImageView noteIcon;
        ImageView itineraryIcon;
        ImageView highlighted;
    }
}
