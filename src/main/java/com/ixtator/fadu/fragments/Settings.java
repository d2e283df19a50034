package com.ixtator.fadu.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixtator.fadu.R;

/**
 * The settings tab: fills the fragment_setting container with Content_Setting. If the activity
 * intent carries the "fragmentToGo" extra "Settings_news" (set by a push notification), it then
 * opens the news list on top.
 */
public class Settings extends Fragment {
    public FragmentTransaction ft;

    public Settings() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        // The menu is the tab's base content, so it is kept off the back stack.
        ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_setting, Content_Setting.newInstance());
        ft.setTransition(FragmentTransaction.TRANSIT_NONE);
        ft.commit();

        String goToFragment = getActivity().getIntent().getStringExtra("fragmentToGo");
        if (goToFragment != null && goToFragment.equals("Settings_news")) {
            // Used once: this view is created again whenever the tab comes back into the pager.
            getActivity().getIntent().removeExtra("fragmentToGo");

            ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.fragment_setting, new Settings_news());
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            // Added to the back stack so that back returns to the settings menu.
            ft.addToBackStack(null);
            ft.commit();
        }
        return view;
    }
}
