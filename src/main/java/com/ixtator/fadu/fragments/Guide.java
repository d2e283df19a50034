/*
 * Fills the guide container with the countries list. When the activity's intent carries a
 * "fragmentToGo" extra of the form "Guide_" plus a code, it also opens that country's city list on
 * top. The countries list is committed without a back-stack entry, so it is the base screen. The
 * city list is added to the back stack, so back returns to the countries.
 */
package com.ixtator.fadu.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixtator.fadu.R;
import com.ixtator.fadu.helpers.CountryFragmentsHelper;

public class Guide extends Fragment {
    public FragmentTransaction ft;


    public Guide() {}


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_guide, container, false);


        // An existing countries list is reused only when it shows index 1. Otherwise a new one for
        // index 1 is created, targeting this container.
        Countries_list countriesLst = (Countries_list) getFragmentManager().findFragmentById(R.id.fragment_countries_list);
        if (countriesLst==null || countriesLst.getShownIndex()!=1) {
            countriesLst = Countries_list.newInstance(1, R.id.fragment_guide);
        }
        ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_guide, countriesLst);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.commit();

        // The extra is read every time this view is created; for example, "Guide_AR" opens the
        // city list for "AR".
        String goToFragment = getActivity().getIntent().getStringExtra("fragmentToGo");
        if (goToFragment != null && goToFragment.startsWith("Guide_")){
            // the country code is the last two characters
            String code = goToFragment.substring(goToFragment.length()-2);
            Cities_list cl = (Cities_list) getActivity().getSupportFragmentManager().findFragmentById(R.id.fragment_cities_list);
            // A city list for another country (or none) is replaced. New lists are registered in
            // CountryFragmentsHelper under the code.
            if (cl == null || !cl.getCountryCode().equals(code) ) {
                cl = Cities_list.newInstance(code,R.id.fragment_guide);
                CountryFragmentsHelper.getInstance().put(code,cl);
            }
            ft = getActivity().getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.fragment_guide, cl, "cities_list");
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.addToBackStack(null);
            ft.commit();
        }
        return view;
    }
}
