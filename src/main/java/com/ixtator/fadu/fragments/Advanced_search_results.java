/*
 * Runs a raw SQL query kept in the fragment's arguments and turns each cursor row into an
 * attraction-type SearchResultItem, adding its image path, itinerary flag, highlight flag and
 * favorite id. The items are sorted with highlighted entries first and then by title, and shown in
 * a ListView that has an empty view. Tapping a row loads the Attraction and opens an
 * Attraction_view in the container id from the arguments, or shows a toast if the attraction has
 * no city. Arguments come from newInstance, and onCreateView reads them.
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
import com.j256.ormlite.stmt.QueryBuilder;
import com.ixtator.fadu.R;
import com.ixtator.fadu.adapters.SearchResultAdapter;
import com.ixtator.fadu.classes.Article;
import com.ixtator.fadu.classes.Attraction;
import com.ixtator.fadu.classes.Country;
import com.ixtator.fadu.classes.ItineraryItem;
import com.ixtator.fadu.classes.SearchResultItem;
import com.ixtator.fadu.helpers.DatabaseHelper;
import com.ixtator.fadu.helpers.FileHelper;
import com.ixtator.fadu.helpers.MessagesHelper;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link Advanced_search_results#newInstance} factory method to
 * create an instance of this fragment.
 */
public class Advanced_search_results extends Fragment {

    /**
     * Holds the transaction begun by the latest row click; each click replaces it.
     */
    public FragmentTransaction ft;

