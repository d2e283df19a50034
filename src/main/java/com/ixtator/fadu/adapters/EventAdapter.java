/*
 * Binds a list of Event records to list rows that show the event's name, a date, an image loaded
 * through Picasso, and note, favourite and itinerary icons. Each icon's active state follows the
 * event's note, favourite id and itinerary links. Each row caches its child views in an
 * EventHolder kept as the row's tag, and the note and favourite icons carry the event id and the
 * list position as tags, which the click listeners read back at click time. A note click swaps a
 * Note_view fragment into the container whose id is held in fr, and a favourite click creates or
 * deletes a Favorite row through ORMLite DAOs. An itinerary click opens a bottom sheet over the
 * cached itinerary list, where the event can be added to an itinerary, removed from one, or added
 * to a newly created one.
 */
package com.ixtator.fadu.adapters;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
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
import com.ixtator.fadu.R;
import com.ixtator.fadu.classes.Article;
import com.ixtator.fadu.classes.Country;
import com.ixtator.fadu.classes.Event;
import com.ixtator.fadu.classes.Favorite;
import com.ixtator.fadu.classes.Itinerary;
import com.ixtator.fadu.fragments.Note_view;
import com.ixtator.fadu.helpers.ArticlesHelper;
import com.ixtator.fadu.helpers.DatabaseHelper;
import com.ixtator.fadu.helpers.FileHelper;
import com.ixtator.fadu.helpers.MessagesHelper;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

public class EventAdapter extends ArrayAdapter<Event> {
    /**
     * Id of the container view that the note fragment replaces; it is also handed to
     * Note_view.newInstance.
     */
    private Integer fr;
    private BottomSheetLayout bottomSheetLayout;
    /**
     * Snapshot of every itinerary, loaded in the constructor and reloaded after each create or
     * select in the bottom sheet; it backs the itinerary menu.
     */
    private List<Itinerary> itineraries;
    private Activity activity;
    /**
     * Used to refresh an event's country before the image file path is built from it.
     */
    private RuntimeExceptionDao<Country, Integer> countryDao;
    /**
     * List inside the most recently opened bottom sheet; replaced each time a sheet opens.
     */
    private ListView itineraryList;

    public Integer getFragment() {
        return fr;
    }

    public void setFragment(Integer fr) {
        this.fr = fr;
    }

