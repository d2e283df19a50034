package com.ixtator.fadu.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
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
import com.ixtator.fadu.adapters.NoteAdapter;
import com.ixtator.fadu.classes.Article;
import com.ixtator.fadu.classes.Attraction;
import com.ixtator.fadu.classes.Author;
import com.ixtator.fadu.classes.City;
import com.ixtator.fadu.classes.Country;
import com.ixtator.fadu.classes.Event;
import com.ixtator.fadu.classes.Landscape;
import com.ixtator.fadu.classes.Note;
import com.ixtator.fadu.helpers.DatabaseHelper;
import com.ixtator.fadu.helpers.FileHelper;
import com.ixtator.fadu.helpers.StringHelper;

import java.io.File;
import java.util.List;

/**
 * Fragment listing every saved note. Each row's title, image path, favourite id and itinerary flag
 * are looked up from the article table named by the note's type. Tapping a row opens that
 * article's view fragment in R.id.fragment_setting.
 */
public class Notes_list extends Fragment {
    public FragmentTransaction ft;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        /**
         * We need this to retrieve the info about each note. Since we don't know which data the note can represent
         * we need daos for all of them
         */
        DatabaseHelper dbHelper = DatabaseHelper.getHelper(getActivity().getApplicationContext());
        RuntimeExceptionDao<Country, Integer> countryDao = dbHelper.getCountryDataDao();
        RuntimeExceptionDao<City, Integer> cityDao = dbHelper.getCityDataDao();
        RuntimeExceptionDao<Author, Integer> authorDao = dbHelper.getAuthorDataDao();
        RuntimeExceptionDao<Landscape, Integer> landscapeDao = dbHelper.getLandscapeDataDao();
        RuntimeExceptionDao<Event, Integer> eventDao = dbHelper.getEventDataDao();
        RuntimeExceptionDao<Attraction, Integer> attractionDao = dbHelper.getAttractionDataDao();

        RuntimeExceptionDao<Note, Integer> noteDao = dbHelper.getNoteDataDao();

        View view = inflater.inflate(R.layout.fragment_notes_list, container, false);

        /**
         * Retrieving the list of notes from the database
         */
        List<Note> list = noteDao.queryForAll();

        /**
         * We check all the notes in the list and load the info from the corresponding table in the database, which
         * is decided by the type. We set the values of 'title' (the name of the note) and 'img' (its picture)
         * to the note itself. That way we will be able to load them from the adapter.
         */
        String img = "", title = "";
        Integer id_favorite = null;
        boolean hasItinerary=false;

