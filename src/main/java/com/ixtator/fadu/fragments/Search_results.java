/*
 * Turns a search query into a clickable list of articles. onCreateView runs DatabaseHelper.search,
 * loads each matching row's article through the DAO for its type, and wraps it in a
 * SearchResultItem for SearchResultAdapter. A click opens the matching view fragment in the
 * container whose id is stored in the arguments, or shows a toast when the article cannot be
 * opened. The DAO fields are filled in onCreateView and read again by the click listener, so
 * clicks rely on the view having been created. Instances need their arguments from newInstance,
 * because getQuery and getFragmentId read them.
 */
package com.ixtator.fadu.fragments;

import android.database.Cursor;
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
import com.ixtator.fadu.adapters.SearchResultAdapter;
import com.ixtator.fadu.classes.Article;
import com.ixtator.fadu.classes.Attraction;
import com.ixtator.fadu.classes.Author;
import com.ixtator.fadu.classes.City;
import com.ixtator.fadu.classes.Country;
import com.ixtator.fadu.classes.Event;
import com.ixtator.fadu.classes.Itinerary;
import com.ixtator.fadu.classes.Landscape;
import com.ixtator.fadu.classes.Note;
import com.ixtator.fadu.classes.SearchResultItem;
import com.ixtator.fadu.helpers.DatabaseHelper;
import com.ixtator.fadu.helpers.DeviceHelper;
import com.ixtator.fadu.helpers.FileHelper;
import com.ixtator.fadu.helpers.MessagesHelper;
import com.ixtator.fadu.helpers.StringHelper;

import java.util.ArrayList;
import java.util.List;

public class Search_results extends Fragment {

