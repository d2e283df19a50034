/*
 * Binds a list of attractions to rows that show the name, authors, an image and three action
 * icons: note, favorite and itinerary. The constructor loads every itinerary once into a field.
 * getView recycles rows through a holder and sets each icon from the attraction's state, and the
 * click listeners then write to the database and update the row. A note tap swaps a Note_view
 * fragment into the container whose id is stored in fragmentID. An itinerary tap opens a bottom
 * sheet where the attraction is added to or removed from an itinerary, or a new one is created,
 * and the itineraries field is reloaded afterwards.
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
import com.ixtator.fadu.R;
import com.ixtator.fadu.classes.Article;
import com.ixtator.fadu.classes.Attraction;
import com.ixtator.fadu.classes.Favorite;
import com.ixtator.fadu.classes.Itinerary;
import com.ixtator.fadu.fragments.Note_view;
import com.ixtator.fadu.helpers.ArticlesHelper;
import com.ixtator.fadu.helpers.DatabaseHelper;
import com.ixtator.fadu.helpers.FileHelper;
import com.ixtator.fadu.helpers.MessagesHelper;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

public class AttractionAdapter extends ArrayAdapter<Attraction> {

    /**
     * View id of the container that the note fragment replaces; it goes to
     * FragmentTransaction.replace and is also handed to Note_view.newInstance.
     */
    private Integer fragmentID;

    public Integer getFragment() {
        return fragmentID;
    }

    public void setFragment(Integer fr) {
        this.fragmentID = fr;
    }

    /**
     * Host activity taken from the adapter's context; the bottom sheet, the layout inflater and
     * the dialogs all use it.
     */
    private Activity activity;
    private BottomSheetLayout bottomSheetLayout;
    /**
     * Itineraries listed in the bottom sheet; loaded in the constructor and assigned again after
     * each add or selection, so the next sheet shows the current set.
     */
    private List<Itinerary> itineraries;
    /**
     * List inside the currently open bottom sheet; replaced every time a sheet is opened.
     */
    private ListView itineraryList;

    public AttractionAdapter(Context context, List<Attraction> attractions, Integer fr) {

        super(context, R.layout.attractions_list_item, attractions);
        setFragment(fr);

        // The cast means the context passed in must be an AppCompatActivity; any other context
        // throws ClassCastException here.
        activity = (AppCompatActivity) getContext();
        DatabaseHelper dbHelper = DatabaseHelper.getHelper(activity.getApplicationContext());
        RuntimeExceptionDao<Itinerary, Integer> itineraryDao = dbHelper.getItineraryDataDao();
        // Read only once here, so a newly created itinerary reaches later sheets only because the
        // click handlers assign this field again.
        itineraries = itineraryDao.queryForAll();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View attractionItemView = convertView;
        AttractionHolder holder;

        // Read before the recycling branch because the itinerary listener bound further down
        // captures this item.
        Attraction currentAttraction = getItem(position);

        // A null convertView means there is no row to recycle, so the layout is inflated and its
        // child views are cached in a holder; a recycled row reuses the holder stored in its tag.
        if (attractionItemView == null) {

            //ITEM
            attractionItemView = LayoutInflater.from(getContext()).inflate(R.layout.attractions_list_item, parent, false);

            holder = new AttractionHolder();
            holder.attractionName = (TextView) attractionItemView.findViewById(R.id.attractions_list_item_name);
            holder.attractionImg = (ImageView) attractionItemView.findViewById(R.id.attractions_list_item_image);
            holder.attractionAuthors = (TextView) attractionItemView.findViewById(R.id.attractions_list_item_authors);
            holder.attractionNote = (ImageView) attractionItemView.findViewById(R.id.attractions_list_note);

            // Set only once per inflated row, so the listener cannot capture an attraction; it
            // reads the attraction id from the icon's tag, which every bind resets.
            holder.attractionNote.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The tag holds the id set at the latest bind, so a recycled row opens the
                    // note of the attraction it now shows.
                    int attraction_id = (int) v.getTag();

                    FragmentManager fm = ((AppCompatActivity)AttractionAdapter.this.getContext()).getSupportFragmentManager();
                    Note_view nv = (Note_view) fm.findFragmentById(R.id.fragment_note_view);
                    // An existing Note_view in the note container is reused only when it shows this
                    // attraction; otherwise a new instance is built.
                    if (nv == null || attraction_id<0 || nv.getArticleId() != attraction_id || nv.getType() != Article.ArticleType.ATTRACTION)
                        nv = Note_view.newInstance(attraction_id, Article.ArticleType.ATTRACTION, getFragment());

                     // Added to the back stack so Back returns to the list instead of leaving the
                     // screen.
                     FragmentTransaction ft = fm.beginTransaction();
                     ft.replace(AttractionAdapter.this.getFragment(), nv);
                     ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                     ft.addToBackStack(null);
                     ft.commit();
                }
            });

            //FAVORITE
            holder.attractionFav = (ImageView) attractionItemView.findViewById(R.id.attractions_list_favorite);
            //ITINERARY
            holder.attractionItinerary = (ImageView) attractionItemView.findViewById(R.id.attractions_list_itinerary);
            //HIGHLIGHTED
            holder.attractionHighlighted = (ImageView) attractionItemView.findViewById(R.id.attractions_list_item_highlighted);

            attractionItemView.setTag(holder);

            //Eventos
            registerAttractionFavClick(holder.attractionFav, attractionItemView);

        } else {
            holder = (AttractionHolder) attractionItemView.getTag();
        }

        //NOTE
        if (currentAttraction.getNote() != null) {
            holder.attractionNote.setImageResource(R.drawable.note_active);
        } else {
            holder.attractionNote.setImageResource(R.drawable.note);
        }
        //FAVORITE
        if (currentAttraction.getId_favorite() != null) {
            holder.attractionFav.setImageResource(R.drawable.favorite_active);
        } else {
            holder.attractionFav.setImageResource(R.drawable.favorite);
        }
        //ITINERARY
        if (currentAttraction.hasItineraries()) {
            holder.attractionItinerary.setImageResource(R.drawable.itinerary_active);
        } else {
            holder.attractionItinerary.setImageResource(R.drawable.itinerary);
        }
        // Rebound on every bind, unlike the note and favorite listeners, because it captures this
        // attraction and holder directly.
        registerAttractionItineraryClick(holder.attractionItinerary, attractionItemView, currentAttraction, holder);

        //HIGHLIGHTED
        if (currentAttraction.isHighlighted()) {
            holder.attractionHighlighted.setVisibility(View.VISIBLE);
            holder.attractionHighlighted.setImageResource(R.drawable.highlighted);
        } else {
            // GONE rather than INVISIBLE, so the badge takes no space when the attraction is not
            // highlighted.
            holder.attractionHighlighted.setVisibility(View.GONE);
        }
        //TAGS
        holder.attractionNote.setTag(currentAttraction.getId());
        holder.attractionFav.setTag(position);

        //TITLE
        String name = currentAttraction.getName();
        holder.attractionName.setText(name);
        //AUTHORS
        holder.attractionAuthors.setText(currentAttraction.getAuthors_string());
        //IMAGE
        Picasso.with(attractionItemView.getContext()).cancelRequest(holder.attractionImg);
        // The file is resolved from the country, the article type and the main image name; Picasso
        // shows no_foto until it has loaded.
        holder.img = FileHelper.getStorageFile(getContext(), currentAttraction.getCountry(), Article.ArticleType.ATTRACTION, currentAttraction.getMain_image());
        Picasso.with(attractionItemView.getContext()).load(holder.img).placeholder(R.drawable.no_foto).into(holder.attractionImg);


        return attractionItemView;

    }


    //      HELPER CLASS

    static class AttractionHolder {
        /**
         * Cached child views of one row, stored as the row's tag so a recycled row skips the
         * findViewById lookups.
         */
        TextView attractionName;
        ImageView attractionImg;
        /**
         * Image file last resolved for this row.
         */
        File img;
        TextView attractionAuthors;
        ImageView attractionNote;
        ImageView attractionFav;
        ImageView attractionItinerary;
        ImageView attractionHighlighted;
    }

    //      HELPER FUNCTIONS

    private void registerAttractionFavClick(ImageView attrFav, View view) {

        attrFav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {

                    // The holder comes from the row view captured at registration, and that view
                    // keeps the same holder across recycling.
                    AttractionHolder holder = (AttractionHolder) view.getTag();

                    // Position set on the icon at the last bind; a row rebound to item 7 makes the
                    // tap act on getItem(7).
                    int position = (int) v.getTag();

                    Attraction currentAttraction = getItem(position);
                    DatabaseHelper dbHelper = DatabaseHelper.getHelper(view.getContext());
                    RuntimeExceptionDao<Attraction, Integer> attracionDao = dbHelper.getAttractionDataDao();
                    RuntimeExceptionDao<Favorite, Integer> favoriteDao = dbHelper.getFavoriteDataDao();
                    int drawable = R.drawable.favorite_large;

                    // Toggle: a non-null favorite id means the attraction is marked, so its
                    // Favorite row is deleted and the id cleared; otherwise a Favorite is created
                    // and its id is stored on the attraction.
                    if (currentAttraction.getId_favorite() != null) {
                        //Desmarcar
                        favoriteDao.deleteById(currentAttraction.getId_favorite());
                        currentAttraction.setId_favorite(null);
                    } else {
                        //Marcar
                        Favorite fav = new Favorite(Article.ArticleType.ATTRACTION, currentAttraction.getId());
                        favoriteDao.createOrUpdate(fav);
                        // Read after createOrUpdate, so any id the DAO set on the new object is
                        // the one kept.
                        currentAttraction.setId_favorite(fav.getId());
                        drawable = R.drawable.favorite_active_large;
                    }

                    // Persists the changed favorite id on the attraction's own row.
                    attracionDao.update(currentAttraction);

                    // The large drawable stays on the row only briefly: notifyDataSetChanged
                    // rebinds it and getView sets the normal favorite icon, while the large one is
                    // passed to ArticlesHelper.showFavIcon as feedback.
                    holder.attractionFav.setImageResource(drawable);
                    notifyDataSetChanged();

                    AppCompatActivity activity = (AppCompatActivity) getContext();
                    ArticlesHelper.showFavIcon(activity, view, drawable);

                } catch (Exception e) {
                    // Any exception is printed and swallowed, so the tap ends without rethrowing.
                    e.printStackTrace();
                }

            }
        });
    }

    private void registerAttractionItineraryClick(ImageView attrItinerary, View view, Attraction attraction, AttractionHolder holder) {

        attrItinerary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Itinerary bottom menu
                bottomSheetLayout = (BottomSheetLayout) activity.findViewById(R.id.bottomsheet);
                LayoutInflater inflater = activity.getLayoutInflater();
                View bottomSheetView = inflater.inflate(R.layout.itinerary_menu, bottomSheetLayout, false);
                bottomSheetLayout.showWithSheetView(bottomSheetView);

                itineraryList = (ListView) bottomSheetView.findViewById(R.id.itinerary_menu_list);
                View header = inflater.inflate(R.layout.itinerary_menu_header, null, false);
                // The header takes list position 0, which is why the item click handler shifts
                // positions by one.
                itineraryList.addHeaderView(header);

                ImageView itineraryAdd = (ImageView) header.findViewById(R.id.itinerary_menu_header_add);
                registerItineraryAddClick(itineraryAdd, attraction, holder);

                // The itineraries field is read at tap time, so the sheet shows the list as it was
                // last reloaded.
                ItineraryMenuAdapter adapter = new ItineraryMenuAdapter(activity, itineraries);
                adapter.setAttraction(attraction);

                itineraryList.addFooterView(new View(activity.getApplicationContext()), null, true);
                itineraryList.setAdapter(adapter);
                // The list is passed in here, so the handler indexes the same list this adapter
                // shows even if the field is reassigned later.
                registerItineraryClick(itineraryList, itineraries, attraction, holder);

            }
        });
    }

    private void registerItineraryAddClick(ImageView addItineraryBtn, final Attraction attraction, final AttractionHolder holder) {

        addItineraryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The listener reads the typed name from the dialog's R.id.dialog_input field,
                // saves a new itinerary and links the attraction to it.
                MessagesHelper.showDialogInput(activity, "Agregar itinerario", "Ingresa el nombre de tu nuevo itinerario", "Nombre", "Crear", "Cancelar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        Dialog dialogg = (Dialog) dialog;
                        EditText inputTemp = (EditText) dialogg.findViewById(R.id.dialog_input);
                        String name = inputTemp.getText().toString();

                        Itinerary nuevoItinerario = new Itinerary(name);

                        DatabaseHelper dbHelper = DatabaseHelper.getHelper(activity.getApplicationContext());
                        final RuntimeExceptionDao<Itinerary, Integer> itineraryDao = dbHelper.getItineraryDataDao();
                        // Saved before linking, so nuevoItinerario.getId() holds the id that
                        // addToItinerary uses.
                        itineraryDao.createOrUpdate(nuevoItinerario);

                        attraction.addToItinerary(activity.getApplicationContext(), nuevoItinerario.getId());
                        holder.attractionItinerary.setImageResource(R.drawable.itinerary_active);

                        bottomSheetLayout.dismissSheet();
                        // Reloaded so the next sheet lists the new itinerary.
                        itineraries = itineraryDao.queryForAll();
                        MessagesHelper.toastMainThread(activity, "Artículo agregado correctamente");
                    }
                });

            }
        });
    }

    private void registerItineraryClick(ListView itineraryList, final List<Itinerary> itineraries, final Attraction attraction, final AttractionHolder holder) {

        itineraryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Position 0 is the header with the add button, so only positions from 1 map to
                // itineraries; position 3 selects itineraries.get(2).
                if(position > 0) {

                    final Itinerary selectedItinerary = itineraries.get(position - 1);
                    DatabaseHelper dbHelper = DatabaseHelper.getHelper(activity.getApplicationContext());

                    // If the attraction is already in this itinerary, the tap removes it after
                    // confirmation; otherwise it is added right away.
                    if (attraction.inItinerary(activity.getApplicationContext(), selectedItinerary.getId(), dbHelper.getItineraryItemDataDao())) {

                        MessagesHelper.showAlertDialog(activity, "Eliminar artículo", "¿Seguro desea eliminar el artículo del itinerario?", "Si", "No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                attraction.removeFromItinerary(activity.getApplicationContext(), selectedItinerary.getId());
                                bottomSheetLayout.dismissSheet();
                                if (!attraction.hasItineraries()) {
                                    // The icon goes back to the inactive image only when no
                                    // itinerary still holds the attraction.
                                    holder.attractionItinerary.setImageResource(R.drawable.itinerary);
                                }
                                MessagesHelper.toastMainThread(activity, "Artículo eliminado correctamente");
                            }
                        });
                    } else {
                        attraction.addToItinerary(activity.getApplicationContext(), selectedItinerary.getId());
                        holder.attractionItinerary.setImageResource(R.drawable.itinerary_active);
                        bottomSheetLayout.dismissSheet();
                        MessagesHelper.toastMainThread(activity, "Artículo agregado correctamente");
                    }

                    RuntimeExceptionDao<Itinerary, Integer> itineraryDao = dbHelper.getItineraryDataDao();
                    // Qualified with AttractionAdapter.this because the itineraries parameter
                    // shadows the field; in the removal case this reload runs when the dialog is
                    // shown, not when it is confirmed.
                    AttractionAdapter.this.itineraries = itineraryDao.queryForAll();
                }

            }
        });
    }

}
