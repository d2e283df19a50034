/*
 * Inflates the traveler info layout unattached and returns it for the fragment manager to place.
 * The screen keeps no state or behavior of its own.
 */
package com.ixtator.fadu.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixtator.fadu.R;

public class Settings_Traveler_info extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_settings_traveler_info, container, false);
    }
}