    /**
     * DAOs are fetched once per onCreateView and shared with the click listener, which queries
     * them again when an item is picked.
     */
    RuntimeExceptionDao<Attraction, Integer> attractionDao;
    RuntimeExceptionDao<City, Integer> cityDao;
    RuntimeExceptionDao<Author, Integer> authorDao;
    RuntimeExceptionDao<Country, Integer> countryDao;
    RuntimeExceptionDao<Landscape, Integer> landscapeDao;
    RuntimeExceptionDao<Event, Integer> eventDao;
    RuntimeExceptionDao<Note, Integer> noteDao;
    RuntimeExceptionDao<Itinerary,Integer> itineraryDao;
    /**
     * Reassigned with a fresh transaction on every click, so it only ever holds the transaction of
     * the latest click.
     */
    public FragmentTransaction ft;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The query comes from the "query" argument and is an empty string when that key is
        // missing.
        String query = getQuery();
        /** This prevents the keyboard to be shown when the layout is loaded */
        DeviceHelper.hideKeyboard(getActivity());
        DatabaseHelper dbHelper = DatabaseHelper.getHelper(getActivity().getApplicationContext());
        landscapeDao = dbHelper.getLandscapeDataDao();
        eventDao = dbHelper.getEventDataDao();
        attractionDao = dbHelper.getAttractionDataDao();
        itineraryDao = dbHelper.getItineraryDataDao();
        cityDao = dbHelper.getCityDataDao();
        authorDao = dbHelper.getAuthorDataDao();
        countryDao = dbHelper.getCountryDataDao();
        noteDao = dbHelper.getNoteDataDao();
        String title;

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_search_results, container, false);

        /** TextView containing the query */
        TextView queryTitle = (TextView) view.findViewById(R.id.search_query_title);
        queryTitle.setText("Resultados para: "+query);
        // title and img live outside the loop, but every case that sets articleType also sets
        // both, and rows without an articleType are skipped, so values from an earlier row never
        // reach a later item.
        String img="";
        title="";
        /**
         * Create a list of results. This implies that we create a new SearchResultItem object for each
         * article in the database and add it to a list of results
         */
        List<SearchResultItem> list = new ArrayList<SearchResultItem>();

        Integer idresult;

        /**
         * We query the database to obtain a Cursor (similar to an Iterator) containing
         * the results for the query (the query can be checked in the DatabaseHelper class at function 'search')
         * These are in plain text
         */
        Cursor results = dbHelper.search(query);
        /** We loop over the results to get the auxiliar info we need */
        while(results.moveToNext()){
            // Column 2 holds the article type as text and column 1 the id as text; a non-numeric
            // id makes Integer.valueOf throw NumberFormatException.
            String type = results.getString(2);
            idresult = Integer.valueOf(results.getString(1));
            // articleType stays null when the type string matches no case or the id has no row in
            // its table. The row is then left out of the list.
            Article.ArticleType articleType=null;
            // These flags are reset for each row; highlighted is only ever set for attractions and
            // stays false for every other type.
            boolean hasItinerary = false, highlighted = false;
            Integer id_favorite = null;

            switch(type) {
                case "COUNTRY":
                    Country c = countryDao.queryForId(idresult);
                    if (c != null) {
                        title = c.getShort_name();
                        // The country image file is its code plus ".jpg" in the RESOURCES
                        // directory, so a country with code "AR" points at RESOURCES/AR.jpg.
                        img = FileHelper.getStorageFile(getActivity().getApplicationContext(), "RESOURCES", c.getCode() + ".jpg").getPath();
                        articleType = Article.ArticleType.COUNTRY;
                        id_favorite = c.getId_favorite();
                    }
                    break;
                case "CITY":
                    City ci = cityDao.queryForId(idresult);
                    if (ci != null) {
                        title = ci.getName();
                        // refresh reloads the linked country from its table by id, so that
                        // getStorageFile gets its fields filled in and not just the bare
                        // reference.
                        countryDao.refresh(ci.getCountry());
                        img = FileHelper.getStorageFile(getActivity().getApplicationContext(), ci.getCountry(), Article.ArticleType.CITY, ci.getMain_image()).getPath();
                        articleType = Article.ArticleType.CITY;
                        id_favorite = ci.getId_favorite();
                    }
                    break;
                case "AUTHOR":
                    Author a = authorDao.queryForId(idresult);
                    if (a != null) {
                        title = a.getName();
                        // The shown name is "name surname", or only the surname when the name is
                        // null or empty: "Ana" and "Ruiz" give "Ana Ruiz", while a null name gives
                        // "Ruiz".
                        if (StringHelper.isNullOrEmpty(title))
                            title = "";
                        else
                            title += " ";
                        title += a.getSurname();
                        img = FileHelper.getStorageFile(getActivity().getApplicationContext(), "AUTHORS", a.getMain_image()).getPath();
                        articleType = Article.ArticleType.AUTHOR;
                        id_favorite = a.getId_favorite();
                    }
                    break;
                case "ATTRACTION":
                    Attraction at = attractionDao.queryForId(idresult);
                    if (at != null) {
                        title = at.getName();
                        // The country is refreshed before getStorageFile so its fields are loaded;
                        // unlike the landscape case, no null check guards it here.
                        countryDao.refresh(at.getCountry());
                        img = FileHelper.getStorageFile(getActivity().getApplicationContext(), at.getCountry(), Article.ArticleType.ATTRACTION, at.getMain_image()).getPath();
                        articleType = Article.ArticleType.ATTRACTION;
                        hasItinerary = at.hasItineraries();
                        highlighted = at.isHighlighted();
                        id_favorite = at.getId_favorite();
                    }
                    break;
                case "LANDSCAPE":
                    Landscape l = landscapeDao.queryForId(idresult);
                    if (l != null) {
                        title = l.getName();
                        // Landscapes take their image directory from getCountryForLandscapeFiles
                        // instead of a country field; none holds the image when it is not on disk.
                        Country countryForImages = l.getCountryForLandscapeFiles(getActivity().getApplicationContext());
                        // With no country holding the landscape files, the item is built with a
                        // null image path, which the adapter has to accept.
                        img = countryForImages == null ? null : FileHelper.getStorageFile(getActivity().getApplicationContext(),countryForImages, Article.ArticleType.LANDSCAPE, l.getMain_image()).getPath();
                        articleType = Article.ArticleType.LANDSCAPE;
                        hasItinerary = l.hasItineraries();
                        id_favorite = l.getId_favorite();
                    }
                    break;
                case "EVENT":
                    Event e = eventDao.queryForId(idresult);
                    if (e != null) {
                        title = e.getEventName();
                        countryDao.refresh(e.getCountry());
                        img = FileHelper.getStorageFile(getActivity().getApplicationContext(), e.getCountry(), Article.ArticleType.EVENT, e.getMain_image()).getPath();
                        articleType = Article.ArticleType.EVENT;
                        hasItinerary = e.hasItineraries();
                        id_favorite = e.getId_favorite();
                    }
                    break;
            }
            // Skips unknown types and ids with no matching row, so the list may hold fewer items
            // than the cursor returned.
            if (articleType == null)
                continue;
            SearchResultItem sr = new SearchResultItem(articleType, idresult, title, img, hasItinerary, highlighted, id_favorite);
            list.add(sr);
        }
        // The cursor is closed only after every row has been read, because the loop reads it
        // directly.
        results.close();

        /**
         * We need an adapter in order to use a list view. In the adapter, each item of the list of results previously
         * built is associated with a view from the xml file.
         */
        ArrayAdapter<SearchResultItem> adapter = new SearchResultAdapter(getActivity(), list, getFragmentId());
        // The adapter and the click callback share the same list object, so a click position maps
        // straight to an index in it.
        ListView searchResultList = (ListView) view.findViewById(R.id.searchResultsList);
        searchResultList.setAdapter(adapter);
        TextView empty = (TextView) view.findViewById(R.id.empty);
        // The empty TextView takes the list's place when the search produced no items.
        searchResultList.setEmptyView(empty);
        registerClickCallback(searchResultList, list);

        return view;
    }

    private void registerClickCallback(ListView searchResultList, final List<SearchResultItem> results) {
        searchResultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the list handed to the adapter, so selected is the item the
                // user tapped.
                SearchResultItem selected = results.get(position);
                // One transaction is started per click. The transition, back-stack entry and
                // commit at the end run only when a branch added a view; a toast adds none.
                ft = getFragmentManager().beginTransaction();
                int idResult = selected.getId();
                switch (selected.getType()) {
                    case COUNTRY:
                        // Reuses a Country_view already in the fragment manager if it shows the
                        // same country code; otherwise a new one is created for this result.
                        Country_view cv = (Country_view) getFragmentManager().findFragmentById(R.id.fragment_country_view);
                        Country c = countryDao.queryForId(idResult);

                        /**
                         * If the fragment does not exist yet, or shows another country,
                         * we create a new instance of the fragment.
                         */
                        if (cv == null || !c.getCode().equals(cv.getCountryCode())) {
                            // The new fragment is told which container to use, so its own
                            // navigation replaces content in the same place.
                            cv = Country_view.newInstance(c.getCode(), getFragmentId());
                        }
                        ft.replace(getFragmentId(), cv);
                        break;
                    case CITY:
                        City_view ctv = (City_view) getFragmentManager().findFragmentById(R.id.fragment_city_view);
                        // Reuse only happens when the existing City_view shows the same id;
                        // otherwise a new instance is built.
                        if (ctv == null || ctv.getCityId() != idResult) {
                            ctv = City_view.newInstance(idResult, getFragmentId());
                        }
                        ft.replace(getFragmentId(), ctv);
                        break;
                    case AUTHOR:
                        Author_view atv = (Author_view) getFragmentManager().findFragmentById(R.id.fragment_author_view);
                        if (atv == null || atv.getAuthorId() != idResult) {
                            atv = Author_view.newInstance(idResult, getFragmentId());
                        }
                        ft.replace(getFragmentId(), atv);
                        break;
                    case ATTRACTION:
                        Attraction at = attractionDao.queryForId(idResult);
                        // An attraction with no city cannot be opened: its country is refreshed so
                        // the toast can show the country's short name, and no fragment is added to
                        // the transaction.
                        if (at.getCity() == null) {
                            countryDao.refresh(at.getCountry());
                            MessagesHelper.toastMainThread(getActivity(), "Este artículo pertenece a un país no descargado: " + at.getCountry().getShort_name());
                        }
                        else {
                            Attraction_view av = (Attraction_view) getFragmentManager().findFragmentById(R.id.fragment_attraction_view);
                            if (av == null || av.getAttractionId() != idResult) {
                                av = Attraction_view.newInstance(idResult, getFragmentId());
                            }
                            ft.replace(getFragmentId(), av);
                        }
                        break;
                    case LANDSCAPE:
                        Landscape l = landscapeDao.queryForId(idResult);

                        // A landscape with an empty intro is not opened; instead the toast lists
                        // the short names of all its countries, each followed by a space, so
                        // countries "A" and "B" give "A B ".
                        if (StringHelper.isNullOrEmpty(l.getIntro())) {
                            List<Country> countries = l.getCountries(getContext());
                            String msg = "";
                            for(Country c2 : countries)
                            {
                                msg+=c2.getShort_name()+" ";
                            }
                            MessagesHelper.toastMainThread(getActivity(), "Este artículo pertenece a países no descargados: " + msg);
                        }
                        else{
                            Landscape_view lv = (Landscape_view) getFragmentManager().findFragmentById(R.id.fragment_landscape_view);
                            if (lv == null || lv.getLandscapeId() != idResult) {
                                lv = Landscape_view.newInstance(idResult, getFragmentId());
                            }
                            ft.replace(getFragmentId(), lv);
                        }

                        break;
                    case EVENT:
                        Event e = eventDao.queryForId(idResult);
                        // Same rule as attractions: with no city, the country is refreshed and
                        // named in a toast, and the transaction stays empty.
                        if (e.getCity() == null) {
                            countryDao.refresh(e.getCountry());
                            MessagesHelper.toastMainThread(getActivity(), "Este artículo pertenece a un país no descargado: "+e.getCountry().getShort_name());
                        }
                        else {
                            Event_view ev = (Event_view) getFragmentManager().findFragmentById(R.id.fragment_event_view);
                            if (ev == null || ev.getEventId() != idResult) {
                                ev = Event_view.newInstance(idResult, getFragmentId());
                            }
                            ft.replace(getFragmentId(), ev);
                        }
                        break;
                }
                // The transaction stays empty when a toast branch ran, and returning here leaves
                // it uncommitted, so no back-stack entry is recorded for that click.
                if (ft.isEmpty())
                    return;
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                // Adding the replacement to the back stack lets the back button return to this
                // results list.
                ft.addToBackStack(null);
                ft.commit();
            }
        });
    }

    /**
     * Requires arguments set by newInstance; getArguments returns null otherwise and the call
     * throws.
     */
    public String getQuery() {
        return getArguments().getString("query", "");
    }

    /**
     * Returns -1 when the "fragment" key is missing; that value is then used as the target
     * container id for replace and for new fragments.
     */
    public Integer getFragmentId(){
        return getArguments().getInt("fragment", -1);
    }

    /**
     * Stores the query and the target container id so getQuery and getFragmentId can read them
     * after the fragment is recreated.
     */
    public static Search_results newInstance(String query, Integer fr) {
        Search_results sr = new Search_results();
        Bundle args = new Bundle();
        args.putString("query", query);
        args.putInt("fragment",fr);
        sr.setArguments(args);
        return sr;
    }
}
