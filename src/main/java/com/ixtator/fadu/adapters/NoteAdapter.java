/*
 * Binds each saved Note to a list row that shows its title, thumbnail, favorite toggle and
 * itinerary toggle, and lets the user act on that note from the row. Rows are inflated once, get a
 * NoteHolder and three click listeners, and on every bind the row position is written into the
 * icons' tags, so listeners attached at inflation always resolve the note the row currently shows.
 * The favorite toggle writes both the Favorite table and the article's own id_favorite column, and
 * the note icon swaps a Note_view into the fragment container. The itinerary icon opens a bottom
 * sheet whose header creates an itinerary and whose rows add or remove the article. The shared
 * itineraries field is read in the constructor and reloaded after itinerary actions, so the next
 * sheet opened lists current data.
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
import com.ixtator.fadu.classes.Note;
import com.ixtator.fadu.fragments.Note_view;
import com.ixtator.fadu.helpers.ArticlesHelper;
import com.ixtator.fadu.helpers.DatabaseHelper;
import com.ixtator.fadu.helpers.MessagesHelper;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.sql.SQLException;
import java.util.List;

/**
 * Adapter over Note objects; getContext() is cast to AppCompatActivity in the constructor and
 * listeners, so it must be built with that activity as context.
 */
public class NoteAdapter extends ArrayAdapter<Note> {
    /**
     * Itineraries listed in the bottom sheet; loaded once in the constructor and replaced after a
     * create, add or remove so sheets opened later include new itineraries.
     */
    private List<Itinerary> itineraries;
    private Activity activity;
    /**
     * Assigned each time the itinerary sheet opens; the dialog and row callbacks use it to dismiss
     * the sheet, so they depend on a sheet having been shown first.
     */
    private BottomSheetLayout bottomSheetLayout;
    /**
     * List view inside the most recently opened sheet; reassigned on every opening because each
     * opening inflates a new sheet.
     */
    private ListView itineraryList;
    /**
     * Id of the container view that the note icon replaces with a Note_view; it is also handed to
     * Note_view.newInstance.
     */
    private Integer fragmentId;

    /**
     * DAOs fetched once here and reused by getView on every bind to load the note's article and
     * its country's download state.
     */
    RuntimeExceptionDao<Country, Integer> countryDao;
    RuntimeExceptionDao<Attraction, Integer> attractionDao;
    RuntimeExceptionDao<Landscape, Integer> landscapeDao;
    RuntimeExceptionDao<Event, Integer> eventDao;
    RuntimeExceptionDao<City, Integer> cityDao;
    RuntimeExceptionDao<Author, Integer> authorDao;

    public NoteAdapter(Context context, List<Note> objects, Integer fragmentId)
    {
        super(context, R.layout.article_list_item, objects);

        this.fragmentId = fragmentId;
        // Throws ClassCastException if the adapter is created with a context that is not an
        // AppCompatActivity.
        activity = (AppCompatActivity) getContext();

        DatabaseHelper dbHelper = DatabaseHelper.getHelper(activity.getApplicationContext());
        RuntimeExceptionDao<Itinerary, Integer> itineraryDao = dbHelper.getItineraryDataDao();
        // All itineraries are read once; the sheet shows this list until an itinerary action
        // reloads it.
        itineraries = itineraryDao.queryForAll();

        countryDao = dbHelper.getCountryDataDao();
        attractionDao = dbHelper.getAttractionDataDao();
        landscapeDao = dbHelper.getLandscapeDataDao();
        eventDao = dbHelper.getEventDataDao();
        cityDao = dbHelper.getCityDataDao();
        authorDao = dbHelper.getAuthorDataDao();
    }

