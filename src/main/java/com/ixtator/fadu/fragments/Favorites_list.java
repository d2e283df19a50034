/*
 * Loads every stored favorite and shows it as a list sorted by title, opening the matching detail
 * screen when a row is tapped. onCreateView fetches the DAOs into fields, reads all favorites and
 * runs processFavorites to fill each one's title, image path, note, itinerary and highlight flags
 * and country-downloaded state. It then sorts by title and binds the list to a FavoriteAdapter
 * with an empty view. The click handler needs those DAO fields, so it depends on onCreateView
 * having run. updateData repeats the load, process and sort steps and refills the adapter in
 * place.
 */
package com.ixtator.fadu.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.ixtator.fadu.R;
import com.ixtator.fadu.adapters.FavoriteAdapter;
import com.ixtator.fadu.classes.Article;
import com.ixtator.fadu.classes.Attraction;
import com.ixtator.fadu.classes.Author;
import com.ixtator.fadu.classes.City;
import com.ixtator.fadu.classes.Country;
import com.ixtator.fadu.classes.Event;
import com.ixtator.fadu.classes.Favorite;
import com.ixtator.fadu.classes.Landscape;
import com.ixtator.fadu.classes.Note;
import com.ixtator.fadu.helpers.DatabaseHelper;
import com.ixtator.fadu.helpers.FileHelper;
import com.ixtator.fadu.helpers.MessagesHelper;
import com.ixtator.fadu.helpers.StringHelper;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Favorites_list extends Fragment {
    /**
     * The processed and sorted favorites; the click handler indexes the list that was passed to it
     * when it was registered.
     */
    private List<Favorite> favorites;
    private ArrayAdapter<Favorite> adapter;
    public FragmentTransaction ft;
    /**
     * These DAO fields are assigned in onCreateView and read later by the click handler.
     */
    RuntimeExceptionDao<Landscape, Integer> landscapeDao;
    RuntimeExceptionDao<Event, Integer> eventDao;
    RuntimeExceptionDao<Attraction, Integer> attractionDao;
    RuntimeExceptionDao<Country, Integer> countryDao;
    RuntimeExceptionDao<Favorite, Integer> favoriteDao;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_favorites_list, container, false);
        DatabaseHelper dbHelper = DatabaseHelper.getHelper(getActivity().getApplicationContext());
        landscapeDao = dbHelper.getLandscapeDataDao();
        eventDao = dbHelper.getEventDataDao();
        attractionDao = dbHelper.getAttractionDataDao();
        countryDao= dbHelper.getCountryDataDao();
        favoriteDao= dbHelper.getFavoriteDataDao();
        favorites = favoriteDao.queryForAll();
        // Titles are filled in here, so processing must come before the sort that compares them.
        favorites = processFavorites(favorites);
        // String.compareTo is case-sensitive, so every uppercase first letter sorts before any
        // lowercase one: "Zurich" comes before "atlas".
        Collections.sort(favorites, new Comparator<Favorite>(){
            public int compare(Favorite f1, Favorite f2) {
                // ## Ascending order
                return f1.getTitle().compareTo(f2.getTitle());
            }
        });

        adapter = new FavoriteAdapter(getActivity(), favorites, getFragmentId());

        ListView favsList = (ListView) view.findViewById(R.id.favsList);
        favsList.setAdapter(adapter);

        TextView empty = (TextView) view.findViewById(R.id.empty);
        // With no favorites the adapter is empty, and the ListView shows this text view in its
        // place.
        favsList.setEmptyView(empty);

        registerClickCallback(favsList, favorites);

        return view;

    }

    /**
     * Stores the id of the container into which detail screens are placed; getFragmentId reads it
     * back.
     */
    public static Favorites_list newInstance(Integer fragment) {
        Favorites_list s = new Favorites_list();
        Bundle args = new Bundle();
        args.putInt("fragment", fragment);
        s.setArguments(args);
        return s;
    }

    public Integer getFragmentId(){
        // Defaults to -1 when the argument is missing.
        return getArguments().getInt("fragment", -1);
    }

    private void registerClickCallback(ListView favsList, final List<Favorite> favorites) {
        favsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the sorted list, which matches the adapter's row order.
                Favorite selectedFav = favorites.get(position);
                // The transaction is begun before the switch, so each case only adds its replace,
                // transition and back-stack steps before committing.
                ft = getFragmentManager().beginTransaction();
                switch (selectedFav.getType()) {
                    case COUNTRY:
                        DatabaseHelper.getHelper(getActivity().getApplicationContext());
                        Country_view cv = (Country_view) getFragmentManager().findFragmentById(R.id.fragment_country_view);
                        // Country_view is compared by country code rather than by id, so the
                        // country row is loaded first to get its code.
                        Country country = countryDao.queryForId(selectedFav.getArticle_id());

                        // This follows the same rule as the other cases: an existing view is reused
                        // only when it shows this article and the favorite id is not negative.
                        if (cv == null || selectedFav.getId() < 0 || !cv.getCountryCode().equals(country.getCode()))
                            cv = Country_view.newInstance(country.getCode(), getFragmentId());

                        ft.replace(getFragmentId(), cv);
                        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        ft.addToBackStack(null);
                        ft.commit();

                        break;
                    case CITY:
                        City_view ctv = (City_view) getFragmentManager().findFragmentById(R.id.fragment_city_view);

                        // City_view is keyed by city id, so the favorite's article id is compared
                        // directly.
                        if(ctv == null || selectedFav.getId() < 0 || !ctv.getCityId().equals(selectedFav.getArticle_id()))
                            ctv = City_view.newInstance(selectedFav.getArticle_id(), getFragmentId());

                        ft.replace(getFragmentId(), ctv);
                        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        ft.addToBackStack(null);
                        ft.commit();
                        break;
                    case AUTHOR:
                        Author_view atv = (Author_view) getFragmentManager().findFragmentById(R.id.fragment_author_view);

                        if(atv == null || selectedFav.getId() < 0 || !atv.getAuthorId().equals(selectedFav.getArticle_id()))
                            atv = Author_view.newInstance(selectedFav.getArticle_id(), getFragmentId());

                        ft.replace(getFragmentId(), atv);
                        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        ft.addToBackStack(null);
                        ft.commit();
                        break;
                    case ATTRACTION:
                        // An attraction with no city is treated as belonging to a country whose
                        // data is not on the device. Refreshing its country loads that foreign
                        // object's columns so the short name can appear in the toast.
                        Attraction attraction = attractionDao.queryForId(selectedFav.getArticle_id());
                        // Comprobamos si el país está descargado
                        if(attraction.getCity() == null) {
                            countryDao.refresh(attraction.getCountry());
                            MessagesHelper.toastMainThread(getActivity(),"Este artículo pertenece a un país no descargado: "+attraction.getCountry().getShort_name());
                        }
                        else {
                            Attraction_view av = (Attraction_view) getFragmentManager().findFragmentById(R.id.fragment_attraction_view);
                            if (av == null || selectedFav.getId() < 0 || !av.getAttractionId().equals(selectedFav.getArticle_id()))
                                av = Attraction_view.newInstance(selectedFav.getArticle_id(), getFragmentId());

                            ft.replace(getFragmentId(), av);
                            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                            ft.addToBackStack(null);
                            ft.commit();
                        }
                        break;
                    case LANDSCAPE:
                        // An empty or null intro is the sign that this landscape's country data is
                        // missing.
                        Landscape landscape = landscapeDao.queryForId(selectedFav.getArticle_id());
                        // Comprobamos si el país está descargado
                        if(StringHelper.isNullOrEmpty(landscape.getIntro()))
                        {
                            List<Country> countries= landscape.getCountries(getContext());
                            // The short names are joined with a trailing space after each one, so
                            // two countries give "A B ".
                            String msg="";
                            for(Country c : countries)
                                msg+=c.getShort_name()+" ";
                            MessagesHelper.toastMainThread(getActivity(),"Este artículo pertenece a países no descargados: "+msg);
                        }
                        else
                        {
                            Landscape_view lv = (Landscape_view) getFragmentManager().findFragmentById(R.id.fragment_landscape_view);
                            if (lv == null || selectedFav.getId() < 0 || !lv.getLandscapeId().equals(selectedFav.getArticle_id()))
                                lv = Landscape_view.newInstance(selectedFav.getArticle_id(), getFragmentId());

                            ft.replace(getFragmentId(), lv);
                            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                            ft.addToBackStack(null);
                            ft.commit();
                        }
                        break;
                    case EVENT:
                        // Events follow the attraction rule: no city means the country is not
                        // downloaded, and the country is refreshed for its name.
                        Event event = eventDao.queryForId(selectedFav.getArticle_id());
                        // Comprobamos si el país está descargado
                        if(event.getCity() == null) {
                            countryDao.refresh(event.getCountry());
                            MessagesHelper.toastMainThread(getActivity(),"Este artículo pertenece a un país no descargado: "+event.getCountry().getShort_name());
                        }
                        else {
                            Event_view ev = (Event_view) getFragmentManager().findFragmentById(R.id.fragment_event_view);
                            if (ev == null || selectedFav.getId() < 0 || !ev.getEventId().equals(selectedFav.getArticle_id()))
                                ev = Event_view.newInstance(selectedFav.getArticle_id(), getFragmentId());

                            ft.replace(getFragmentId(), ev);
                            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                            ft.addToBackStack(null);
                            ft.commit();
                        }
                        break;
                }
            }
        });
    }

    /**
     * Fills the display fields of each favorite in place from its article row and returns the same
     * list. The DAOs are local here, so this also works outside onCreateView's field setup.
     */
    private List<Favorite> processFavorites(List<Favorite> favorites) {
        String img_url = "", title = "";
        Note note = null;
        boolean hasItinerary = false;
        Boolean country_downloaded = false;
        Boolean highlighted = false;
        DatabaseHelper dbHelper = DatabaseHelper.getHelper(getActivity().getApplicationContext());

        RuntimeExceptionDao<Country, Integer> countryDao = dbHelper.getCountryDataDao();

        RuntimeExceptionDao<City, Integer> cityDao = dbHelper.getCityDataDao();
        RuntimeExceptionDao<Author, Integer> authorDao = dbHelper.getAuthorDataDao();
        RuntimeExceptionDao<Landscape, Integer> landscapeDao = dbHelper.getLandscapeDataDao();
        RuntimeExceptionDao<Event, Integer> eventDao = dbHelper.getEventDataDao();
        RuntimeExceptionDao<Attraction, Integer> attractionDao = dbHelper.getAttractionDataDao();
        dbHelper.getNoteDataDao();

        // The loop reads by index over the size taken at the start; the list is not resized inside
        // it.
        int size = favorites.size();
        for(int i=0; i<size; i++) {
            Favorite currentFav = favorites.get(i);
            // Only attractions can be highlighted and only attractions, landscapes and events can be
            // in an itinerary, so every other type starts from false for both.
            highlighted = false;
            hasItinerary = false;
            switch (currentFav.getType()) {
                case COUNTRY:
                    // The country image is a file named by country code plus ".jpg" in the
                    // RESOURCES storage folder, so code "AR" gives "AR.jpg".
                    Country country = countryDao.queryForId(currentFav.getArticle_id());
                    title=country.getShort_name();
                    img_url=FileHelper.getStorageFile(getActivity().getApplicationContext(),"RESOURCES",country.getCode()+".jpg").getPath();
                    note=country.getNote();
                    country_downloaded= country.isDownloaded();
                    break;
                case CITY:
                    City city = cityDao.queryForId(currentFav.getArticle_id());
                    title=city.getName();
                    // The city's country is a foreign object that must be refreshed before its
                    // download state and storage folder can be read.
                    countryDao.refresh(city.getCountry());
                    img_url= FileHelper.getStorageFile(getActivity().getApplicationContext(), city.getCountry(), Article.ArticleType.CITY,city.getMain_image()).getPath();
                    note=city.getNote();
                    country_downloaded= city.getCountry().isDownloaded();
                    break;
                case AUTHOR:
                    Author author = authorDao.queryForId(currentFav.getArticle_id());
                    title=author.getName();
                    // The title is the name, a space, then the surname: "Ana" and "Ruiz" give "Ana
                    // Ruiz", while a null or empty name gives just "Ruiz".
                    if( StringHelper.isNullOrEmpty(title))
                        title="";
                    else
                        title+=" ";
                    title+=author.getSurname();
                    img_url= FileHelper.getStorageFile(getActivity().getApplicationContext(), "AUTHORS",author.getMain_image()).getPath();
                    note=author.getNote();
                    countryDao.refresh(author.getCountry());
                    country_downloaded= author.getCountry().isDownloaded();
                    break;
                case ATTRACTION:
                    Attraction attraction = attractionDao.queryForId(currentFav.getArticle_id());
                    title=attraction.getName();
                    // The refresh happens before the null check; with no country the image is null
                    // and the article counts as not downloaded.
                    countryDao.refresh(attraction.getCountry());
                    if(attraction.getCountry()!=null)
                        img_url= FileHelper.getStorageFile(getActivity().getApplicationContext(), attraction.getCountry(), Article.ArticleType.ATTRACTION,attraction.getMain_image()).getPath();
                    else
                        img_url=null;
                    note=attraction.getNote();
                    hasItinerary=attraction.hasItineraries();
                    country_downloaded= attraction.getCountry()!=null && attraction.getCountry().isDownloaded();
                    highlighted=attraction.isHighlighted();
                    break;
                case LANDSCAPE:
                    Landscape landscape = landscapeDao.queryForId(currentFav.getArticle_id());
                    title=landscape.getName();
                    // Of a landscape's countries, this is the one used for its files; which one is
                    // picked is decided inside Landscape.
                    Country countryLandscape=landscape.getCountryForLandscapeFiles(getActivity().getApplicationContext());
                    // A file path is built only when a linked country's folder holds the image.
                    // Otherwise the image is null.
                    if (countryLandscape != null)
                        img_url= FileHelper.getStorageFile(getActivity().getApplicationContext(), countryLandscape, Article.ArticleType.LANDSCAPE,landscape.getMain_image()).getPath();
                    else
                        img_url=null;
                    note=landscape.getNote();
                    hasItinerary=landscape.hasItineraries();
                    // For landscapes, downloaded means only that such a country was found.
                    country_downloaded= countryLandscape!=null;
                    break;
                case EVENT:
                    Event event = eventDao.queryForId(currentFav.getArticle_id());
                    title=event.getEventName();
                    countryDao.refresh(event.getCountry());
                    if(event.getCountry()!=null)
                        img_url= FileHelper.getStorageFile(getActivity().getApplicationContext(), event.getCountry(), Article.ArticleType.EVENT,event.getMain_image()).getPath();
                    else
                        img_url=null;
                    note=event.getNote();
                    hasItinerary=event.hasItineraries();
                    country_downloaded= event.getCountry()!=null && event.getCountry().isDownloaded();
                    break;
                default: break;
            }
            // Whatever the switch produced for this favorite is written onto it; the adapter reads
            // these fields when drawing rows.
            currentFav.setTitle(title);
            currentFav.setImg(img_url);
            currentFav.setNote(note);
            currentFav.setHasItinerary(hasItinerary);
            currentFav.setHighlighted(highlighted);
            currentFav.setCountry_downloaded(country_downloaded);
        }
        return favorites;
    }

    /**
     * Reloads every favorite, reprocesses it and sorts it by title as onCreateView does. Called by
     * Favorites when its page becomes visible.
     */
    public void updateData(){
        // Clearing and then addAll keep the same adapter object, so the ListView binding and its
        // empty view stay in place.
        adapter.clear();
        DatabaseHelper dbHelper = DatabaseHelper.getHelper(getActivity().getApplicationContext());
        RuntimeExceptionDao<Favorite, Integer> favoriteDao = dbHelper.getFavoriteDataDao();
        // The favorites DAO is fetched locally here instead of reading the field that onCreateView
        // set.
        favorites = favoriteDao.queryForAll();
        favorites = processFavorites(favorites);
        Collections.sort(favorites, new Comparator<Favorite>(){
            public int compare(Favorite f1, Favorite f2) {
                // This sort matches the one in onCreateView, so the order is the same after a
                // reload.
                return f1.getTitle().compareTo(f2.getTitle());
            }
        });
        adapter.addAll(favorites);
        // Tells the ListView that the rows changed so it draws them again.
        adapter.notifyDataSetChanged();
    }
}
