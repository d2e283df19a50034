/*
 * Lists the stored countries with the entry coded UY moved to the top. Picking a country opens its
 * city list, searching opens a results screen, and the location icon opens a map of attractions,
 * each in another container. That container's id and a list index come from the arguments set by
 * newInstance, so the fragment must be built through it. City list fragments are cached per
 * country code in CountryFragmentsHelper and reused on later taps.
 */
package com.ixtator.fadu.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.ixtator.fadu.R;
import com.ixtator.fadu.adapters.CountryAdapter;
import com.ixtator.fadu.classes.Attraction;
import com.ixtator.fadu.classes.Country;
import com.ixtator.fadu.helpers.CountryFragmentsHelper;
import com.ixtator.fadu.helpers.DataHelper;
import com.ixtator.fadu.helpers.DatabaseHelper;
import com.ixtator.fadu.helpers.MessagesHelper;

import java.sql.SQLException;
import java.util.List;

public class Countries_list extends Fragment {

    /**
     * Holds the transaction of the latest search or country selection.
     */
    public FragmentTransaction ft;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;

        DatabaseHelper dbHelper = DatabaseHelper.getHelper(getActivity().getApplicationContext());
        RuntimeExceptionDao<Country,Integer> countryDao = dbHelper.getCountryDataDao();

        // If the query fails, the error is logged and no view is inflated, so this method returns
        // null.
        try {
            //Sort by short name
            QueryBuilder<Country, Integer> qb = countryDao.queryBuilder();
            // Sorts ascending on the short_name column.
            qb.orderBy("short_name", true);
            PreparedQuery<Country> query = qb.prepare();
            List<Country> countries = countryDao.query(query);

            //Select uruguay on first place of list
            int index = 0;
            for (Country c : countries) {
                if (c.getCode().toUpperCase().equals("UY"))
                    index = countries.indexOf(c);
            }

            // index stays 0 when no code matches, and 0 is also the position of a UY entry already
            // in front, so both cases leave the list unchanged.
            if (index > 0) {
                Country uy = countries.get(index);

                // For [AR, BR, UY, CL] index is 2, and these two steps give [UY, AR, BR, CL].
                countries.remove(index);
                countries.add(0, uy);
            }

            ArrayAdapter<Country> adapter = new CountryAdapter(getActivity(), countries);

            view = inflater.inflate(R.layout.fragment_countries_list, container, false);
            ListView countriesList = (ListView)view.findViewById(R.id.countriesList);
            countriesList.setAdapter(adapter);
            // The click callback gets the same reordered list the adapter shows, so a tapped
            // position maps to the right country.
            registerCountryClickCallback(countriesList, countries);

            ImageView geo = (ImageView) view.findViewById(R.id.geolocalization);
            geo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DatabaseHelper dbHelper = DatabaseHelper.getHelper(getActivity().getApplicationContext());
                    RuntimeExceptionDao<Attraction, Integer> attractionDao = dbHelper.getAttractionDataDao();
                    // Every stored attraction is queried and passed to the map helper.
                    List<Attraction> list = attractionDao.queryForAll();
                    DataHelper.showAttractionsListOnMap(getActivity(), list, "Obras cerca", null);
                }
            });

            //Configure the search component
            SearchView sv = (SearchView)view.findViewById(R.id.buscador);
            SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String newText) {
                    // Typing alone does nothing; only a submitted query is acted on.
                    return true;
                }
                @Override
                public boolean onQueryTextSubmit(String query) {

                    boolean handled = false;
                    query = query.trim();

                    // Length is checked after trimming, so "  ab  " counts as 2 and is refused
                    // with a toast.
                    if (query.length() < 4)
                        MessagesHelper.toastMainThread(getActivity(), "El largo del texto de búsqueda debe ser de al menos 4 caracteres.");
                    else {
                        //Clear the query of the search view
                        SearchView searchView = (SearchView)getView().findViewById(R.id.buscador);
                        // Emptying the text and dropping focus before switching screens leaves the
                        // box blank when Back returns here.
                        searchView.setQuery("",false);
                        searchView.clearFocus();
                        Search_results sr = (Search_results) getFragmentManager().findFragmentById(R.id.fragment_search_results);

                        // An existing results fragment is reused only when it holds this same
                        // query; any other query gets a freshly created instance.
                        if (sr == null || !query.equals(sr.getQuery()))
                            sr = Search_results.newInstance(query, getFragmentId());

                        ft = getFragmentManager().beginTransaction();

                        ft.replace(getFragmentId(), sr);
                        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        ft.addToBackStack(null);
                        ft.commit();

                        handled = true;
                    }
                    // Returning false for a short query lets the SearchView apply its own default
                    // submit handling.
                    return handled;
                }
            };

            sv.setOnQueryTextListener(queryTextListener);

        } catch (SQLException e) {
            Log.d("Error", e.toString());
        }

        return view;
    }

    //Bring back last position index
    public int getShownIndex() {
        // Defaults to 0 when no index argument was set.
        return getArguments().getInt("index", 0);
    }
    /**
     * Defaults to -1 when missing; the search and country handlers use this id as the container to
     * replace.
     */
    public Integer getFragmentId() { return getArguments().getInt("fragment", -1); }

    /**
     * Both values go into the arguments bundle, which the fragment keeps when it is recreated.
     */
    public static Countries_list newInstance(Integer index, Integer fragmentId) {
        Countries_list result = new Countries_list();

        Bundle args = new Bundle();
        args.putInt("index", index);
        args.putInt("fragment", fragmentId);

        result.setArguments(args);
        return result;
    }

    private void registerCountryClickCallback(ListView countriesList, final List<Country> countries) {
        countriesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Country selectedCountry = countries.get(position);
                Cities_list cl;

                //If the fragment already exists, use it
                if (CountryFragmentsHelper.getInstance().containsKey(selectedCountry.getCode()))
                    cl = (Cities_list)CountryFragmentsHelper.getInstance().get(selectedCountry.getCode());
                else {
                    //If fragment is empty, create it
                    cl = (Cities_list) getActivity().getSupportFragmentManager().findFragmentById(R.id.fragment_cities_list);
                    // An existing fragment found by id is used, without being cached, only when it
                    // shows the selected country.
                    if (cl == null || !cl.getCountryCode().equals(selectedCountry.getCode())) {
                        cl = Cities_list.newInstance(selectedCountry.getCode(), getFragmentId());

                        //put it to a helper class to use it again if needed
                        CountryFragmentsHelper.getInstance().put(selectedCountry.getCode(), cl);
                    }
                }

                ft = getActivity().getSupportFragmentManager().beginTransaction();

                // The tag "cities_list" lets the fragment be looked up by tag later.
                ft.replace(getFragmentId(), cl,"cities_list");
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.addToBackStack(null);
                ft.commit();
                // Runs the committed transaction at once instead of on a later pass of the main
                // thread.
                getActivity().getSupportFragmentManager().executePendingTransactions();
            }
        });
    }
}
