/*
 * Opens a detail screen for one item. It reads a type and a numeric id from the launching intent
 * and picks the matching attraction, landscape or event fragment. It reuses a fragment already
 * found under that fragment's layout id, otherwise creates a new one for the id. The fragment is
 * then placed into the activity_article container in a single transaction with an open transition.
 */
package com.ixtator.fadu.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.ixtator.fadu.R;
import com.ixtator.fadu.fragments.Attraction_view;
import com.ixtator.fadu.fragments.Event_view;
import com.ixtator.fadu.fragments.Landscape_view;

public class Article extends AppCompatActivity {

    private FragmentTransaction ft;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        String type = getIntent().getStringExtra("type");
        // The id extra arrives as a string, and parseInt throws NumberFormatException if it is
        // absent or not a decimal number, so callers must always pass one.
        int id = Integer.parseInt(getIntent().getStringExtra("id"));

        FragmentManager fm = getSupportFragmentManager();
        ft = fm.beginTransaction();

        // Show activity_article layout
        setContentView(R.layout.activity_article);

        // A null type makes the string switch throw NullPointerException. A type matching no case
        // replaces nothing, so the later commit applies only the transition.
        switch (type) {
            case "ATTRACTION":
                Attraction_view av = (Attraction_view) fm.findFragmentById(R.id.fragment_attraction_view);
                // The existing fragment is kept only when one was found and its id is
                // non-negative; otherwise a fresh instance is built for this item id and told the
                // container id.
                if (av == null || av.getId()<0) {
                    av = Attraction_view.newInstance(id, R.id.activity_article);
                }
                ft.replace(R.id.activity_article, av);
                break;
            case "LANDSCAPE":
                Landscape_view lv = (Landscape_view) fm.findFragmentById(R.id.fragment_landscape_view);
                if (lv == null || lv.getId()<0) {
                    lv = Landscape_view.newInstance(id, R.id.activity_article);
                }
                ft.replace(R.id.activity_article, lv);
                break;
            case "EVENT":
                Event_view ev = (Event_view) fm.findFragmentById(R.id.fragment_event_view);
                if(ev==null || ev.getId()<0){
                    ev = Event_view.newInstance(id, R.id.activity_article);
                }
                ft.replace(R.id.activity_article, ev);
        }

        // Setting the transition and committing once after the switch covers all three cases, so
        // each case only has to stage its replace.
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.commit();
    }
}