    /**
     * Reuses rows through NoteHolder, then binds title, favorite state, itinerary state and image
     * from the note at this position.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View noteItemView = convertView;
        Note currentNote = getItem(position);
        NoteHolder holder;

        // A new row caches its view references and gets its listeners exactly once; a recycled row
        // keeps both, which is why listeners read the position from the icon tags instead of
        // capturing it.
        if(noteItemView == null)
        {
            noteItemView = LayoutInflater.from(getContext()).inflate(R.layout.article_list_item, parent, false);
            holder = new NoteHolder();

            holder.noteTitle = (TextView) noteItemView.findViewById(R.id.article_list_item_title);
            holder.noteImg = (ImageView) noteItemView.findViewById(R.id.article_list_item_image);
            holder.favIcon = (ImageView) noteItemView.findViewById(R.id.article_list_item_favorite);
            holder.noteIcon = (ImageView) noteItemView.findViewById(R.id.article_list_item_note);
            holder.itineraryIcon = (ImageView) noteItemView.findViewById(R.id.article_list_item_itinerary);

            registerFavIconClick(holder.favIcon, noteItemView);
            registerNoteIconClick(holder.noteIcon);
            registerItineraryIconClick(holder.itineraryIcon, noteItemView, holder);

            noteItemView.setTag(holder);
        }
        else
        {
            holder = (NoteHolder)noteItemView.getTag();
        }

        holder.noteTitle.setText(currentNote.getTitle());

        // A non-null id_favorite marks the article as a favorite; the favorite listener keeps this
        // field in step with the database.
        if(currentNote.getId_favorite() != null)
        {
            holder.favIcon.setImageResource(R.drawable.favorite_active);
        }
        else
        {
            holder.favIcon.setImageResource(R.drawable.favorite);
        }

        // Only these three types can belong to an itinerary, matching the three types the sheet
        // handlers load; GONE removes the icon from the layout for all other types.
        if(currentNote.getType() == Article.ArticleType.ATTRACTION
                || currentNote.getType() == Article.ArticleType.LANDSCAPE
                || currentNote.getType() == Article.ArticleType.EVENT)
        {
            holder.itineraryIcon.setVisibility(View.VISIBLE);

            if(currentNote.hasItinerary())
            {
                holder.itineraryIcon.setImageResource(R.drawable.itinerary_active);
            }
            else
            {
                holder.itineraryIcon.setImageResource(R.drawable.itinerary);
            }
        }
        else
        {
            holder.itineraryIcon.setVisibility(View.GONE);
        }

        // Tags are refreshed on every bind so the inflation-time listeners read the current note;
        // a row built for position 2 and recycled for position 9 makes a tap act on note 9.
        holder.noteIcon.setTag(Integer.valueOf(position));
        holder.favIcon.setTag(Integer.valueOf(position));
        holder.itineraryIcon.setTag(Integer.valueOf(position));

        // Stays true for any type the switch below does not handle, so such notes load their own
        // image.
        boolean is_downloaded = true;

        // Cancels a pending load from the row's previous note so a slow image cannot land in the
        // recycled row after the new one.
        Picasso.with(getContext()).cancelRequest(holder.noteImg);

        // Each branch loads the article by the note's article_id from the DAO for its type and
        // takes the download state from its country.
        switch(currentNote.getType())
        {
            case COUNTRY:
                Country country = countryDao.queryForId(currentNote.getArticle_id());
                is_downloaded = country.isDownloaded();
                break;
            case CITY:
                City city = cityDao.queryForId(currentNote.getArticle_id());
                // The country is a foreign reference; refresh reloads its columns from the
                // database so isDownloaded reflects the stored row.
                countryDao.refresh(city.getCountry());
                is_downloaded = city.getCountry().isDownloaded();
                break;
            case AUTHOR:
                Author author = authorDao.queryForId(currentNote.getArticle_id());
                countryDao.refresh(author.getCountry());
                is_downloaded = author.getCountry().isDownloaded();
                break;
            case ATTRACTION:
                Attraction attraction = attractionDao.queryForId(currentNote.getArticle_id());
                countryDao.refresh(attraction.getCountry());
                is_downloaded = attraction.getCountry().isDownloaded();
                break;
            case LANDSCAPE:
                Landscape landscape = landscapeDao.queryForId(currentNote.getArticle_id());

                // A landscape can span several countries and counts as downloaded only if every
                // one is; with A downloaded and B not, the loop refreshes A, reaches B, sets false
                // and stops. An empty list leaves the value true.
                List<Country> countries = landscape.getCountries(getContext());

                for(Country c: countries)
                {
                    countryDao.refresh(c);

                    if(!c.isDownloaded())
                    {
                        is_downloaded = false;
                        break;
                    }
                }

                break;
            case EVENT:
                Event event = eventDao.queryForId(currentNote.getArticle_id());
                countryDao.refresh(event.getCountry());
                is_downloaded = event.getCountry().isDownloaded();
                break;
        }

        // Downloaded notes show their local image file; otherwise the not_downloaded drawable is
        // shown, with no_foto as placeholder in both cases.
        if(is_downloaded)
        {
            // A null image path gives a null file rather than a File built from null; holder.img
            // keeps the file last requested for this row.
            holder.img = currentNote.getImg() != null ? new File(currentNote.getImg()) : null;

            Picasso.with(getContext()).load(holder.img).placeholder(R.drawable.no_foto).into(holder.noteImg);
        }
        else
        {
            Picasso.with(getContext()).load(R.drawable.not_downloaded).placeholder(R.drawable.no_foto).into(holder.noteImg);
        }

        return noteItemView;
    }

    /**
     * Toggles favorite state for the tapped row's note. The captured view is the row, whose tag
     * yields the holder, while the tapped icon's tag yields the current position.
     */
    private void registerFavIconClick(ImageView favImg, final View view)
    {
        favImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                try
                {
                    NoteHolder holder = (NoteHolder)view.getTag();
                    int position = (int) v.getTag();
                    Note currentNote = getItem(position);

                    DatabaseHelper dbHelper = DatabaseHelper.getHelper(view.getContext());
                    RuntimeExceptionDao<Favorite, Integer> favoriteDao = dbHelper.getFavoriteDataDao();
                    // Feedback drawable for a removal; replaced by the active variant when a
                    // favorite is added.
                    Integer drawable = R.drawable.favorite_large;
                    UpdateBuilder qb = null;

                    // id_favorite lives on the article's own table, so the update builder is taken
                    // from the DAO that matches the note's type.
                    switch(currentNote.getType())
                    {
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

                    // Removal deletes the Favorite row, clears id_favorite on the article whose id
                    // equals article_id, then clears the in-memory note so later binds show the
                    // inactive icon.
                    if (currentNote.getId_favorite() != null)
                    {
                        favoriteDao.deleteById(currentNote.getId_favorite());
                        qb.updateColumnValue("id_favorite", null);
                        qb.where().eq("id", currentNote.getArticle_id());
                        qb.update();
                        currentNote.setId_favorite(null);
                    }
                    else
                    {
                        // The Favorite is persisted first so its id can then be written into the
                        // article's id_favorite column and into the note.
                        Favorite fav = new Favorite(currentNote.getType(), currentNote.getArticle_id());
                        favoriteDao.createOrUpdate(fav);
                        qb.updateColumnValue("id_favorite", fav.getId());
                        qb.where().eq("id", currentNote.getArticle_id());
                        qb.update();
                        currentNote.setId_favorite(fav.getId());
                        drawable = R.drawable.favorite_active_large;
                    }

                    holder.favIcon.setImageResource(drawable);
                    // Rebinding the rows re-derives every favorite icon from the updated
                    // id_favorite values.
                    notifyDataSetChanged();
                    final Activity activity = (AppCompatActivity)getContext();
                    ArticlesHelper.showFavIcon(activity, view, drawable);
                }
                catch (SQLException e)
                {
                    // Only SQLException from the builder calls is caught; it is printed and the
                    // remaining steps of the handler are skipped.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Opens the note's detail by replacing the fragmentId container with a Note_view for the
     * article id and type, recorded on the back stack.
     */
    private void registerNoteIconClick(ImageView noteImg)
    {
        noteImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                int position = (int) v.getTag();
                Note item = getItem(position);

                FragmentManager fm = ((AppCompatActivity)getContext()).getSupportFragmentManager();

                // A new Note_view is built when none is found in the manager or when the note's
                // article id is positive; otherwise the fragment found here is reused.
                Note_view nv = (Note_view) fm.findFragmentById(R.id.fragment_note_view);

                if(nv == null || item.getArticle_id() > 0)
                {
                    nv = Note_view.newInstance(item.getArticle_id(), item.getType(), getFragmentId());
                }

                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(getFragmentId(), nv);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                // The back stack entry lets Back return to the list that was replaced.
                ft.addToBackStack(null);
                ft.commit();
            }
        });
    }