    public EventAdapter(final Context context, List<Event> eventList, Integer fr) {
        super(context, R.layout.events_list_item, eventList);
        this.setFragment(fr);
        // The context must be an AppCompatActivity, or this cast throws a ClassCastException; the
        // listeners below cast it the same way.
        this.activity = (AppCompatActivity) this.getContext();
        DatabaseHelper dbHelper = DatabaseHelper.getHelper(this.activity.getApplicationContext());
        RuntimeExceptionDao<Itinerary, Integer> itineraryDao = dbHelper.getItineraryDataDao();
        this.countryDao = dbHelper.getCountryDataDao();
        this.itineraries = itineraryDao.queryForAll();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Note and favourite listeners are attached only when a row is first inflated, so they
        // take per-row data from tags refreshed on every bind rather than from captured variables.
        final EventHolder holder;
        View eventItemView = convertView;

        final Event currentEvent = getItem(position);
        if (eventItemView == null) {
            eventItemView = LayoutInflater.from(getContext()).inflate(
                    R.layout.events_list_item, parent, false);
            holder = new EventHolder();
            holder.eventName = (TextView) eventItemView.findViewById(R.id.events_list_item_name);
            holder.eventImg = (ImageView) eventItemView.findViewById(R.id.events_list_item_image);
            holder.eventNote = (ImageView) eventItemView.findViewById(R.id.events_list_item_note);
            holder.eventDate = (TextView) eventItemView.findViewById(R.id.events_list_item_date);

            holder.eventNote.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unboxes the Integer event id stored on the icon during the latest bind.
                    int event_id = (int) v.getTag();

                    FragmentManager fm = ((AppCompatActivity) EventAdapter.this.getContext()).getSupportFragmentManager();
                    Note_view nv = (Note_view) fm.findFragmentById(R.id.events_list_item_note);
                    // An existing fragment is reused only when it shows this event.
                    if (nv == null || event_id < 0 || nv.getArticleId() != event_id || nv.getType() != Article.ArticleType.EVENT) {
                        nv = Note_view.newInstance(event_id, Article.ArticleType.EVENT, getFragment());
                    }

                    FragmentTransaction ft = fm.beginTransaction();
                    // Adding to the back stack lets the back button return from the note to the
                    // list.
                    ft.replace(getFragment(), nv);
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    ft.addToBackStack(null);
                    ft.commit();
                }
            });

            holder.eventFav = (ImageView) eventItemView.findViewById(R.id.events_list_item_favorite);
            holder.eventItinerary = (ImageView) eventItemView.findViewById(R.id.events_list_item_itinerary);
            eventItemView.setTag(holder);

            // Registered once per inflated row; the position it acts on comes from the icon's tag
            // at click time.
            registerEventFavClick(holder.eventFav, eventItemView);

        } else {
            holder = (EventHolder) eventItemView.getTag();
        }

        final View view = eventItemView;

        if (currentEvent.getNote() != null) {
            holder.eventNote.setImageResource(R.drawable.note_active);
        } else {
            holder.eventNote.setImageResource(R.drawable.note);
        }

        if (currentEvent.getId_favorite() != null) {
            holder.eventFav.setImageResource(R.drawable.favorite_active);
        } else {
            holder.eventFav.setImageResource(R.drawable.favorite);
        }

        if (currentEvent.hasItineraries()) {
            holder.eventItinerary.setImageResource(R.drawable.itinerary_active);
        } else {
            holder.eventItinerary.setImageResource(R.drawable.itinerary);
        }

        // Registered on every bind, not just on inflation, because this listener captures the
        // event and the holder; the new listener replaces the one from the row's earlier use.
        registerEventItineraryClick(holder.eventItinerary, view, currentEvent, holder);

        holder.eventNote.setTag(currentEvent.getId());
        // For a recycled row bound to position 7 the tag becomes 7, so a favourite click toggles
        // getItem(7) and not the row's former item.
        holder.eventFav.setTag(position);

        // Day and month print as two-digit numbers and the year as four digits, separated by
        // slashes.
        DateFormat dftotext = new SimpleDateFormat("dd/MM/yyyy");

        // Cleared first, as a recycled row still shows the date of the event it showed before.
        holder.eventDate.setText("");
        if (currentEvent.getDate() != null) {
            String dateString = dftotext.format(currentEvent.getDate());
            if (dftotext.format(currentEvent.getDate()) != "0000-00-00") {
                holder.eventDate.setText(dateString);
            }
        }

        holder.eventName.setText(currentEvent.getEventName());

        // A main image given as the text "null", in any case, is treated the same as no image.
        if (currentEvent.getMain_image() != null && !currentEvent.getMain_image().equalsIgnoreCase("null")) {
            // Cancels any pending load for this recycled ImageView, so a slow image from the row's
            // earlier item cannot land after this one.
            Picasso.with(eventItemView.getContext()).cancelRequest(holder.eventImg);
            // An ORMLite foreign field may carry only its id, so the country is refreshed to fill
            // its fields before FileHelper uses it.
            this.countryDao.refresh(currentEvent.getCountry());
            holder.img = FileHelper.getStorageFile(this.getContext(), currentEvent.getCountry(), Article.ArticleType.EVENT, currentEvent.getMain_image());
            Picasso.with(eventItemView.getContext()).load(holder.img).placeholder(R.drawable.no_foto).into(holder.eventImg);
        } else {
            Picasso.with(eventItemView.getContext()).load(R.drawable.no_foto).into(holder.eventImg);
        }

        return eventItemView;
    }

    /**
     * Builds the path from the external storage root, the storageDir string resource and the given
     * subdirectory; the File object is only created, not the directory on disk.
     */
    public File getStorageDirectory(Context context, String subDirectory) {
        return new File (Environment.getExternalStorageDirectory().toString() + "/" + context.getString(R.string.storageDir) + File.separator + subDirectory);
    }

    /**
     * Per-row cache of child views; img keeps the last image file resolved for the row.
     */
    static class EventHolder {
        TextView eventName;
        TextView eventDate;
        ImageView eventImg, eventNote, eventFav, eventItinerary;
        File img;
    }

    /**
     * Toggles the favourite state of the event at the position stored on the clicked icon, keeping
     * the Favorite table and the event's id_favorite in step.
     */
    private void registerEventFavClick(ImageView eventFav, final View view) {
        eventFav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    EventHolder holder = (EventHolder) view.getTag();
                    int position = (int) v.getTag();
                    Event currentEvent = getItem(position);

                    DatabaseHelper dbHelper = DatabaseHelper.getHelper(view.getContext());
                    RuntimeExceptionDao<Event, Integer> eventDao = dbHelper.getEventDataDao();
                    RuntimeExceptionDao<Favorite, Integer> favoriteDao = dbHelper.getFavoriteDataDao();

                    // Stays the inactive large icon when a favourite is removed; set to the active
                    // one only when one is added.
                    int drawable = R.drawable.favorite_large;

                    if (currentEvent.getId_favorite() != null) {
                        favoriteDao.deleteById(currentEvent.getId_favorite());
                        currentEvent.setId_favorite(null);
                    } else {
                        Favorite fav = new Favorite(Article.ArticleType.EVENT, currentEvent.getId());
                        favoriteDao.createOrUpdate(fav);
                        // The favourite's id is read only after createOrUpdate has written it, so
                        // the event points at the stored row.
                        currentEvent.setId_favorite(fav.getId());
                        drawable = R.drawable.favorite_active_large;
                    }

                    // Persists the new id_favorite, or null, on the event's own row.
                    eventDao.update(currentEvent);
                    holder.eventFav.setImageResource(drawable);
                    // Rebinds the visible rows so each small icon again follows getId_favorite.
                    notifyDataSetChanged();

                    final Activity activity = (AppCompatActivity) EventAdapter.this.getContext();
                    ArticlesHelper.showFavIcon(activity, view, drawable);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Each click inflates a new sheet and list; a header sits at list position 0 and an empty
     * footer follows the items, so item positions are one higher than itinerary indexes.
     */
    private void registerEventItineraryClick(ImageView eventItinerary, final View view, final Event event, final EventHolder holder) {
        eventItinerary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomSheetLayout = (BottomSheetLayout) activity.findViewById(R.id.bottomsheet);
                final LayoutInflater inflater = activity.getLayoutInflater();
                final View bottomSheetView = inflater.inflate(R.layout.itinerary_menu, bottomSheetLayout, false);

                bottomSheetLayout.showWithSheetView(bottomSheetView);
                itineraryList = (ListView) bottomSheetView.findViewById(R.id.itinerary_menu_list);
                View header = inflater.inflate(R.layout.itinerary_menu_header, null, false);

                // Header and footer are added before setAdapter, which older Android releases
                // require.
                itineraryList.addHeaderView(header);

                ImageView itineraryAdd = (ImageView) header.findViewById(R.id.itinerary_menu_header_add);
                registerItineraryAddClick(itineraryAdd, event, holder);

                // The adapter receives the current snapshot and the event, presumably to mark the
                // itineraries that already hold it.
                final ItineraryMenuAdapter adapter = new ItineraryMenuAdapter(activity, itineraries);
                adapter.setEvent(event);


                itineraryList.addFooterView(new View(activity.getApplicationContext()), null, true);
                itineraryList.setAdapter(adapter);

                // The click handler receives the same list object given to the adapter, so its
                // position lookups match the rows shown.
                registerItineraryClick(itineraryList, itineraries, event, holder);
            }
        });
    }

    /**
     * Shows a name-input dialog; its positive button creates the itinerary, links the event to it
     * and refreshes the cached list.
     */
    private void registerItineraryAddClick(ImageView addItineraryBtn, final Event event, final EventHolder holder) {
        addItineraryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessagesHelper.showDialogInput(activity, "Agregar itinerario", "Ingresa el nombre de tu nuevo itinerario", "Nombre", "Crear", "Cancelar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        final EditText inputTemp = (EditText) ((Dialog)dialog).findViewById(R.id.dialog_input);
                        String name = inputTemp.getText().toString();

                        final Itinerary nuevoItinerario = new Itinerary(name);

                        DatabaseHelper dbHelper = DatabaseHelper.getHelper(activity.getApplicationContext());
                        final RuntimeExceptionDao<Itinerary, Integer> itineraryDao = dbHelper.getItineraryDataDao();
                        // We have to update the itinerary in the database to have it's ID changed.
                        itineraryDao.createOrUpdate(nuevoItinerario);

                        // Relies on the id that createOrUpdate just assigned to the new itinerary.
                        event.addToItinerary(activity.getApplicationContext(), nuevoItinerario.getId());
                        holder.eventItinerary.setImageResource(R.drawable.itinerary_active);

                        bottomSheetLayout.dismissSheet();

                        // Reloads the snapshot so the next sheet lists the new itinerary.
                        itineraries = itineraryDao.queryForAll();

                        MessagesHelper.toastMainThread(activity, "Artículo agregado correctamente");
                    }
                });
            }
        });
    }

    private void registerItineraryClick(ListView itineraryList, final List<Itinerary> itineraries, final Event event, final EventHolder holder) {
        itineraryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Position 0 is the header; a tap at list position 3, for example, selects
                // itineraries.get(2).
                if (position > 0) {
                    final Itinerary selectedItinerary = itineraries.get(position-1);

                    DatabaseHelper dbHelper = DatabaseHelper.getHelper(activity.getApplicationContext());

                    // An event already in the chosen itinerary needs confirmation before removal,
                    // while one not yet in it is added right away.
                    if (event.inItinerary(activity.getApplicationContext(), selectedItinerary.getId(), dbHelper.getItineraryItemDataDao())) {
                        MessagesHelper.showAlertDialog(activity, "Eliminar artículo", "¿Seguro desea eliminar el artículo del itinerario?", "Si", "No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                event.removeFromItinerary(activity.getApplicationContext(), selectedItinerary.getId());
                                bottomSheetLayout.dismissSheet();

                                // The icon goes back to inactive only when no itinerary link
                                // remains.
                                if (!event.hasItineraries()) {
                                    holder.eventItinerary.setImageResource(R.drawable.itinerary);
                                }

                                MessagesHelper.toastMainThread(activity, "Artículo eliminado correctamente");
                            }
                        });

                    } else {
                        event.addToItinerary(activity.getApplicationContext(), selectedItinerary.getId());
                        holder.eventItinerary.setImageResource(R.drawable.itinerary_active);
                        bottomSheetLayout.dismissSheet();
                        MessagesHelper.toastMainThread(activity, "Artículo agregado correctamente");
                    }

                    RuntimeExceptionDao<Itinerary, Integer> itineraryDao = dbHelper.getItineraryDataDao();
                    // Assigns the field explicitly, since the parameter of the same name shadows
                    // it; this runs as soon as the click is handled, before any confirmation
                    // dialog is answered.
                    EventAdapter.this.itineraries = itineraryDao.queryForAll();
                }
            }
        });
    }
}
