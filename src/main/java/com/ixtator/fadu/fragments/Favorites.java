package com.ixtator.fadu.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixtator.fadu.R;

/**
 * Holds Favorites_list inside R.id.fragment_favorites. The child is tagged with
 * String.valueOf(R.id.fragment_favorites_list) so it can be found again.
 */
public class Favorites extends Fragment {
    private FragmentTransaction ft;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Each time this page becomes visible the list is reloaded, so favorites added elsewhere
        // show up. The lookup uses the tag set in onCreateView, so the two strings must stay
        // identical. isVisible() skips a list that is not currently shown. A page that is not yet
        // in a fragment manager has no list to reload.
        if(isVisibleToUser && getFragmentManager() != null){
            Favorites_list favoritesList = (Favorites_list) getFragmentManager().findFragmentByTag(String.valueOf(R.id.fragment_favorites_list));
            if(favoritesList != null && favoritesList.isVisible() ) {
                favoritesList.updateData();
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

        View view = inflater.inflate(R.layout.fragment_favorites, container, false);

        Favorites_list favsList = (Favorites_list) getFragmentManager().findFragmentById(R.id.fragment_favorites_list);
        if(favsList == null)
            favsList= Favorites_list.newInstance(R.id.fragment_favorites);
        ft = getFragmentManager().beginTransaction();
        // This tag is the key setUserVisibleHint looks up.
        ft.replace(R.id.fragment_favorites, favsList, String.valueOf(R.id.fragment_favorites_list));
        // No back stack entry is added, so Back never removes the embedded list.
        ft.setTransition(FragmentTransaction.TRANSIT_NONE);
        ft.commit();

        return view;

    }

    public Integer getFragmentId(){
        return getArguments().getInt("fragment", -1);
    }

    public static Favorites newInstance(Integer i, Integer fr) {
        Favorites s = new Favorites();
        Bundle args = new Bundle();
        args.putInt("index", i);
        args.putInt("fragment", fr);
        s.setArguments(args);
        return s;
    }
}
