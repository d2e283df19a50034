/*
 * Shows the events of one city as a tappable list, and opens a chosen event in a detail screen.
 * The city id and a target container id come from the arguments that newInstance stores.
 * onCreateView loads the city through its DAO and fills the ListView from that city's events.
 * Tapping a row swaps an Event_view into that container and puts the change on the back stack.
 * Tapping the map image queries the city's events again and hands them to DataHelper for display
 * on a map.
 */
package com.ixtator.fadu.fragments;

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
import com.ixtator.fadu.adapters.EventAdapter;
import com.ixtator.fadu.classes.City;
import com.ixtator.fadu.classes.Event;
import com.ixtator.fadu.helpers.DataHelper;
import com.ixtator.fadu.helpers.DatabaseHelper;

import java.util.List;

public class Events_list extends Fragment {
    public FragmentTransaction ft;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        DatabaseHelper dbHelper = DatabaseHelper.getHelper(getActivity().getApplicationContext());
        RuntimeExceptionDao<City, Integer> cityDao = dbHelper.getCityDataDao();
        // The id comes from the arguments that newInstance set; getCityId yields -1 when the key
        // is absent.
        final Integer cityId = getCityId();
        final City city = cityDao.queryForId(cityId);

        View view = inflater.inflate(R.layout.fragment_events_list, container, false);
        List<Event> events = city.getEvents();
        // The adapter gets the container id as well as the events, so it holds the same target
        // that the click handler uses.
        ArrayAdapter<Event> adapter = new EventAdapter(getActivity(), events, getFragmentId());
        ListView eventList = (ListView) view.findViewById(R.id.eventList);
        eventList.setAdapter(adapter);
        // The click handler indexes the same list that backs the adapter, so a row position maps
        // directly to its Event.
        registerEventClickCallback(eventList, events);

        ImageView map = (ImageView) view.findViewById(R.id.fragment_events_list_map);
        // Para mostrar los eventos de la ciudad en el mapa
        map.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatabaseHelper dbHelper = DatabaseHelper.getHelper(getActivity().getApplicationContext());
                RuntimeExceptionDao<Event, Integer> eventDao = dbHelper.getEventDataDao();
                // The events are queried fresh on each tap by matching the "city_id" column to the
                // captured city, rather than reusing the list shown above.
                DataHelper.showEventsListOnMap(eventDao.queryForEq("city_id", city), "EVENTOS");
            }
        });

        return view;
    }

    private void registerEventClickCallback(ListView eventList, final List<Event> events) {
        eventList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Event selectedEvent = events.get(position);
                Event_view lv = (Event_view) getFragmentManager().findFragmentById(R.id.fragment_event_view);
                // An Event_view already in the manager is reused only when it shows the selected
                // event. Otherwise a new one is built for this event.
                if (lv == null || !lv.getEventId().equals(selectedEvent.getId()))
                    lv = Event_view.newInstance(selectedEvent.getId(), getFragmentId());
                ft = getFragmentManager().beginTransaction();
                // The container comes from the arguments, not from this fragment's layout, so the
                // detail screen takes the place of whatever that container holds; addToBackStack
                // lets Back restore the list.
                ft.replace(getFragmentId(), lv);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.addToBackStack(null);
                ft.commit();
            }
        });
    }

    public Integer getCityId(){
        // Defaults to -1 when the argument is missing.
        return getArguments().getInt("city_id", -1);
    }

    public Integer getFragmentId(){
        return getArguments().getInt("fragment", -1);
    }

    /**
     * Build instances only through this factory: getArguments() returns null on a fragment whose
     * arguments were never set, so both getters would throw.
     */
    public static Events_list newInstance(Integer cityId, Integer fr) {
        Events_list el= new Events_list();
        Bundle args = new Bundle();
        args.putInt("city_id", cityId);
        args.putInt("fragment", fr);
        el.setArguments(args);
        return el;
    }
}
