/*
 * Shows the entries of one itinerary, loaded by the id in the fragment arguments, in a list with
 * the itinerary's name, a map button and a sort button. Before display, each ItineraryItem is
 * filled with a title, image path, note, favorite id, highlight and country-downloaded flag taken
 * from the attraction, landscape or event it points to. Selecting an entry opens that article's
 * view, with a back-stack entry, in the container whose id came in as the "fragment" argument.
 * Articles without local country data only show a toast. The DAO fields are set in onCreateView
 * and reused by the click listener.
 */
package com.ixtator.fadu.fragments;

import android.app.PendingIntent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.ixtator.fadu.R;
import com.ixtator.fadu.adapters.ItineraryItemAdapter;
import com.ixtator.fadu.classes.Article;
import com.ixtator.fadu.classes.Attraction;
import com.ixtator.fadu.classes.Country;
import com.ixtator.fadu.classes.Event;
import com.ixtator.fadu.classes.Itinerary;
import com.ixtator.fadu.classes.ItineraryItem;
import com.ixtator.fadu.classes.Landscape;
import com.ixtator.fadu.classes.Note;
import com.ixtator.fadu.helpers.DataHelper;
import com.ixtator.fadu.helpers.DatabaseHelper;
import com.ixtator.fadu.helpers.FileHelper;
import com.ixtator.fadu.helpers.MessagesHelper;
import com.ixtator.fadu.helpers.StringHelper;

import java.util.List;

public class Itineraries_items_list extends Fragment {
    public FragmentTransaction ft;

