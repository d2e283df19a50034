/*
 * Shows the articles of an itinerary as list rows, and lets each row toggle its favorite, open its
 * note, and add the article to or remove it from itineraries. getView fills a new or recycled row
 * through a holder and tags the favorite and note icons with the row position. It also rebinds the
 * itinerary icon listener to the current item on each pass. The itinerary icon opens a bottom
 * sheet that lists every itinerary; its header creates a new itinerary, and its rows add the
 * article or, after a confirmation dialog, remove it. The itineraries list is the shared state for
 * those menus and is reloaded from the database after these actions, so a later menu shows current
 * data.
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
import com.ixtator.fadu.classes.Attraction;
import com.ixtator.fadu.classes.Author;
import com.ixtator.fadu.classes.City;
import com.ixtator.fadu.classes.Country;
import com.ixtator.fadu.classes.Event;
import com.ixtator.fadu.classes.Favorite;
import com.ixtator.fadu.classes.Itinerary;
import com.ixtator.fadu.classes.ItineraryItem;
import com.ixtator.fadu.classes.Landscape;
import com.ixtator.fadu.fragments.Note_view;
import com.ixtator.fadu.helpers.ArticlesHelper;
import com.ixtator.fadu.helpers.DatabaseHelper;
import com.ixtator.fadu.helpers.MessagesHelper;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.sql.SQLException;
import java.util.List;

public class ItineraryItemAdapter extends ArrayAdapter<ItineraryItem>
{
    /**
     * Container view id that the note fragment replaces; it is also handed to
     * Note_view.newInstance.
     */
    private Integer fragmentId;
    /**
     * The hosting activity, cast from the context once; used to find the bottom sheet, inflate the
     * menu views and show dialogs and toasts.
     */
    private Activity activity;
    /**
     * Every itinerary in the database, loaded in the constructor and reloaded after each tap on a
     * menu itinerary and after a new itinerary is created; a menu row at position p maps to index
     * p - 1 of the list the menu was built on.
     */
    private List<Itinerary> itineraries;
    /**
     * Set on each itinerary icon click and kept so the add and removal dialogs can dismiss the
     * sheet later, after the click handler has returned.
     */
    private BottomSheetLayout bottomSheetLayout;
    /**
     * The list inside the most recently opened sheet; it is replaced on every itinerary icon
     * click.
     */
    private ListView itineraryList;

    /**
     * DAOs fetched once from the shared database helper in the constructor; the click handlers
     * fetch their own DAOs from the helper when they run.
     */
    RuntimeExceptionDao<Country, Integer> countryDao;
    RuntimeExceptionDao<Attraction, Integer> attractionDao;
    RuntimeExceptionDao<Landscape, Integer> landscapeDao;
    RuntimeExceptionDao<Event, Integer> eventDao;

    /**
     * The context must be an AppCompatActivity: it is cast here at once, and any other context
     * type throws ClassCastException.
     */
    public ItineraryItemAdapter(Context context, List<ItineraryItem> items, Integer fragmentId) {
        super(context, R.layout.article_list_item, items);

        this.fragmentId = fragmentId;
        this.activity = (AppCompatActivity) this.getContext();

        DatabaseHelper dbHelper = DatabaseHelper.getHelper(this.activity.getApplicationContext());
        RuntimeExceptionDao<Itinerary, Integer> itineraryDao = dbHelper.getItineraryDataDao();

        this.countryDao = dbHelper.getCountryDataDao();
        this.attractionDao = dbHelper.getAttractionDataDao();
        this.landscapeDao = dbHelper.getLandscapeDataDao();
        this.eventDao = dbHelper.getEventDataDao();
        // One query up front; the itinerary menu uses this snapshot until a later action reloads
        // it.
        this.itineraries = itineraryDao.queryForAll();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View ItItemView = convertView;
        final ItineraryItemHolder holder;

        final ItineraryItem currentIt = getItem(position);

        // A null convertView means no row is available to recycle, so a new row is inflated and
        // its views are looked up once into a holder stored as the row's tag.
        if(ItItemView == null)
        {
            ItItemView = LayoutInflater.from(getContext()).inflate(R.layout.article_list_item, parent, false);
            holder = new ItineraryItemHolder();

            holder.artTitle = (TextView) ItItemView.findViewById(R.id.article_list_item_title);
            holder.artImg = (ImageView) ItItemView.findViewById(R.id.article_list_item_image);
            holder.noteIcon = (ImageView) ItItemView.findViewById(R.id.article_list_item_note);
            holder.favIcon = (ImageView) ItItemView.findViewById(R.id.article_list_item_favorite);
            holder.itineraryIcon = (ImageView) ItItemView.findViewById(R.id.article_list_item_itinerary);
            holder.attractionHighlighted = (ImageView) ItItemView.findViewById(R.id.article_list_item_highlighted);

            // The fav and note listeners are registered only when a row is inflated. Recycled rows
            // keep them and find their item through the position tags set below.
            registerItineraryItemFavClick(holder.favIcon, ItItemView);
            registerItineraryItemNoteClick(holder.noteIcon);

            ItItemView.setTag(holder);
        }
        else
        {
            // A recycled row reuses its holder and the fav and note listeners already attached to
            // its icons.
            holder = (ItineraryItemHolder) ItItemView.getTag();
        }

        // Unlike the fav and note listeners, this one captures the item itself, so it is replaced
        // on every bind; otherwise a recycled row would open the menu for the article it showed
        // before.
        registerItineraryIconClick(holder.itineraryIcon, ItItemView, currentIt, holder);

        holder.artTitle.setText(currentIt.getTitle());

        // Both branches set an image, so a recycled row never keeps the previous item's note
        // state; the same holds for the favorite star below.
        if(currentIt.getNote() != null)
            holder.noteIcon.setImageResource(R.drawable.note_active);
        else
            holder.noteIcon.setImageResource(R.drawable.note);

        if(currentIt.getId_favorite() != null)
            holder.favIcon.setImageResource(R.drawable.favorite_active);
        else
            holder.favIcon.setImageResource(R.drawable.favorite);

        // Always shown active, whatever the item's other fields say.
        holder.itineraryIcon.setImageResource(R.drawable.itinerary_active);

        // These tags are how the shared fav and note listeners map a click back to getItem, so
        // they must be refreshed on every bind. For example, a row that showed position 2 and is
        // reused for position 7 must carry tag 7, or tapping its star would toggle item 2.
        holder.favIcon.setTag(Integer.valueOf(position));
        holder.noteIcon.setTag(Integer.valueOf(position));

        // Hidden first and shown only for highlighted items, so a row recycled from a highlighted
        // article does not keep the marker.
        holder.attractionHighlighted.setVisibility(View.GONE);

        if(currentIt.getHighlighted())
        {
            holder.attractionHighlighted.setVisibility(View.VISIBLE);
        }

        // Cancels any image load still pending for this ImageView, so a slow load started for the
        // row's previous item cannot land on top of the new one.
        Picasso.with(getContext()).cancelRequest(holder.artImg);

        // Articles whose country was downloaded show their stored image file; the rest show the
        // not_downloaded drawable. holder.img is only updated in the first branch.
        if(currentIt.getCountry_downloaded())
        {
            // A null image path gives a null File, which is still handed to Picasso along with the
            // no_foto placeholder.
            holder.img = currentIt.getImg() != null ? new File(currentIt.getImg()) : null;

            Picasso.with(getContext())
                    .load(holder.img)
                    .placeholder(R.drawable.no_foto)
                    .into(holder.artImg);
        }
        else
        {
            Picasso.with(getContext())
                    .load(R.drawable.not_downloaded)
                    .placeholder(R.drawable.no_foto)
                    .into(holder.artImg);
        }

        return ItItemView;
    }

    /**
     * Attached once per inflated row. Here view is that row, whose tag holds the holder, while the
     * clicked icon's tag holds the current position. The handler picks the update builder for the
     * article's table by type. It then either deletes the favorite and clears the article's
     * id_favorite column, or creates a Favorite and stores its id there.
     */
    private void registerItineraryItemFavClick(ImageView favImg, final View view)
    {
        favImg.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(final View v) {
                        try
                        {
                            ItineraryItemHolder holder = (ItineraryItemHolder)view.getTag();

                            // Read at click time rather than captured, because the row may have
                            // been rebound to another position since the listener was attached.
                            int position = (Integer) v.getTag();

                            ItineraryItem currentItem = getItem(position);

                            DatabaseHelper dbHelper = DatabaseHelper.getHelper(view.getContext());
                            RuntimeExceptionDao<Favorite, Integer> favoriteDao = dbHelper.getFavoriteDataDao();
                            // Starts as the large inactive star and switches to the large active
                            // one only when a favorite is created; the chosen drawable is then
                            // passed to showFavIcon as well.
                            Integer drawable = R.drawable.favorite_large;

                            UpdateBuilder qb = null;

                            // Each article type lives in its own table, so the builder comes from
                            // that type's DAO; both branches below update the row whose id equals
                            // getArticle_id.
                            switch (currentItem.getType()) {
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
                            }

                            // A non-null id_favorite means the article is already a favorite, so
                            // this click removes it.
                            if(currentItem.getId_favorite() != null) {

                                // The Favorite row is deleted first, then the article's column is
                                // set to null, then the in-memory item is cleared so the next
                                // getView draws the inactive star.
                                favoriteDao.deleteById(currentItem.getId_favorite());

                                qb.updateColumnValue("id_favorite", null);
                                qb.where().eq("id", currentItem.getArticle_id());
                                qb.update();

                                currentItem.setId_favorite(null);

                            } else {

                                // Built from the article type and id; after createOrUpdate, the
                                // value of fav.getId is written into the article's id_favorite
                                // column and into the item.
                                Favorite fav = new Favorite(currentItem.getType(), currentItem.getArticle_id());

                                favoriteDao.createOrUpdate(fav);

                                qb.updateColumnValue("id_favorite", fav.getId());
                                qb.where().eq("id", currentItem.getArticle_id());
                                qb.update();

                                currentItem.setId_favorite(fav.getId());

                                drawable = R.drawable.favorite_active_large;
                            }

                            holder.favIcon.setImageResource(drawable);

                            // Makes the list rebind its rows, and getView then redraws this row's
                            // star from id_favorite in its small form.
                            notifyDataSetChanged();

                            Activity activity = (AppCompatActivity) getContext();

                            // Hands the large drawable and the row view to
                            // ArticlesHelper.showFavIcon.
                            ArticlesHelper.showFavIcon(activity, view, drawable);

                        }
                        catch(SQLException e)
                        {
                            // UpdateBuilder.update can throw SQLException; a failure is only
                            // printed, and every step after the failing call is skipped.
                            e.printStackTrace();
                        }
                    }
                }
        );
    }

    /**
     * Attached once per inflated row, and the position comes from the icon's tag at click time.
     * The handler replaces the fragmentId container with a Note_view for the item and records the
     * change on the back stack.
     */
    private void registerItineraryItemNoteClick(ImageView attractionNote)
    {
        attractionNote.setOnClickListener(
                new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        int position = (Integer) v.getTag();

                        ItineraryItem item = getItem(position);

                        FragmentManager fm = ((AppCompatActivity)getContext()).getSupportFragmentManager();
                        Note_view nv = (Note_view) fm.findFragmentById(R.id.fragment_note_view);

                        // A Note_view found in fragment_note_view is kept only when the article id
                        // is zero or negative. When none is found or the id is positive, a new one
                        // is built from the article id, type and container id.
                        if(nv == null || item.getArticle_id() > 0)
                            nv = Note_view.newInstance(item.getArticle_id(), item.getType(), getFragmentId());

                        FragmentTransaction ft = fm.beginTransaction();
                        ft.replace(getFragmentId(), nv);
                        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        // The back stack entry lets Back undo this replacement and return to the
                        // list.
                        ft.addToBackStack(null);
                        ft.commit();
                    }
                }
        );
    }

    /**
     * Rebound on every getView with the row's current item and holder. Each click builds a fresh
     * bottom sheet with three parts: a header holding the new itinerary button, a list of every
     * itinerary fed by ItineraryMenuAdapter, and an empty selectable footer. Taps on list rows
     * then go to registerItineraryClick.
     */
    private void registerItineraryIconClick(ImageView itineraryIcon, final View view, final ItineraryItem item, final ItineraryItemHolder holder)
    {
        /**
         * Boton de Agregar a itinerario
         * click para mostrar el menu de itinerarios
         */
        itineraryIcon.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {

                        // Looked up from the activity layout on each click, so the activity must
                        // contain a view with id bottomsheet.
                        bottomSheetLayout = (BottomSheetLayout) activity.findViewById(R.id.bottomsheet);

                        // Creamos el menu
                        LayoutInflater inflater = activity.getLayoutInflater();
                        View bottomSheetView = inflater.inflate(R.layout.itinerary_menu, bottomSheetLayout, false);
                        // The sheet is shown before its list is filled; the header, footer and
                        // adapter are attached to a view that is already on screen.
                        bottomSheetLayout.showWithSheetView(bottomSheetView);

                        itineraryList = (ListView)bottomSheetView.findViewById(R.id.itinerary_menu_list);

                        View header = inflater.inflate(R.layout.itinerary_menu_header, null, false);

                        // The header and footer are added before setAdapter, which older ListView
                        // versions require. The header takes position 0, so every itinerary row is
                        // shifted down by one.
                        itineraryList.addHeaderView(header);

                        /**
                         * Agrega click a la opcion de agregar itinerario
                         */

                        ImageView itineraryAdd = (ImageView) header.findViewById(R.id.itinerary_menu_header_add);

                        registerItineraryAddClick(itineraryAdd, item);

                        // mostramos la lista
                        ItineraryMenuAdapter adapter = new ItineraryMenuAdapter(activity, itineraries);

                        DatabaseHelper dbHelper = DatabaseHelper.getHelper(view.getContext());

                        // Obtenemos los itinerarios del articulo seleccionado para marcarlos
                        switch (item.getType())
                        {
                            case ATTRACTION:
                                RuntimeExceptionDao<Attraction, Integer> attractionDao = dbHelper.getAttractionDataDao();
                                Attraction attraction = attractionDao.queryForId(item.getArticle_id());

                                adapter.setAttraction(attraction);
                                break;
                            case LANDSCAPE:
                                RuntimeExceptionDao<Landscape, Integer> landscapeDao = dbHelper.getLandscapeDataDao();
                                Landscape landscape = landscapeDao.queryForId(item.getArticle_id());

                                adapter.setLandscape(landscape);
                                break;
                            case EVENT:
                                RuntimeExceptionDao<Event, Integer> eventDao = dbHelper.getEventDataDao();
                                Event event = eventDao.queryForId(item.getArticle_id());

                                adapter.setEvent(event);
                                break;
                        }


                        // A plain empty view appended as a selectable footer after the last
                        // itinerary.
                        itineraryList.addFooterView(new View(activity.getApplicationContext()), null, true);
                        itineraryList.setAdapter(adapter);

                        // Passes the snapshot the menu was built with, not a later reload, so a
                        // tap index refers to the list that is on screen.
                        registerItineraryClick(itineraryList, itineraries, item, holder);
                    }
                }
        );
    }

    /**
     * Shows an input dialog. On Crear it saves a new Itinerary with the typed name, puts the
     * article in it, dismisses the sheet, reloads the itineraries field and shows a toast.
     */
    private void registerItineraryAddClick(ImageView addItineraryBtn, final ItineraryItem item)
    {
        addItineraryBtn.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {

                        MessagesHelper.showDialogInput(activity, "Agregar itinerario", "Ingresa el nombre de tu nuevo itinerario",
                                "Nombre", "Crear", "Cancelar", new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Si se selecciona la opcion de Crear, agregar el itinerario a la lista
                                        EditText inputTemp = (EditText)((Dialog)dialog).findViewById(R.id.dialog_input);
                                        // The name is taken exactly as typed into the dialog's
                                        // dialog_input field.
                                        String name = inputTemp.getText().toString();

                                        Itinerary nuevoItinerario = new Itinerary(name);

                                        DatabaseHelper dbHelper = DatabaseHelper.getHelper(activity.getApplicationContext());
                                        RuntimeExceptionDao<Itinerary, Integer> itineraryDao = dbHelper.getItineraryDataDao();
                                        // Saved before the article is added, because
                                        // addToItinerary needs the new itinerary's id, which is
                                        // read from the object after createOrUpdate.
                                        itineraryDao.createOrUpdate(nuevoItinerario);

                                        // Una vez agregado el itinerario, colocar el articulo en el itinerario
                                        switch (item.getType())
                                        {
                                            // Each of these three types loads the article by id
                                            // and asks it to join the new itinerary; for any other
                                            // type only the new itinerary is saved.
                                            case ATTRACTION:
                                                RuntimeExceptionDao<Attraction, Integer> attractionDao = dbHelper.getAttractionDataDao();
                                                Attraction attraction = attractionDao.queryForId(item.getArticle_id());

                                                attraction.addToItinerary(activity.getApplicationContext(), nuevoItinerario.getId());
                                                break;
                                            case LANDSCAPE:
                                                RuntimeExceptionDao<Landscape, Integer> landscapeDao = dbHelper.getLandscapeDataDao();
                                                Landscape landscape = landscapeDao.queryForId(item.getArticle_id());

                                                landscape.addToItinerary(activity.getApplicationContext(), nuevoItinerario.getId());
                                                break;
                                            case EVENT:
                                                RuntimeExceptionDao<Event, Integer> eventDao = dbHelper.getEventDataDao();
                                                Event event = eventDao.queryForId(item.getArticle_id());

                                                event.addToItinerary(activity.getApplicationContext(), nuevoItinerario.getId());
                                                break;
                                        }

                                        bottomSheetLayout.dismissSheet();

                                        // Reloaded so the next menu includes the new itinerary;
                                        // the menu just dismissed was built on the older list.
                                        itineraries = itineraryDao.queryForAll();

                                        MessagesHelper.toastMainThread(activity, "Artículo agregado correctamente");
                                    }
                                }
                        );
                    }
                }
        );
    }

    /**
     * Handles a tap on a menu row. The itineraries parameter shadows the field and is the list the
     * open menu was built on. If the article is already in the tapped itinerary, a confirmation
     * dialog removes it; otherwise it is added at once.
     */
    private void registerItineraryClick(final ListView itineraryList, final List<Itinerary> itineraries,
                                        final ItineraryItem item, final ItineraryItemHolder holder)
    {
        /**
         * Agregar click a los itinerarios
         */
        itineraryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Position 0 is the header and does nothing here. For a tap on position 3, the
                // itinerary is itineraries.get(2).
                if(position > 0)
                {
                    final Itinerary selectedItinerary = itineraries.get(position - 1);

                    DatabaseHelper dbHelper = DatabaseHelper.getHelper(activity.getApplicationContext());

                    switch (item.getType())
                    {
                        case ATTRACTION:
                            RuntimeExceptionDao<Attraction, Integer> attractionDao = dbHelper.getAttractionDataDao();
                            final Attraction attraction = attractionDao.queryForId(item.getArticle_id());

                            // Si ya existe, mostrar un menu para eliminar del itinerario
                            if(attraction.inItinerary(activity.getApplicationContext(), selectedItinerary.getId(), dbHelper.getItineraryItemDataDao()))
                            {
                                MessagesHelper.showAlertDialog(activity, "Eliminar artículo",
                                        "¿Seguro desea eliminar el artículo del itinerario?", "Si", "No",
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // quitar articulo del itinerario
                                                attraction.removeFromItinerary(activity.getApplicationContext(), selectedItinerary.getId());

                                                bottomSheetLayout.dismissSheet();

                                                // The icon returns to the inactive drawable only
                                                // when hasItineraries reports that no itinerary is
                                                // left for the article.
                                                if(!attraction.hasItineraries())
                                                    holder.itineraryIcon.setImageResource(R.drawable.itinerary);

                                                // The row goes only when the article left the
                                                // itinerary this list shows.
                                                if(selectedItinerary.getId().equals(item.getItinerary().getId()))
                                                    remove(item);

                                                MessagesHelper.toastMainThread(activity, "Artículo eliminado correctamente");
                                            }
                                        }
                                );
                            }
                            else
                            {
                                // De lo contrario, agregarlo
                                attraction.addToItinerary(activity.getApplicationContext(), selectedItinerary.getId());
                                // After an add, the row's icon is set active; an add never removes
                                // the row.
                                holder.itineraryIcon.setImageResource(R.drawable.itinerary_active);

                                bottomSheetLayout.dismissSheet();

                                MessagesHelper.toastMainThread(activity, "Artículo agregado correctamente");
                            }
                            break;
                        // Same flow as for attractions, using the landscape table.
                        case LANDSCAPE:
                            RuntimeExceptionDao<Landscape, Integer> landscapeDao = dbHelper.getLandscapeDataDao();
                            final Landscape landscape = landscapeDao.queryForId(item.getArticle_id());

                            // Si ya existe, mostrar un menu para eliminar del itinerario
                            if(landscape.inItinerary(activity.getApplicationContext(), selectedItinerary.getId(), dbHelper.getItineraryItemDataDao()))
                            {
                                MessagesHelper.showAlertDialog(activity, "Eliminar artículo",
                                        "¿Seguro desea eliminar el artículo del itinerario?", "Si", "No",
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // quitar articulo del itinerario
                                                landscape.removeFromItinerary(activity.getApplicationContext(), selectedItinerary.getId());

                                                bottomSheetLayout.dismissSheet();

                                                // Same rules as for attractions: the inactive icon
                                                // appears only when no itinerary is left, and the
                                                // row goes only when the removal was from the
                                                // itinerary this list shows.
                                                if(!landscape.hasItineraries())
                                                    holder.itineraryIcon.setImageResource(R.drawable.itinerary);

                                                if(selectedItinerary.getId().equals(item.getItinerary().getId()))
                                                    remove(item);

                                                MessagesHelper.toastMainThread(activity, "Artículo eliminado correctamente");
                                            }
                                        }
                                );
                            }
                            else
                            {
                                // De lo contrario, agregarlo
                                landscape.addToItinerary(activity.getApplicationContext(), selectedItinerary.getId());
                                holder.itineraryIcon.setImageResource(R.drawable.itinerary_active);

                                bottomSheetLayout.dismissSheet();

                                MessagesHelper.toastMainThread(activity, "Artículo agregado correctamente");
                            }
                            break;
                        // Same flow again, using the event table.
                        case EVENT:
                            RuntimeExceptionDao<Event, Integer> eventDao = dbHelper.getEventDataDao();
                            final Event event = eventDao.queryForId(item.getArticle_id());

                            // Si ya existe, mostrar un menu para eliminar del itinerario
                            if(event.inItinerary(activity.getApplicationContext(), selectedItinerary.getId(), dbHelper.getItineraryItemDataDao()))
                            {
                                MessagesHelper.showAlertDialog(activity, "Eliminar artículo",
                                        "¿Seguro desea eliminar el artículo del itinerario?", "Si", "No",
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // quitar articulo del itinerario
                                                event.removeFromItinerary(activity.getApplicationContext(), selectedItinerary.getId());

                                                bottomSheetLayout.dismissSheet();

                                                if(!event.hasItineraries())
                                                    holder.itineraryIcon.setImageResource(R.drawable.itinerary);

                                                if(selectedItinerary.getId().equals(item.getItinerary().getId()))
                                                    remove(item);

                                                MessagesHelper.toastMainThread(activity, "Artículo eliminado correctamente");
                                            }
                                        }
                                );
                            }
                            else
                            {
                                // De lo contrario, agregarlo
                                event.addToItinerary(activity.getApplicationContext(), selectedItinerary.getId());
                                holder.itineraryIcon.setImageResource(R.drawable.itinerary_active);

                                bottomSheetLayout.dismissSheet();

                                MessagesHelper.toastMainThread(activity, "Artículo agregado correctamente");
                            }
                            break;
                    }

                    // Runs right after the switch for every tapped itinerary, whether the article
                    // was added or a removal dialog was opened.
                    notifyDataSetChanged();

                    RuntimeExceptionDao<Itinerary, Integer> itineraryDao = dbHelper.getItineraryDataDao();
                    // Qualified with the class name because the parameter of the same name shadows
                    // the field; this updates the list that later menus start from.
                    ItineraryItemAdapter.this.itineraries = itineraryDao.queryForAll();
                }
            }
        });
    }

    /**
     * Container id used both as the fragment container to replace and as an argument to
     * Note_view.newInstance.
     */
    private Integer getFragmentId() {
        return fragmentId;
    }


    /**
     * One holder per inflated row, stored as its tag, so that rebinding skips findViewById. img
     * keeps the File last loaded into artImg for downloaded articles.
     */
    static class ItineraryItemHolder
    {
        TextView artTitle;
        File img;
        ImageView artImg;
        ImageView noteIcon;
        ImageView favIcon;
        ImageView itineraryIcon;
        ImageView attractionHighlighted;
    }
}