        // There is one queryForId per note against its article table, so the number of queries
        // grows with the number of notes. Each note's article id must have a row in its type's
        // table, because the getters below are called on the result without a null check.
        for(int i = 0, len = list.size(); i < len; i++ ) {
            Note n = list.get(i);
            // Only attractions, landscapes and events can be in an itinerary.
            hasItinerary = false;
            switch(n.getType()){
                case COUNTRY:
                    Country c = countryDao.queryForId(n.getArticle_id());
                    title=c.getShort_name();
                    // Country images are found by country code in the RESOURCES directory. For
                    // example, code "XX" gives the file "XX.jpg".
                    img = FileHelper.getStorageFile(getActivity().getApplicationContext(),"RESOURCES",c.getCode()+".jpg").getPath();
                    id_favorite=c.getId_favorite();
                    break;
                case CITY:
                    City ci = cityDao.queryForId(n.getArticle_id());
                    title=ci.getName();
                    // The city's country is refreshed first because the storage path for city
                    // images is built from that Country object.
                    countryDao.refresh(ci.getCountry());
                    img = FileHelper.getStorageFile(getActivity().getApplicationContext(),ci.getCountry(), Article.ArticleType.CITY,ci.getMain_image()).getPath();
                    id_favorite=ci.getId_favorite();
                    break;
                case AUTHOR:
                    Author a = authorDao.queryForId(n.getArticle_id());
                    title=a.getName();
                    // For example, name "A" and surname "B" give "A B". An empty or null name
                    // gives just "B", with no leading space.
                    if (StringHelper.isNullOrEmpty(title))
                        title="";
                    else
                        title+=" ";

                    title+=a.getSurname();
                    img = FileHelper.getStorageFile(getActivity().getApplicationContext(),"AUTHORS",a.getMain_image()).getPath();
                    id_favorite=a.getId_favorite();
                    break;
                case ATTRACTION:
                    Attraction at = attractionDao.queryForId(n.getArticle_id());
                    title=at.getName();
                    // The refresh runs before the null check. The image path is built only when
                    // the attraction has a country; otherwise the adapter gets a null image.
                    countryDao.refresh(at.getCountry());
                    if (at.getCountry()!=null) {
                        img = FileHelper.getStorageFile(getActivity().getApplicationContext(), at.getCountry(), Article.ArticleType.ATTRACTION, at.getMain_image()).getPath();
                    } else {
                        img = null;
                    }
                    hasItinerary=at.hasItineraries();
                    id_favorite=at.getId_favorite();
                    break;
                case LANDSCAPE:
                    Landscape l = landscapeDao.queryForId(n.getArticle_id());
                    title=l.getName();
                    // The landscape image directory comes from getCountryForLandscapeFiles rather
                    // than from a country field. When no linked country holds it, img is null.
                    if (l.getCountryForLandscapeFiles(getActivity().getApplicationContext()) != null){
                        img = FileHelper.getStorageFile(getActivity().getApplicationContext(), l.getCountryForLandscapeFiles(getActivity().getApplicationContext()),Article.ArticleType.LANDSCAPE,l.getMain_image()).getPath();
                    } else {
                        img = null;
                    }
                    hasItinerary=l.hasItineraries();
                    id_favorite=l.getId_favorite();
                    break;
                case EVENT:
                    Event e = eventDao.queryForId(n.getArticle_id());
                    title=e.getEventName();
                    // The event's country is refreshed before it is used for the image path. With
                    // no country, img is null.
                    countryDao.refresh(e.getCountry());
                    if (e.getCountry() != null) {
                    img = FileHelper.getStorageFile(getActivity().getApplicationContext(),e.getCountry(), Article.ArticleType.EVENT,e.getMain_image()).getPath();
                    } else {
                        img = null;
                    }
                    hasItinerary = e.hasItineraries();
                    id_favorite=e.getId_favorite();
                    break;
            }

            n.setTitle(title);
            n.setImg(img);
            n.setId_favorite(id_favorite);
            n.setHasItinerary(hasItinerary);
        }

        /**
         * We need an adapter in order to use a list view. In the adapter, each note of the list of notes previously
         * retrieved is associated with a view from the xml file.
         */
        ArrayAdapter<Note> adapter = new NoteAdapter(getActivity(), list, R.id.fragment_setting);
        ListView noteList = (ListView) view.findViewById(R.id.notesList);
        noteList.setAdapter(adapter);
        TextView empty = (TextView) view.findViewById(R.id.empty);
        // The TextView with id empty is shown in place of the list when there are no notes.
        noteList.setEmptyView(empty);


        /** here we register the corresponding callback for the items in the list */
        registerClickCallback(noteList,list);