    /**
     * Builds a new itinerary sheet on every tap: a header with an add button, one row per cached
     * itinerary and an empty footer. The article is loaded for the note's type and handed to
     * ItineraryMenuAdapter, and the header and row listeners receive the note and this row's
     * holder so they can update its icon.
     */
    private void registerItineraryIconClick(ImageView attrItinerary, final View view, final NoteHolder holder)
    {
        attrItinerary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                //La vista puede reciclarse, así que obtengo la nota actual a partir de su posición
                final Note note = getItem((int) v.getTag());

                //Creo y muestro el Bottom Sheet de itinerarios
                bottomSheetLayout = (BottomSheetLayout)activity.findViewById(R.id.bottomsheet);

                LayoutInflater inflater = activity.getLayoutInflater();
                // Inflated against the bottom sheet for layout parameters but not attached;
                // showWithSheetView attaches and displays it.
                View bottomSheetView = inflater.inflate(R.layout.itinerary_menu, bottomSheetLayout, false);

                bottomSheetLayout.showWithSheetView(bottomSheetView);

                //Obtengo la lista de itinerarios del Bottom Sheet
                itineraryList = (ListView)bottomSheetView.findViewById(R.id.itinerary_menu_list);

                //Proceso el header del Bottom Sheet
                View header = inflater.inflate(R.layout.itinerary_menu_header, null, false);
                // The header occupies list position 0, which is why the row click handler
                // subtracts one from the position.
                itineraryList.addHeaderView(header);

                ImageView itineraryAdd = (ImageView)header.findViewById(R.id.itinerary_menu_header_add);
                // The add button needs the note and holder to attach the article to the new
                // itinerary and mark the row.
                registerItineraryAddClick(itineraryAdd, note, holder);

                //Creo y cargo un adapter en la lista
                ItineraryMenuAdapter adapter = new ItineraryMenuAdapter(activity, itineraries);

                DatabaseHelper dbHelper = DatabaseHelper.getHelper(view.getContext());

                //Le paso el artículo actual al adapter
                switch(note.getType())
                {
                    case ATTRACTION:
                        RuntimeExceptionDao<Attraction, Integer> attractionDao = dbHelper.getAttractionDataDao();
                        Attraction attraction = attractionDao.queryForId(note.getArticle_id());
                        adapter.setAttraction(attraction);
                        break;
                    case LANDSCAPE:
                        RuntimeExceptionDao<Landscape, Integer> landscapeDao = dbHelper.getLandscapeDataDao();
                        Landscape landscape = landscapeDao.queryForId(note.getArticle_id());
                        adapter.setLandscape(landscape);
                        break;
                    case EVENT:
                        RuntimeExceptionDao<Event, Integer> eventDao = dbHelper.getEventDataDao();
                        Event event = eventDao.queryForId(note.getArticle_id());
                        adapter.setEvent(event);
                        break;
                }


                //Agrego un footer vacío al final de la lista
                itineraryList.addFooterView(new View(activity.getApplicationContext()), null, true);
                // Header and footer are added before setAdapter, an order older Android versions
                // require for ListView.
                itineraryList.setAdapter(adapter);

                //Registro el evento onItemClick en la lista
                registerItineraryClick(itineraryList, itineraries, note, holder);
            }
        });
    }

    /**
     * Header add button: asks for a name, creates an Itinerary, adds the note's article to it,
     * marks the row icon active, dismisses the sheet and reloads the cached itineraries.
     */
    private void registerItineraryAddClick(ImageView addItineraryBtn, final Note note, final NoteHolder holder)
    {
        addItineraryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                //Creo y muestro un cuadro de diálogo con un campo de texto input
                MessagesHelper.showDialogInput(
                        activity,
                        "Agregar itinerario",
                        "Ingresa el nombre de tu nuevo itinerario",
                        "Nombre",
                        "Crear",
                        "Cancelar",
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                //Obtengo el texto ingresado por el usuario en el diálogo
                                EditText inputTemp = (EditText)((Dialog)dialog).findViewById(R.id.dialog_input);
                                // The name is used exactly as entered in the dialog's input field.
                                String name = inputTemp.getText().toString();

                                //Creo un nuevo itinerario y lo persisto en la BD
                                Itinerary nuevoItinerario = new Itinerary(name);
                                DatabaseHelper dbHelper = DatabaseHelper.getHelper(activity.getApplicationContext());
                                RuntimeExceptionDao<Itinerary, Integer> itineraryDao = dbHelper.getItineraryDataDao();
                                // The itinerary is persisted before the switch so its id is
                                // available to addToItinerary.
                                itineraryDao.createOrUpdate(nuevoItinerario);

                                //Agrego el artículo al itinerario recién creado
                                switch(note.getType())
                                {
                                    case ATTRACTION:
                                        RuntimeExceptionDao<Attraction, Integer> attractionDao = dbHelper.getAttractionDataDao();
                                        Attraction attraction = attractionDao.queryForId(note.getArticle_id());
                                        attraction.addToItinerary(activity.getApplicationContext(), nuevoItinerario.getId());
                                        break;
                                    case LANDSCAPE:
                                        RuntimeExceptionDao<Landscape, Integer> landscapeDao = dbHelper.getLandscapeDataDao();
                                        Landscape landscape = landscapeDao.queryForId(note.getArticle_id());
                                        landscape.addToItinerary(activity.getApplicationContext(), nuevoItinerario.getId());
                                        break;
                                    case EVENT:
                                        RuntimeExceptionDao<Event, Integer> eventDao = dbHelper.getEventDataDao();
                                        Event event = eventDao.queryForId(note.getArticle_id());
                                        event.addToItinerary(activity.getApplicationContext(), nuevoItinerario.getId());
                                        break;
                                }
                                // The icon is set on the captured holder directly, without waiting
                                // for a rebind of the list.
                                holder.itineraryIcon.setImageResource(R.drawable.itinerary_active);

                                //Oculto el Bottom Sheet
                                bottomSheetLayout.dismissSheet();

                                //Vuelvo a obtener la lista de itinerarios para que se refresque la lista
                                itineraries = itineraryDao.queryForAll();

                                MessagesHelper.toastMainThread(activity, "Artículo agregado correctamente");
                            }
                        });
            }
        });
    }

    /**
     * Row clicks toggle the article's membership in the tapped itinerary. The itineraries
     * parameter is the list this sheet was built from, so positions keep matching the rows shown
     * even after the shared field is reloaded.
     */
    private void registerItineraryClick(final ListView itineraryList, final List<Itinerary> itineraries, final Note note, final NoteHolder holder)
    {
        itineraryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                //Si se clickea un elemento del bottom sheet que no pertenezca al header
                if(position > 0)
                {
                    // The header shifts rows by one, so position 3 selects itineraries.get(2).
                    final Itinerary selectedItinerary = itineraries.get(position - 1);

                    DatabaseHelper dbHelper = DatabaseHelper.getHelper(activity.getApplicationContext());

                    // The same flow repeats for each type: a membership check through the
                    // itinerary item DAO, a confirmation dialog before removal, and a direct add
                    // otherwise.
                    switch(note.getType())
                    {
                        case ATTRACTION:
                            RuntimeExceptionDao<Attraction, Integer> attractionDao = dbHelper.getAttractionDataDao();
                            final Attraction attraction = attractionDao.queryForId(note.getArticle_id());

                            //Si el artículo ya está agregado al itinerario seleccionado
                            if(attraction.inItinerary(activity.getApplicationContext(), selectedItinerary.getId(), dbHelper.getItineraryItemDataDao()))
                            {
                                //Creo y muestro un dialogo de confirmación, y si se confirma la elección se elimina el artículo del itinerario
                                MessagesHelper.showAlertDialog(
                                        activity,
                                        "Eliminar artículo",
                                        "¿Seguro desea eliminar el artículo del itinerario?",
                                        "Si",
                                        "No",
                                        new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                // Removal happens only after the user confirms, and
                                                // the sheet is dismissed in this callback, after the
                                                // removal.
                                                attraction.removeFromItinerary(activity.getApplicationContext(), selectedItinerary.getId());

                                                bottomSheetLayout.dismissSheet();

                                                // The icon returns to inactive only when the
                                                // attraction belongs to no itinerary any more;
                                                // otherwise it stays active.
                                                if(!attraction.hasItineraries())
                                                {
                                                    holder.itineraryIcon.setImageResource(R.drawable.itinerary);
                                                }

                                                MessagesHelper.toastMainThread(activity, "Artículo eliminado correctamente");
                                            }
                                        });
                            }
                            else
                            {
                                // Adding needs no confirmation and takes effect at once.
                                attraction.addToItinerary(activity.getApplicationContext(), selectedItinerary.getId());

                                holder.itineraryIcon.setImageResource(R.drawable.itinerary_active);

                                //Oculto el Bottom Sheet
                                bottomSheetLayout.dismissSheet();

                                MessagesHelper.toastMainThread(activity, "Artículo agregado correctamente");
                            }
                            break;
                        case LANDSCAPE:
                            RuntimeExceptionDao<Landscape, Integer> landscapeDao = dbHelper.getLandscapeDataDao();
                            // Loaded by the note's article id; the removal callback below captures
                            // this instance.
                            final Landscape landscape = landscapeDao.queryForId(note.getArticle_id());

                            //Si el artículo ya está agregado al itinerario seleccionado
                            if(landscape.inItinerary(activity.getApplicationContext(), selectedItinerary.getId(), dbHelper.getItineraryItemDataDao()))
                            {
                                //Creo y muestro un dialogo de confirmación, y si se confirma la elección se elimina el artículo del itinerario
                                MessagesHelper.showAlertDialog(
                                        activity,
                                        "Eliminar artículo",
                                        "¿Seguro desea eliminar el artículo del itinerario?",
                                        "Si",
                                        "No",
                                        new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                landscape.removeFromItinerary(activity.getApplicationContext(), selectedItinerary.getId());

                                                bottomSheetLayout.dismissSheet();

                                                // Icon reset only when the landscape is in no
                                                // itinerary after removal.
                                                if(!landscape.hasItineraries())
                                                {
                                                    holder.itineraryIcon.setImageResource(R.drawable.itinerary);
                                                }

                                                MessagesHelper.toastMainThread(activity, "Artículo eliminado correctamente");
                                            }
                                        });
                            }
                            else
                            {
                                landscape.addToItinerary(activity.getApplicationContext(), selectedItinerary.getId());

                                holder.itineraryIcon.setImageResource(R.drawable.itinerary_active);

                                //Oculto el Bottom Sheet
                                bottomSheetLayout.dismissSheet();

                                MessagesHelper.toastMainThread(activity, "Artículo agregado correctamente");
                            }
                            break;
                        case EVENT:
                            RuntimeExceptionDao<Event, Integer> eventDao = dbHelper.getEventDataDao();
                            // Loaded by the note's article id; the removal callback below captures
                            // this instance.
                            final Event event = eventDao.queryForId(note.getArticle_id());

                            //Si el artículo ya está agregado al itinerario seleccionado
                            if(event.inItinerary(activity.getApplicationContext(), selectedItinerary.getId(), dbHelper.getItineraryItemDataDao()))
                            {
                                //Creo y muestro un dialogo de confirmación, y si se confirma la elección se elimina el artículo del itinerario
                                MessagesHelper.showAlertDialog(
                                        activity,
                                        "Eliminar artículo",
                                        "¿Seguro desea eliminar el artículo del itinerario?",
                                        "Si",
                                        "No",
                                        new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                event.removeFromItinerary(activity.getApplicationContext(), selectedItinerary.getId());

                                                bottomSheetLayout.dismissSheet();

                                                // Icon reset only when the event is in no itinerary
                                                // after removal.
                                                if(!event.hasItineraries())
                                                {
                                                    holder.itineraryIcon.setImageResource(R.drawable.itinerary);
                                                }

                                                MessagesHelper.toastMainThread(activity, "Artículo eliminado correctamente");
                                            }
                                        });
                            }
                            else
                            {
                                event.addToItinerary(activity.getApplicationContext(), selectedItinerary.getId());

                                holder.itineraryIcon.setImageResource(R.drawable.itinerary_active);

                                //Oculto el Bottom Sheet
                                bottomSheetLayout.dismissSheet();

                                MessagesHelper.toastMainThread(activity, "Artículo agregado correctamente");
                            }
                            break;
                    }

                    //Vuelvo a obtener la lista de itinerarios para que se refresque la lista
                    RuntimeExceptionDao<Itinerary, Integer> itineraryDao = dbHelper.getItineraryDataDao();
                    NoteAdapter.this.itineraries = itineraryDao.queryForAll();
                }
            }
        });
    }

    private Integer getFragmentId() { return fragmentId; }

    /**
     * View references cached per row in the row's tag, so binds avoid repeated findViewById
     * lookups.
     */
    static class NoteHolder
    {
        TextView noteTitle;
        ImageView noteImg;
        ImageView favIcon;
        ImageView noteIcon;
        /**
         * Shown only for types that can join an itinerary; its drawable shows whether the note has
         * any.
         */
        ImageView itineraryIcon;

        /**
         * File last requested for this row's image; null when the note has no image path.
         */
        File img;
    }
}
