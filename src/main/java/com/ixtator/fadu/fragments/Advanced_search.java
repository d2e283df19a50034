/*
 * A container screen for advanced search. When its view is created, it places an
 * Advanced_search_inner form into its own fragment_advanced_search frame and passes that same
 * frame id to the form, so a later search replaces the form in that frame with the results.
 * newInstance stores index and fragment, but only fragment is read back.
 */
package com.ixtator.fadu.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixtator.fadu.R;

public class Advanced_search extends Fragment {

    private FragmentTransaction ft;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_advanced_search, container,
                false);

        //paint inner fragment
        Advanced_search_inner fragment = (Advanced_search_inner) getFragmentManager().findFragmentById(
                R.id.fragment_advanced_search_inner);

        // Reuses an inner form that the fragment manager already holds under this id; otherwise it
        // creates one bound to this screen's frame.
        if (fragment == null) {
            fragment = Advanced_search_inner.newInstance(R.id.fragment_advanced_search);
        }

        ft = getFragmentManager().beginTransaction();
        // Tags the form with the string form of the inner form's id.
        ft.replace(R.id.fragment_advanced_search, fragment, String.valueOf(R.id.fragment_advanced_search_inner));
        ft.setTransition(FragmentTransaction.TRANSIT_NONE);
        ft.commit();

        return v;
    }

    public Integer getFragmentId() {
        return this.getArguments().getInt("fragment", -1);
    }

    public static Advanced_search newInstance(Integer index, Integer fragment) {

        Advanced_search fragmentInstance = new Advanced_search();

        Bundle args = new Bundle();
        args.putInt("index", index);
        args.putInt("fragment", fragment);

        fragmentInstance.setArguments(args);
        return fragmentInstance;

    }


}