        return view;
    }

    /**
     * This function creates a new instance of this class with no parameters, since we don't need any argument
     */
    public static Notes_list newInstance() {
        // This fragment takes no arguments, so nothing is put in a Bundle.
        return new Notes_list();
    }


    /**
     * For example, basePath "AUTHORS" gives the external storage root, then the storageDir string
     * resource, then "AUTHORS". The first separator is a literal "/" and the second is
     * File.separator; on Android both are "/".
     */
    public File getStorageDirectory(Context context, String basePath) {
        return new File(Environment.getExternalStorageDirectory().toString()
                + "/"
                + context.getString(R.string.storageDir)
                + File.separator
                + basePath
        );
    }

    /**
     * The list passed here must be the same one given to the adapter, in the same order, because
     * the click position is used as an index into it.
     */
    private void registerClickCallback(ListView noteList, final List<Note> notes) {
        noteList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                /**
                 * Here we need a switch in order to decide which kind of fragment must be displayed depending on
                 * the type of content referenced by the note.
                 */
                Note n = notes.get(position);
                // A new transaction is started for each click and kept in the public ft field.
                // Every branch ends in the same transition, back-stack entry and commit below, so
                // Back returns to the notes list.
                ft = getFragmentManager().beginTransaction();

                /** For each type we first look up a fragment of that kind that may already be displayed. */
                    switch (n.getType().toString().toUpperCase()) {
                        // Cases match the upper-cased name of the note's type. A note with a null
                        // type throws before any case is tried.
                        case "COUNTRY":
                            DatabaseHelper dbHelper = DatabaseHelper.getHelper(getActivity().getApplicationContext());
                            RuntimeExceptionDao<Country, Integer> countryDao = dbHelper.getCountryDataDao();
                            Country_view cv = (Country_view) getFragmentManager().findFragmentById(R.id.fragment_country_view);
                            Country c = countryDao.queryForId(n.getArticle_id());

                            /**
                             * If the fragment does not exist yet, or the note id is negative,
                             * we create a new instance of the fragment.
                             */
                            if (cv == null || n.getId() < 0) {
                                // Country_view is opened by country code, so the country row must
                                // be fetched first and must exist for this article id. The other
                                // views take the article id directly.
                                cv = Country_view.newInstance(c.getCode(), R.id.fragment_setting);
                            }

                            /**
                             * Then, whether the original fragment did exist or not, we replace the screen with
                             * the one in the variable cv
                             */
                            ft.replace(R.id.fragment_setting, cv);
                            break;
                        case "CITY":
                            City_view ctv = (City_view) getFragmentManager().findFragmentById(R.id.fragment_city_view);
                            if (ctv == null || n.getId() < 0) {
                                ctv = City_view.newInstance(n.getArticle_id(), R.id.fragment_setting);
                            }
                            ft.replace(R.id.fragment_setting, ctv);
                            break;
                        case "AUTHOR":
                            Author_view atv = (Author_view) getFragmentManager().findFragmentById(R.id.fragment_author_view);
                            if (atv == null || n.getId() < 0) {
                                atv = Author_view.newInstance(n.getArticle_id(), R.id.fragment_setting);
                            }
                            ft.replace(R.id.fragment_setting, atv);
                            break;
                        case "ATTRACTION":
                            Attraction_view av = (Attraction_view) getFragmentManager().findFragmentById(R.id.fragment_attraction_view);
                            if (av == null || n.getId() < 0) {
                                av = Attraction_view.newInstance(n.getArticle_id(), R.id.fragment_setting);
                            }
                            ft.replace(R.id.fragment_setting, av);
                            break;
                        case "LANDSCAPE":
                            Landscape_view lv = (Landscape_view) getFragmentManager().findFragmentById(R.id.fragment_landscape_view);
                            if (lv == null || n.getId() < 0) {
                                lv = Landscape_view.newInstance(n.getArticle_id(), R.id.fragment_setting);
                            }
                            ft.replace(R.id.fragment_setting, lv);
                            break;
                        case "EVENT":
                            Event_view ev = (Event_view) getFragmentManager().findFragmentById(R.id.fragment_event_view);
                            if (ev == null || n.getId() < 0) {
                                ev = Event_view.newInstance(n.getArticle_id(), R.id.fragment_setting);
                            }
                            ft.replace(R.id.fragment_setting, ev);
                            break;
                    }
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    // The transaction goes on the back stack without a name.
                    ft.addToBackStack(null);
                    ft.commit();
                }
        });
    }
}
