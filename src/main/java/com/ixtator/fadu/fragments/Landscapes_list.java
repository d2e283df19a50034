/*
 * Shows the landscapes of one country as a list and opens a detail view for the one tapped.
 * newInstance stores a country code and a container id in the arguments. onCreateView looks the
 * country up by that code, fills the list through LandscapeAdapter and sets up two handlers. A row
 * tap swaps a Landscape_view into that container with a back-stack entry, and the map image passes
 * the whole list and the country's short name to DataHelper.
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

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.ixtator.fadu.R;
import com.ixtator.fadu.adapters.LandscapeAdapter;
import com.ixtator.fadu.classes.Country;
import com.ixtator.fadu.classes.Landscape;
import com.ixtator.fadu.helpers.DataHelper;
import com.ixtator.fadu.helpers.DatabaseHelper;

import java.util.List;

public class Landscapes_list extends Fragment {
    /**
     * Holds the most recent transaction built by the row-click handler.
     */
    public FragmentTransaction ft;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The country is matched on its "code" column. A missing argument gives the code "", and a
        // code that matches no row leaves an empty list, so get(0) throws
        // IndexOutOfBoundsException.
        final DatabaseHelper dbHelper = DatabaseHelper.getHelper(getActivity().getApplicationContext());
        RuntimeExceptionDao<Country,Integer> countryDao = dbHelper.getCountryDataDao();
        String code = getCountryCode();
        Country country = countryDao.queryForEq("code", code).get(0);

        View view = inflater.inflate(R.layout.fragment_landscapes_list, container, false);
        // The same list backs the adapter, the row handler and the map handler, so a position from
        // the list view indexes straight into it.
        final List<Landscape> landscapes = country.getLandscapes(getActivity().getApplicationContext());
        ArrayAdapter<Landscape> adapter = new LandscapeAdapter(getActivity(), landscapes, getFragmentId());

        ListView landscapesList = (ListView) view.findViewById(R.id.landscapesList);
        landscapesList.setAdapter(adapter);
        registerLandscapeClickCallback(landscapesList, landscapes);

        final String counrtyNameStr = country.getShort_name();
        ImageView location = (ImageView) view.findViewById(R.id.landscapes_list_landscapes_map);
        location.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PendingIntent pending = null;
                DataHelper.showLandscapesListOnMap(landscapes, counrtyNameStr, pending);

            }
        });
        return view;
    }

    private void registerLandscapeClickCallback(final ListView landscapesList, final List<Landscape> landscapes) {
        landscapesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Landscape selectedLandscape = landscapes.get(position);

                Landscape_view lv = (Landscape_view) getFragmentManager().findFragmentById(R.id.fragment_landscape_view);
                // An existing Landscape_view found in R.id.fragment_landscape_view is reused only
                // when it shows the selected landscape. Otherwise a new one carrying the selected
                // id is built.
                if (lv == null || !lv.getLandscapeId().equals(selectedLandscape.getId())) {
                    lv = Landscape_view.newInstance(selectedLandscape.getId(), getFragmentId());
                }

                // The chosen view replaces whatever sits in the container named by the "fragment"
                // argument, and the back-stack entry lets Back return to this list.
                ft = getFragmentManager().beginTransaction();
                ft.replace(getFragmentId(), lv);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.addToBackStack(null);
                ft.commit();
            }
        });
    }

    public String getCountryCode()
    {
        return getArguments().getString("country_code","");
    }
    /**
     * When the arguments were never set, getCountryCode returns "" and getFragmentId returns -1.
     */
    public Integer getFragmentId()
    {
        return getArguments().getInt("fragment",-1);
    }

    /**
     * Packs the country code and the id of the container that later transactions replace into the
     * argument bundle, so both survive recreation.
     */
    public static Landscapes_list newInstance(String code, Integer fr)
    {
        Landscapes_list cl = new Landscapes_list();
        Bundle args = new Bundle();
        args.putString("country_code", code);
        args.putInt("fragment", fr);
        cl.setArguments(args);
        return cl;
    }
}
