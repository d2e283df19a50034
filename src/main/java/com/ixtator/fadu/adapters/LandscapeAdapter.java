/*
 * Shows landscapes as rows with a name, an image and three icons for note, favorite and itinerary
 * membership, and wires each icon to its action. The note icon swaps a Note_view fragment into the
 * container whose id is held in fragmentID. The favorite icon creates or deletes a Favorite record
 * and saves the landscape. The itinerary icon opens a bottom sheet listing itineraries through
 * ItineraryMenuAdapter, where a header button creates a new itinerary and a row tap adds the
 * landscape to that itinerary or removes it. The adapter keeps the itinerary list and the bottom
 * sheet as shared fields that the sheet handlers read and reload, and its context must be an
 * AppCompatActivity.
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
import com.ixtator.fadu.classes.Favorite;
import com.ixtator.fadu.classes.Itinerary;
import com.ixtator.fadu.classes.Landscape;
import com.ixtator.fadu.fragments.Note_view;
import com.ixtator.fadu.helpers.ArticlesHelper;
import com.ixtator.fadu.helpers.DatabaseHelper;
import com.ixtator.fadu.helpers.FileHelper;
import com.ixtator.fadu.helpers.MessagesHelper;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

public class LandscapeAdapter extends ArrayAdapter<Landscape> {

    /**
     * The view id of the container that ft.replace fills with the Note_view, and the value passed
     * on to Note_view.newInstance.
     */
    private Integer fragmentID;
    /**
     * Loaded once in the constructor and reloaded after each add or toggle, so the next sheet
     * opened shows the current itineraries.
     */
    private List<Itinerary> itineraries;
    /**
     * Assigned each time the itinerary icon is tapped; the add and toggle handlers dismiss through
     * it, so it is only set once a sheet has been opened.
     */
    private BottomSheetLayout bottomSheetLayout;
    private Activity activity;
    private ListView itineraryList;

    /**
     * Caches one row's views; img keeps the file last requested for the image view.
     */
    static class LandscapeHolder {
        TextView landscapeName;
        ImageView landscapeImg;
        ImageView landscapeNote;
        ImageView landscapeFav;
        ImageView landscapeItinerary;
        File img;
    }
    public Integer getFragment(){
        return this.fragmentID;
    }
    public void setFragment(Integer fr){
        this.fragmentID = fr;
    }

    /**
     * The context is cast to AppCompatActivity, so any other context fails here with a
     * ClassCastException.
     */
    public LandscapeAdapter(Context context, List<Landscape> data, Integer fr) {
        super(context, R.layout.landscapes_list_item, data);
        setFragment(fr);
        activity = (AppCompatActivity) getContext();
        DatabaseHelper dbHelper = DatabaseHelper.getHelper(this.activity.getApplicationContext());
        RuntimeExceptionDao<Itinerary, Integer> itineraryDao = dbHelper.getItineraryDataDao();
        // All itineraries are read once here, before any row is drawn.
        this.itineraries= itineraryDao.queryForAll();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View landscapeItemView = convertView;
        Landscape currentLandscape = getItem(position);
        LandscapeHolder holder = null;

        if(landscapeItemView == null){
            // create a new view of my layout and inflate it in the row
            landscapeItemView = (LayoutInflater.from(getContext())).inflate(R.layout.landscapes_list_item, parent, false);
            holder = new LandscapeHolder();
            holder.landscapeName = (TextView) landscapeItemView.findViewById(R.id.landscapes_list_item_name);
            holder.landscapeImg = (ImageView) landscapeItemView.findViewById(R.id.landscapes_list_item_image);
            holder.landscapeNote = (ImageView) landscapeItemView.findViewById(R.id.landscapes_list_item_note);

            //Note click
            holder.landscapeNote.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            // Reads the landscape id that getView stores in the note icon's tag on
                            // every bind, so a recycled row opens the note of the landscape it now
                            // shows.
                            int landscape_id = (Integer) v.getTag();
                            FragmentManager fm = ((AppCompatActivity) getContext()).getSupportFragmentManager();
                            Note_view nv = (Note_view) fm.findFragmentById(R.id.fragment_note_view);
                            // An existing Note_view is reused only when it shows this landscape.
                            // Otherwise a new one is built for this landscape.
                            if (nv == null || landscape_id < 0 || nv.getArticleId() != landscape_id || nv.getType() != Article.ArticleType.LANDSCAPE) {
                                nv = Note_view.newInstance(landscape_id, Article.ArticleType.LANDSCAPE, getFragment());
                            }
                            FragmentTransaction ft = fm.beginTransaction();
                            // Replaces whatever sits in the fragmentID container, so the
                            // constructor's third argument must be a real container id in this
                            // activity.
                            ft.replace(getFragment(), nv);
                            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                            // The back stack entry lets Back return to the list.
                            ft.addToBackStack(null);

                            // Commit the transaction
                            ft.commit();
                        }
                    }
            );

            holder.landscapeFav = (ImageView) landscapeItemView.findViewById(R.id.landscapes_list_item_favorite);
            holder.landscapeItinerary = (ImageView) landscapeItemView.findViewById(R.id.landscapes_list_item_itinerary);

            //Add holder to view
            landscapeItemView.setTag(holder);

            // Registered once per inflated row, since the handler finds its landscape through the
            // position tag set at bind time.
            registerLandscapeFavClick(holder.landscapeFav,landscapeItemView);
        } else {
            // recycle the already inflated view
            holder = (LandscapeHolder) landscapeItemView.getTag();
        }

        //Note icon draw
        if(currentLandscape.getNote() != null) {
            holder.landscapeNote.setImageResource(R.drawable.note_active);
        }else{
            holder.landscapeNote.setImageResource(R.drawable.note);
        }
        //Fav icon draw
        if(currentLandscape.getId_favorite() != null){
            holder.landscapeFav.setImageResource(R.drawable.favorite_active);
        }else{
            holder.landscapeFav.setImageResource(R.drawable.favorite);
        }
        //Itinerary icon draw
        if(currentLandscape.hasItineraries()){
            holder.landscapeItinerary.setImageResource(R.drawable.itinerary_active);
        }else{
            holder.landscapeItinerary.setImageResource(R.drawable.itinerary);
        }
        //Itinerary click
        registerLandscapeItineraryClick(holder.landscapeItinerary, landscapeItemView, currentLandscape, holder);

        // Set Tags
        holder.landscapeNote.setTag(currentLandscape.getId());
        // The favorite icon carries the position, not the id, because its handler looks the
        // landscape up with getItem.
        holder.landscapeFav.setTag(position);

        // update the TextView
        holder.landscapeName.setText(currentLandscape.getName());

        // A main image stored as the text "null" is treated the same as a missing one, so the
        // placeholder is shown.
        if(currentLandscape.getMain_image() != null && !currentLandscape.getMain_image().equalsIgnoreCase("null")) {

            // Cancels any load still pending on this recycled image view, so an older landscape's
            // image cannot land after the new one.
            Picasso.with(landscapeItemView.getContext()).cancelRequest(holder.landscapeImg);

            // The file path is built from the landscape's country folder, the landscape type and
            // the image name.
            holder.img = FileHelper.getStorageFile(this.getContext(), currentLandscape.getCountryForLandscapeFiles(this.getContext()), Article.ArticleType.LANDSCAPE,currentLandscape.getMain_image());
            Picasso.with(landscapeItemView.getContext()).load(holder.img).into(holder.landscapeImg);
        }
        else {
            // The placeholder also goes through Picasso, so it replaces any earlier image on a
            // recycled row.
            Picasso.with(landscapeItemView.getContext()).load(R.drawable.no_foto).into(holder.landscapeImg);
        }

        return landscapeItemView;
    }

    /**
     * Joins external storage, the storageDir string resource and subDir; with subDir "maps" the
     * path ends in storageDir/maps.
     */
    public File getStorageDirectory(Context context, String subDir) {

        return new File(Environment.getExternalStorageDirectory().toString() + "/" + context.getString(R.string.storageDir) + File.separator + subDir);

    }

    /**
     * Toggles the favorite of the row this view shows, using the position tag read at click time.
     */
    private void registerLandscapeFavClick(ImageView landscapeFav,final View view){
        landscapeFav.setOnClickListener(
            new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        LandscapeHolder holder = (LandscapeHolder)view.getTag();
                        int position = (Integer) v.getTag();
                        Landscape currentLandscape = getItem(position);

                        DatabaseHelper dbHelper = DatabaseHelper.getHelper(view.getContext());
                        RuntimeExceptionDao<Landscape, Integer> landscapeDao = dbHelper.getLandscapeDataDao();
                        RuntimeExceptionDao<Favorite, Integer> favoriteDao = dbHelper.getFavoriteDataDao();
                        // Defaults to the plain large icon, which is shown when a favorite is
                        // removed.
                        Integer drawable = R.drawable.favorite_large;

                        // A landscape that is already a favorite has its Favorite row deleted by
                        // id and its link cleared; otherwise a new Favorite is created and linked.
                        if(currentLandscape.getId_favorite() != null){
                            favoriteDao.deleteById(currentLandscape.getId_favorite());
                            currentLandscape.setId_favorite(null);
                        }else{
                            Favorite fav = new Favorite(Article.ArticleType.LANDSCAPE, currentLandscape.getId());
                            // The id is read after createOrUpdate, so the id ORMLite assigns on
                            // insert is what the landscape stores.
                            favoriteDao.createOrUpdate(fav);
                            currentLandscape.setId_favorite(fav.getId());
                            drawable = R.drawable.favorite_active_large;
                        }
                        // Saves the landscape so the changed favorite id persists along with the
                        // Favorite table change.
                        landscapeDao.update(currentLandscape);

                        holder.landscapeFav.setImageResource(drawable);
                        notifyDataSetChanged();

                        Activity activity = (AppCompatActivity) getContext();
                        // Shows the large icon chosen above as feedback over the row's view.
                        ArticlesHelper.showFavIcon(activity, view, drawable);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        );
    }

    /**
     * Builds the itinerary sheet for this landscape on each tap, with a header for adding an
     * itinerary and a list that ticks the itineraries already holding it.
     */
    private void registerLandscapeItineraryClick(ImageView landscapeItinerary, final View view, final Landscape landscape, final LandscapeHolder holder){
        landscapeItinerary.setOnClickListener(
            new View.OnClickListener() {
                public void onClick(View v) {
                    // The sheet is looked up on each tap and kept in the field so the later
                    // handlers can dismiss it.
                    bottomSheetLayout = (BottomSheetLayout) activity.findViewById(R.id.bottomsheet);
                    LayoutInflater inflater = activity.getLayoutInflater();
                    // Inflated with the sheet as parent for layout params but not attached,
                    // because showWithSheetView attaches it.
                    View bottomSheetView = inflater.inflate(R.layout.itinerary_menu, bottomSheetLayout, false);
                    bottomSheetLayout.showWithSheetView(bottomSheetView);

                    itineraryList = (ListView) bottomSheetView.findViewById(R.id.itinerary_menu_list);

                    //ADD
                    View header = inflater.inflate(R.layout.itinerary_menu_header, null, false);
                    // The header takes list position 0, which is why the row handler subtracts one
                    // from the position.
                    itineraryList.addHeaderView(header);

                    ImageView itineraryAdd = (ImageView) header.findViewById(R.id.itinerary_menu_header_add);
                    registerItineraryAddClick(itineraryAdd,landscape,holder);
                    //ADD END

                    ItineraryMenuAdapter adapter = new ItineraryMenuAdapter(activity, itineraries);
                    // Set before setAdapter so the first draw already shows the ticks.
                    adapter.setLandscape(landscape);
                    // An empty, selectable footer follows the last itinerary.
                    itineraryList.addFooterView(new View(activity.getApplicationContext()),null,true);
                    itineraryList.setAdapter(adapter);

                    registerItineraryClick(itineraryList, itineraries,landscape,holder);
                }
            }
        );
    }

    private void registerItineraryAddClick(ImageView addItineraryBtn,final Landscape landscape,final LandscapeHolder holder){
        addItineraryBtn.setOnClickListener(
            new View.OnClickListener() {
                public void onClick(View v) {
                    // When the dialog confirms, its input field text becomes the new itinerary's
                    // name as typed.
                    MessagesHelper.showDialogInput(activity, "Agregar itinerario","Ingresa el nombre de tu nuevo itinerario" ,"Nombre", "Crear", "Cancelar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            EditText inputTemp = (EditText) ((Dialog)dialog).findViewById(R.id.dialog_input);
                            String name = inputTemp.getText().toString();

                            Itinerary nuevoItinerario = new Itinerary(name);

                            DatabaseHelper dbHelper = DatabaseHelper.getHelper(activity.getApplicationContext());
                            RuntimeExceptionDao<Itinerary, Integer> itineraryDao = dbHelper.getItineraryDataDao();
                            // Saved before the landscape is linked, because addToItinerary needs
                            // the id that this insert assigns.
                            itineraryDao.createOrUpdate(nuevoItinerario);

                            landscape.addToItinerary(activity.getApplicationContext(), nuevoItinerario.getId());
                            // The icon is set to active at once, since the landscape now has at
                            // least one itinerary.
                            holder.landscapeItinerary.setImageResource(R.drawable.itinerary_active);

                            bottomSheetLayout.dismissSheet();

                            // Reloads the shared list so the next sheet includes the new
                            // itinerary.
                            itineraries= itineraryDao.queryForAll();

                            MessagesHelper.toastMainThread(activity,"Artículo agregado correctamente");
                        }
                    });
                }
            }
        );
    }

    /**
     * Adds the landscape to a tapped itinerary right away, but asks for confirmation before
     * removing it from one it is already in.
     */
    private void registerItineraryClick(ListView itineraryList, final List<Itinerary> itineraries, final Landscape landscape, final LandscapeHolder holder){
        itineraryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                // Position 0 is the header, so taps on it do nothing.
                if(position > 0) { // position 0 is header
                    // Shifts past the header: a tap at position 2 picks itineraries.get(1). This
                    // list is the one captured when the sheet was opened.
                    final Itinerary selectedItinerary = itineraries.get(position - 1);

                    DatabaseHelper dbHelper = DatabaseHelper.getHelper(activity.getApplicationContext());
                    if (landscape.inItinerary(activity.getApplicationContext(), selectedItinerary.getId(), dbHelper.getItineraryItemDataDao())) {
                        MessagesHelper.showAlertDialog(activity, "Eliminar artículo", "¿Seguro desea eliminar el artículo del itinerario?", "Si", "No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                landscape.removeFromItinerary(activity.getApplicationContext(), selectedItinerary.getId());
                                bottomSheetLayout.dismissSheet();

                                // The icon goes back to inactive only when removing this itinerary
                                // leaves the landscape in no itinerary.
                                if (!landscape.hasItineraries()) {
                                    holder.landscapeItinerary.setImageResource(R.drawable.itinerary);
                                }

                                MessagesHelper.toastMainThread(activity, "Artículo eliminado correctamente");
                            }
                        });
                    } else {
                        landscape.addToItinerary(activity.getApplicationContext(), selectedItinerary.getId());
                        holder.landscapeItinerary.setImageResource(R.drawable.itinerary_active);
                        bottomSheetLayout.dismissSheet();
                        MessagesHelper.toastMainThread(activity, "Artículo agregado correctamente");
                    }
                    // Runs as soon as the tap is handled, before any removal dialog is answered,
                    // and refreshes the shared list for the next sheet.
                    RuntimeExceptionDao<Itinerary, Integer> itineraryDao = dbHelper.getItineraryDataDao();
                    LandscapeAdapter.this.itineraries = itineraryDao.queryForAll();
                }
            }
        });
    }
}
