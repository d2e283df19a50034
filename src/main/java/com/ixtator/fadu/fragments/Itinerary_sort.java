/*
 * Shows the items of one itinerary in a drag-and-drop list. onCreateView loads the itinerary whose
 * id came through newInstance and walks its items. For each item it looks up the attraction, event
 * or landscape that the item points to, selected by the item's type, and copies that article's
 * name into the item's title. The titled items are then handed to an ItinerarySortAdapter on a
 * DragSortListView.
 */
package com.ixtator.fadu.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.mobeta.android.dslv.DragSortListView;
import com.ixtator.fadu.R;
import com.ixtator.fadu.adapters.ItinerarySortAdapter;
import com.ixtator.fadu.classes.Attraction;
import com.ixtator.fadu.classes.Event;
import com.ixtator.fadu.classes.Itinerary;
import com.ixtator.fadu.classes.ItineraryItem;
import com.ixtator.fadu.classes.Landscape;
import com.ixtator.fadu.helpers.DatabaseHelper;

import java.util.List;

public class Itinerary_sort extends Fragment {
    private Itinerary itinerary;

    public FragmentTransaction ft;

    public Itinerary_sort() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DatabaseHelper dbHelper = DatabaseHelper.getHelper(getActivity().getApplicationContext());
        final RuntimeExceptionDao<Itinerary, Integer> itineraryDao = dbHelper.getItineraryDataDao();
        final RuntimeExceptionDao<Attraction, Integer> attractionDao = dbHelper.getAttractionDataDao();
        final RuntimeExceptionDao<Event, Integer> eventDao = dbHelper.getEventDataDao();
        final RuntimeExceptionDao<Landscape, Integer> landscapeDao = dbHelper.getLandscapeDataDao();

        // The id must name an existing row: ORMLite's queryForId returns null otherwise, and the
        // title line below would then fail.
        Itinerary itinerary = itineraryDao.queryForId(getItineraryId());

        View view = inflater.inflate(R.layout.fragment_itinerary_items_sort, container, false);

        TextView title = (TextView) view.findViewById(R.id.fragment_itinerary_items_sort_title);
        title.setText("Ordenar " + itinerary.getName());

        DragSortListView list = (DragSortListView) view.findViewById(R.id.fragment_itinerary_items_sort_list);
        // An itinerary with no items leaves the list empty, and the empty view set below is shown
        // instead.
        List<ItineraryItem> items = itinerary.getArticles();

        // Llenamos los titulos de los items
        for(ItineraryItem item : items) {
            // The type picks which DAO holds the article; a type not covered here keeps whatever
            // title the item already had.
            switch(item.getType()) {
                case ATTRACTION:
                    Attraction attraction = attractionDao.queryForId(item.getArticle_id());
                    item.setTitle(attraction.getName());
                    break;
                case EVENT:
                    Event event = eventDao.queryForId(item.getArticle_id());
                    item.setTitle(event.getEventName());
                    break;
                case LANDSCAPE:
                    Landscape landscape = landscapeDao.queryForId(item.getArticle_id());
                    item.setTitle(landscape.getName());
                    break;
            }
        }

        // The adapter receives the items with their titles already filled in, so it does not query
        // the database itself.
        ItinerarySortAdapter adapter = new ItinerarySortAdapter(getContext(), items);
        list.setAdapter(adapter);

        TextView empty = (TextView) view.findViewById(R.id.empty);
        list.setEmptyView(empty);

        return view;
    }

    /**
     * Returns -1 when no "itinerary_id" argument was set.
     */
    public Integer getItineraryId(){
        return getArguments().getInt("itinerary_id", -1);
    }

    public Integer getFragmentId(){
        return getArguments().getInt("fragment", -1);
    }

    /**
     * Both ids are unboxed by putInt, so neither may be null.
     */
    public static Itinerary_sort newInstance(Integer id, Integer fr){
        final Itinerary_sort instance = new Itinerary_sort();
        final Bundle args = new Bundle();
        args.putInt("itinerary_id", id);
        args.putInt("fragment", fr);
        instance.setArguments(args);
        return instance;
    }
}
