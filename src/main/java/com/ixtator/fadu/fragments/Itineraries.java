/*
 * Hosts the itineraries tab. On view creation it places an Itineraries_list into its own
 * container, tagged with the string form of the list's resource id, and each time the tab becomes
 * visible it asks that list to reload. The lookup in setUserVisibleHint depends on that same tag,
 * so both places must keep using it.
 */
package com.ixtator.fadu.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixtator.fadu.R;

public class Itineraries extends Fragment {

    private FragmentTransaction ft;

    public Itineraries() { }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Refreshes the list each time the tab becomes visible, but only when the list is already
        // attached and showing. A page that is not yet in a fragment manager has no list.
        if (isVisibleToUser && getFragmentManager() != null) {
            // Looks the list up by the same tag that onCreateView gives it.
            Itineraries_list itinerariesList = (Itineraries_list) getFragmentManager().findFragmentByTag(String.valueOf(R.id.fragment_itineraries_list));
            if (itinerariesList != null && itinerariesList.isVisible()) {
                itinerariesList.updateData();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_itineraries, container, false);

        Itineraries_list itinerariesList = (Itineraries_list) getFragmentManager().findFragmentByTag(String.valueOf(R.id.fragment_itineraries_list));
        // A list that is found but not visible is not reused; a new one targeting this container
        // is created instead.
        if (itinerariesList==null || !itinerariesList.isVisible()) {
            itinerariesList = Itineraries_list.newInstance(R.id.fragment_itineraries);
        }

        ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_itineraries, itinerariesList,String.valueOf(R.id.fragment_itineraries_list));
        // Committed without a back-stack entry or animation, since this list is the tab's base
        // screen.
        ft.setTransition(FragmentTransaction.TRANSIT_NONE);
        ft.commit();

        return view;
    }

    public Integer getFragmentId(){
        // Returns the container id stored by the factory, or -1 when the argument is absent.
        return getArguments().getInt("fragment",-1);
    }

    public static Itineraries newInstance(Integer i, Integer fr) {
        Itineraries s = new Itineraries();

        Bundle args = new Bundle();
        args.putInt("index",i);
        args.putInt("fragment",fr);
        s.setArguments(args);

        return s;
    }
}
