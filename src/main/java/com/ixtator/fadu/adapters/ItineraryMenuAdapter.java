/*
 * Renders a pick list of itineraries in which a row shows a tick when the article given through a
 * setter already belongs to that itinerary. The constructor fetches the itinerary-item DAO once,
 * and getView passes it to the article's inItinerary check for every row it draws. The setter must
 * run before the list is drawn, or no row shows a tick. If more than one article is set, a row is
 * ticked when any one of them is in that itinerary.
 */
package com.ixtator.fadu.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.ixtator.fadu.R;
import com.ixtator.fadu.classes.Attraction;
import com.ixtator.fadu.classes.Event;
import com.ixtator.fadu.classes.Itinerary;
import com.ixtator.fadu.classes.ItineraryItem;
import com.ixtator.fadu.classes.Landscape;
import com.ixtator.fadu.helpers.DatabaseHelper;

import java.util.List;

/**
 * Lists itineraries and ticks each one that already holds the article given through setAttraction,
 * setLandscape or setEvent.
 */
public class ItineraryMenuAdapter extends ArrayAdapter<Itinerary> {

    /**
     * The three article fields stay null unless their setter is called, and getView skips the
     * check for each one that is null.
     */
    private Attraction attraction;
    private Landscape landscape;
    private Event event;
    /**
     * Fetched once in the constructor and reused for every row's membership query instead of being
     * looked up per row.
     */
    private RuntimeExceptionDao<ItineraryItem, Integer> itineraryItemDao;

    /**
     * The context must be one that DatabaseHelper.getHelper accepts, because the DAO is fetched
     * here, not lazily.
     */
    public ItineraryMenuAdapter(Context context, List<Itinerary> data) {
        super(context, R.layout.itinerary_menu_list_item, data);
        DatabaseHelper dbHelper = DatabaseHelper.getHelper(context);
        this.itineraryItemDao = dbHelper.getItineraryItemDataDao();
    }
    public void setAttraction(Attraction attraction) {
        this.attraction = attraction;
    }
    public void setLandscape(Landscape landscape) {
        this.landscape = landscape;
    }
    public void setEvent(Event event) {
        this.event = event;
    }

    /**
     * Caches the row's views in the row's tag so recycled rows skip findViewById.
     */
    static class ItineraryMenuHolder {
        TextView itineraryName;
        ImageView itinerarySet;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View itineraryMenuItemView = convertView;
        ItineraryMenuHolder holder = null;

        if(itineraryMenuItemView == null){
            // create a new view of my layout and inflate it in the row
            itineraryMenuItemView = (LayoutInflater.from(getContext())).inflate(R.layout.itinerary_menu_list_item, parent, false);

            holder = new ItineraryMenuHolder();

            holder.itineraryName = (TextView) itineraryMenuItemView.findViewById(R.id.itinerary_menu_list_item_name);
            holder.itinerarySet = (ImageView) itineraryMenuItemView.findViewById(R.id.itinerary_menu_list_item_set);

            itineraryMenuItemView.setTag(holder);
        }else{
            // recycle the already inflated view
            holder = (ItineraryMenuHolder) itineraryMenuItemView.getTag();
        }

        Itinerary currentItinerary = getItem(position);

        // update the TextView
        holder.itineraryName.setText(currentItinerary.getName());

        // Each check runs only when its article is set, so with only a landscape set, a row is
        // ticked exactly when that landscape's inItinerary returns true for this row's itinerary
        // id.
        if((this.attraction != null && this.attraction.inItinerary(getContext(), currentItinerary.getId(), this.itineraryItemDao)) ||
                (this.landscape != null && this.landscape.inItinerary(getContext(), currentItinerary.getId(), this.itineraryItemDao)) ||
                (this.event != null && this.event.inItinerary(getContext(), currentItinerary.getId(), this.itineraryItemDao))
                ){
            // Visibility is set again on every bind because a recycled row may still be GONE from
            // an earlier itinerary.
            holder.itinerarySet.setVisibility(View.VISIBLE);
            holder.itinerarySet.setImageResource(R.drawable.tick);
        }else{
            // GONE rather than INVISIBLE, so an unticked row takes no space for the icon.
            holder.itinerarySet.setVisibility(View.GONE);
        }
        return itineraryMenuItemView;
    }
}