    /**
     * These DAOs are set in onCreateView from the shared database helper. The row click listener
     * reads them, so they are valid only once the view has been created.
     */
    RuntimeExceptionDao<Landscape, Integer> landscapeDao ;
    RuntimeExceptionDao<Event, Integer> eventDao ;
    RuntimeExceptionDao<Attraction, Integer> attractionDao ;
    RuntimeExceptionDao<Itinerary, Integer> itineraryDao ;
    RuntimeExceptionDao<Country, Integer> countryDao ;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_itinerary_items_list, container, false);

        DatabaseHelper dbHelper = DatabaseHelper.getHelper(getActivity().getApplicationContext());
        landscapeDao = dbHelper.getLandscapeDataDao();
        eventDao  = dbHelper.getEventDataDao();
        attractionDao = dbHelper.getAttractionDataDao();
        itineraryDao = dbHelper.getItineraryDataDao();
        countryDao = dbHelper.getCountryDataDao();

        // Loads the itinerary by the "itinerary_id" argument; its getArticles list supplies the
        // rows.
        final Itinerary itinerary = itineraryDao.queryForId(getItineraryId());
        // The same list object goes to the adapter, the map button and the click callback, so a
        // clicked position points at the matching entry.
        final List<ItineraryItem> items = itinerary.getArticles();


        // fill each item with the data of the article it points to
        String imgUrl= "";
        String title = "";
        Note note = null;
        Integer favorite_id = null;
        Boolean country_downloaded = false;
        for (int i = 0, size = items.size(); i < size; i++) {
            ItineraryItem currentItem = items.get(i);
            // Only works can be highlighted, so the flag starts false for every item.
            Boolean highlighted = false;


            switch (currentItem.getType()) {
                case ATTRACTION:
                    Attraction attraction = attractionDao.queryForId(currentItem.getArticle_id());
                    title = attraction.getName();
                    // Refreshes the attraction's country from the database so the storage path and
                    // isDownloaded read its stored columns.
                    countryDao.refresh(attraction.getCountry());
                    if (attraction.getCountry()!= null ) {
                        imgUrl = FileHelper.getStorageFile(getActivity().getApplicationContext(), attraction.getCountry(), Article.ArticleType.ATTRACTION, attraction.getMain_image()).getPath();
                    }else{
                        // Without a country there is no image path, and the item gets null.
                        imgUrl = null;
                    }
                    note = attraction.getNote();
                    favorite_id = attraction.getId_favorite();
                    // An attraction whose country exists but is not downloaded gets false here,
                    // and so does one with no country.
                    country_downloaded = attraction.getCountry() != null && attraction.getCountry().isDownloaded();
                    highlighted = attraction.isHighlighted();
                    break;
                case LANDSCAPE:
                    Landscape landscape = landscapeDao.queryForId(currentItem.getArticle_id());
                    title = landscape.getName();
                    // A landscape can belong to several countries; the one holding its files
                    // decides the image folder.
                    Country landscapeCountry = landscape.getCountryForLandscapeFiles(getActivity().getApplicationContext());
                    // A landscape whose files are in no country folder gets no image path.
                    if (landscapeCountry != null) {
                        imgUrl = FileHelper.getStorageFile(getActivity().getApplicationContext(), landscapeCountry, Article.ArticleType.LANDSCAPE, landscape.getMain_image()).getPath();
                    }else{
                        imgUrl = null;
                    }
                    note = landscape.getNote();
                    favorite_id = landscape.getId_favorite();
                    // Unlike attractions and events, a landscape counts as downloaded whenever a
                    // files country was found, with no isDownloaded check.
                    country_downloaded = landscapeCountry != null;
                    break;
                case EVENT:
                    Event event = eventDao.queryForId(currentItem.getArticle_id());
                    title = event.getEventName();
                    // This is the same refresh as for attractions, needed before the event's
                    // country fields are read.
                    countryDao.refresh(event.getCountry());
                    if (event.getCountry()!= null ){
                        imgUrl = FileHelper.getStorageFile(getActivity().getApplicationContext(), event.getCountry(), Article.ArticleType.EVENT, event.getMain_image()).getPath();
                    }else{
                        imgUrl = null;
                    }
                    note = event.getNote();
                    favorite_id = event.getId_favorite();
                    country_downloaded = event.getCountry() != null && event.getCountry().isDownloaded();
                    break;
            }
            // The values are stored on each item before the adapter is built from the list.
            currentItem.setTitle(title);
            currentItem.setImg(imgUrl);
            currentItem.setNote(note);
            currentItem.setId_favorite(favorite_id);
            currentItem.setHighlighted(highlighted);
            currentItem.setCountry_downloaded(country_downloaded);
        }


        // The container id is passed on to the adapter together with the filled items.
        ArrayAdapter<ItineraryItem> adapter = new ItineraryItemAdapter(getActivity(), items, getFragmentId());
        ListView itemsList = (ListView) view.findViewById(R.id.fragment_itinerary_items_list_list);
        itemsList.setAdapter(adapter);
        TextView empty = (TextView)view.findViewById(R.id.empty);
        // The empty view is displayed while the adapter holds no items.
        itemsList.setEmptyView(empty);

        //title
        String name = itinerary.getName();
        TextView listTitle = (TextView)view.findViewById(R.id.fragment_itinerary_items_list_title);
        listTitle.setText(name);

        //on map
        ImageView map = (ImageView)view.findViewById(R.id.itinerary_items_on_map);
        map.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PendingIntent pendingIntent = null;
                // Passes the filled items and the itinerary name; no pending intent is supplied.
                DataHelper.showItineraryOnMap(getActivity(), items, itinerary.getName(),pendingIntent);
            }
        });

        registerClickCallback(itemsList,items);

        // The sort button gets a click listener only when the itinerary has entries.
        if (!items.isEmpty()) {
            ImageView sort = (ImageView) view.findViewById(R.id.itinerary_items_sort);
            registerSortCallback(sort);
        }

        return view;
    }

    /**
     * Reuses an existing Itinerary_sort if one is found for this itinerary. Otherwise it creates
     * one for this itinerary and container, and adds it to the back stack so back returns here.
     */
    private void registerSortCallback(ImageView sort) {
        sort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Itinerary_sort is = (Itinerary_sort) getFragmentManager().findFragmentById(R.id.fragment_itinerary_items_sort);
                if (is==null || !is.getItineraryId().equals(getItineraryId())) {
                    is = Itinerary_sort.newInstance(getItineraryId(), getFragmentId());
                }
                ft = getFragmentManager().beginTransaction();
                // Replaces the container named by the "fragment" argument with the sort screen.
                ft.replace(getFragmentId(), is);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.addToBackStack(null);
                ft.commit();
            }
        });
    }

    public static Itineraries_items_list newInstance(Integer itinerary_id, Integer fragment) {
        Itineraries_items_list s = new Itineraries_items_list();

        Bundle args = new Bundle();
        // Both arguments are unboxed by putInt, so a null value throws NullPointerException here.
        args.putInt("itinerary_id", itinerary_id);
        args.putInt("fragment",fragment);
        s.setArguments(args);

        return s;
    }

    public Integer getFragmentId(){
        return getArguments().getInt("fragment",-1);
    }

    public Integer getItineraryId(){
        // Defaults to -1 when the argument is absent. The sort callback compares this id with
        // Itinerary_sort's id to decide whether to reuse it.
        return getArguments().getInt("itinerary_id",-1);
    }


    /**
     * Maps a tapped row to its item and opens the matching attraction, landscape or event view in
     * the container from the arguments, adding a back-stack entry.
     */
    private void registerClickCallback(ListView itineraryList, final List<ItineraryItem> items) {
        itineraryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ItineraryItem selectedIt = items.get(position);
                // The transaction is begun before the article is checked, so the early returns
                // below never commit it.
                ft = getFragmentManager().beginTransaction();
                switch (selectedIt.getType()) {
                    case ATTRACTION:
                        Attraction attraction = attractionDao.queryForId(selectedIt.getArticle_id());
                        // An attraction without a city is treated as belonging to a country that
                        // is not downloaded. Its country is refreshed to read the short name, a
                        // toast is shown, and nothing opens.
                        if (attraction.getCity()==null) {
                            countryDao.refresh(attraction.getCountry());
                            MessagesHelper.toastMainThread(getActivity(), "Este artículo pertenece a un país no descargado: " + attraction.getCountry().getShort_name());
                            return;
                        }
                        Attraction_view av = (Attraction_view) getFragmentManager().findFragmentById(R.id.fragment_attraction_view);
                        // An already present view is reused only when it shows this article and the
                        // item id is not negative.
                        if (av == null || selectedIt.getId()<0 || !av.getAttractionId().equals(selectedIt.getArticle_id())) {
                            av = Attraction_view.newInstance(selectedIt.getArticle_id(),getFragmentId());
                        }
                        ft.replace(getFragmentId().intValue(), av);
                        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        ft.addToBackStack(null);
                        // With the back-stack entry, pressing back returns to this itinerary list.
                        ft.commit();

                        break;
                    case LANDSCAPE:
                        Landscape landscape = landscapeDao.queryForId(selectedIt.getArticle_id());
                        // A landscape with no intro text is treated as not downloaded. The toast
                        // lists the short names of all its countries, each followed by a space,
                        // e.g. "Chile Perú ".
                        if (StringHelper.isNullOrEmpty(landscape.getIntro())) {
                            List<Country> countries = landscape.getCountries(getContext());
                            String msg = "";
                            for (Country c : countries) {
                                msg += c.getShort_name() + " ";
                            }
                            MessagesHelper.toastMainThread(getActivity(), "Este artículo pertenece a países no descargados: " + msg);
                            return;
                        }
                        Landscape_view lv = (Landscape_view) getFragmentManager().findFragmentById(R.id.fragment_landscape_view);
                        // Follows the same reuse rule as attractions: the existing view is kept
                        // only for the same article and a non-negative item id.
                        if (lv == null || selectedIt.getId()<0 || !lv.getLandscapeId().equals(selectedIt.getArticle_id())) {
                            lv = Landscape_view.newInstance(selectedIt.getArticle_id(),getFragmentId());
                        }
                        ft.replace(getFragmentId().intValue(), lv);
                        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        ft.addToBackStack(null);
                        ft.commit();
                        break;
                    case EVENT:
                        Event event = eventDao.queryForId(selectedIt.getArticle_id());
                        // Events follow the attraction rule: no city means a toast naming the
                        // country and no navigation.
                        if (event.getCity()==null) {
                            countryDao.refresh(event.getCountry());
                            MessagesHelper.toastMainThread(getActivity(), "Este artículo pertenece a un país no descargado: " + event.getCountry().getShort_name());
                            return;
                        }
                        Event_view ev = (Event_view) getFragmentManager().findFragmentById(R.id.fragment_event_view);
                        if (ev == null || selectedIt.getId()<0 || !ev.getEventId().equals(selectedIt.getArticle_id())) {
                            ev = Event_view.newInstance(selectedIt.getArticle_id(),getFragmentId());
                        }
                        ft.replace(getFragmentId().intValue(), ev);
                        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        ft.addToBackStack(null);
                        ft.commit();
                        break;
                }


            }
        });
    }
}