    public Advanced_search_results() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_results, container, false);
        DatabaseHelper dbHelper = DatabaseHelper.getHelper(getContext());
        RuntimeExceptionDao<Country, Integer> countryDao = dbHelper.getCountryDataDao();
        RuntimeExceptionDao<ItineraryItem, Integer> itineraryItemDao = dbHelper.getItineraryItemDataDao();
        String query = getQuery();

        List<SearchResultItem> list = new ArrayList<>();
        // The cursor must expose the columns country_id, name, id, main_image, highlighted and
        // id_favorite, since each is looked up by name below.
        Cursor cursor = dbHelper.executeRaw(query, getQueryArgs());

        QueryBuilder<ItineraryItem, Integer> itineraryItemQB = itineraryItemDao.queryBuilder();
        try {

            while (cursor.moveToNext()) {
                // If no country matches the row's country_id, imgUrl stays null for that item.
                Country attrCountry = countryDao.queryForId(cursor.getInt(cursor.getColumnIndex("country_id")));
                String title = cursor.getString(cursor.getColumnIndex("name"));
                int article_id = cursor.getInt(cursor.getColumnIndex("id"));
                String imgUrl = null; 

                if (attrCountry != null) {
                    File image = FileHelper.getStorageFile(getActivity().getApplicationContext(), attrCountry, Article.ArticleType.ATTRACTION, cursor.getString(cursor.getColumnIndex("main_image")));
                    imgUrl = image.getPath();
                }

                // One builder is reused for every row, so it is reset to drop the previous row's
                // where clause before the new one is built.
                itineraryItemQB.reset();
                // Counts itinerary items of type ATTRACTION with this article id; any count above
                // zero sets the flag.
                boolean hasItinerary = (itineraryItemQB.where().eq("type", Article.ArticleType.ATTRACTION).and().eq("article_id", article_id).countOf() > 0) ? true : false;
                boolean highlighted = (cursor.getInt(cursor.getColumnIndex("highlighted")) > 0) ? true : false;
                // A stored value of 0 or below becomes null; any positive value is kept as the
                // favorite id.
                Integer favoriteId = (cursor.getInt(cursor.getColumnIndex("id_favorite")) > 0) ? cursor.getInt(cursor.getColumnIndex("id_favorite")) : null;

                list.add(new SearchResultItem(Article.ArticleType.ATTRACTION, cursor.getInt(cursor.getColumnIndex("id")), title, imgUrl, hasItinerary, highlighted, favoriteId));
            }
        } catch (SQLException e) {
            // A failing count ends the loop early; rows already added are still sorted and shown.
            e.printStackTrace();
        } finally {
            // Closing in finally releases the cursor on both normal and failed paths.
            cursor.close();
        }

        // Sorts in place, so the list given to the adapter and to the click callback has the same
        // order.
        list = reorderAttractions(list);
        ArrayAdapter<SearchResultItem> adapter = new SearchResultAdapter(getActivity(), list, getFragmentId());

        ListView searchResultList = (ListView) view.findViewById(R.id.searchResultsList);
        searchResultList.setAdapter(adapter);

        TextView empty = (TextView) view.findViewById(R.id.empty);
        searchResultList.setEmptyView(empty);

        registerClickCallback(searchResultList, list);

        return view;
    }

    private List<SearchResultItem> reorderAttractions(final List<SearchResultItem> list) {
        Collections.sort(list, new Comparator<SearchResultItem>() {
            @Override
            public int compare(SearchResultItem a1, SearchResultItem a2) {
                // Operands are swapped so true sorts before false: a highlighted "Zoo" comes
                // before a plain "Arco".
                int c = a2.isHighlighted().compareTo(a1.isHighlighted());

                // Ties fall back to String.compareTo, which is case-sensitive, so "Museo" sorts
                // before "arco".
                if (c == 0)
                    return c = a1.getTitle().compareTo(a2.getTitle());

                return c;
            }
        });

        return list;
    }

    private void registerClickCallback(ListView attractionsList, final List<SearchResultItem> attractions) {
        attractionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The list has no header view, so the click position indexes the sorted list
                // directly.
                SearchResultItem selected = attractions.get(i);

                DatabaseHelper dbHelper = DatabaseHelper.getHelper(getContext());
                RuntimeExceptionDao<Attraction, Integer> attractionDao = dbHelper.getAttractionDataDao();
                RuntimeExceptionDao<Country, Integer> countryDao = dbHelper.getCountryDataDao();

                Attraction attraction = attractionDao.queryForId(selected.getId());
                // Fills in the country's fields, which the toast needs for its short name.
                countryDao.refresh(attraction.getCountry());
                // A null city takes the toast branch, and no fragment transaction is started.
                if (attraction.getCity() == null) {
                    countryDao.refresh(attraction.getCountry());
                    MessagesHelper.toastMainThread(getActivity(), "Este artículo pertenece a un país no descargado: " + attraction.getCountry().getShort_name());
                } else {
                    ft = getFragmentManager().beginTransaction();

                    int idResult = (int) selected.getId();
                    Attraction_view av = (Attraction_view) getFragmentManager().findFragmentById(R.id.fragment_attraction_view);
                    // An Attraction_view already in the manager is reused only when it shows the
                    // selected attraction.
                    if (av == null || av.getAttractionId() != idResult)
                        av = Attraction_view.newInstance(idResult, getFragmentId());

                    // Puts the view in the container whose id came from the arguments; the back
                    // stack entry lets Back return to these results.
                    ft.replace(getFragmentId(), av);
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    ft.addToBackStack(null);
                    ft.commit();
                }
            }
        });
    }

    /**
     * Obtiene los argumentos (parametros)
     *
     * @return query
     */
    public String getQuery() {
        // Returns an empty string when no query was stored.
        return getArguments().getString("query", "");
    }

    /**
     * The values bound to the query's ? placeholders, in order.
     */
    public String[] getQueryArgs() {
        // Returns null if newInstance was given null arguments for the placeholders.
        return getArguments().getStringArray("query_args");
    }

    public Integer getFragmentId() {
        // Returns -1 when the key is missing.
        return getArguments().getInt("fragment", -1);
    }

    /**
     * Crea una nueva instancia del fragmento con la consulta pasada a través del argumento.
     *
     * @param query
     * @param queryArgs
     * @param fr
     * @return Advanced_search_results instance
     */
    public static Advanced_search_results newInstance(String query, String[] queryArgs, Integer fr) {
        Advanced_search_results fragment = new Advanced_search_results();
        Bundle args = new Bundle();
        args.putString("query", query);
        args.putStringArray("query_args", queryArgs);
        // putInt unboxes fr, so a null fr throws NullPointerException here.
        args.putInt("fragment", fr);
        fragment.setArguments(args);
        return fragment;
    }
}
