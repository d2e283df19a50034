package com.ixtator.fadu.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.mobeta.android.dslv.DragSortListView;
import com.ixtator.fadu.R;
import com.ixtator.fadu.classes.ItineraryItem;
import com.ixtator.fadu.helpers.DatabaseHelper;

import java.util.Comparator;
import java.util.List;

/**
 * Lets the user drag itinerary items into a new order. Each item's stored position is kept equal
 * to its index in this list.
 */
public class ItinerarySortAdapter extends ArrayAdapter<ItineraryItem> implements DragSortListView.DropListener{
    private RuntimeExceptionDao<ItineraryItem, Integer> itineraryItemDao;

    /**
     * Called by DragSortListView when a row moves from index from to index to. For example, from 1
     * to 3: the dragged item gets 3, and the items at 2 and 3 get 1 and 2.
     */
    @Override
    public void drop(int from, int to) {
        // Read before the loops run, because getItem still reflects the order from before the move
        // until sort() is called.
        ItineraryItem item = getItem(from);
        item.setPosition(to);
        itineraryItemDao.update(item);

        // When from equals to, the else loop runs from to to to - 1 and does nothing, so only the
        // dragged item is written.
        if(from < to){
            for(int i = from + 1; i <= to; i++){
                ItineraryItem item2 = getItem(i);
                item2.setPosition(i - 1);
                itineraryItemDao.update(item2);
            }
        }else{
            for(int i = to; i <= from - 1; i++){
                ItineraryItem item2 = getItem(i);
                item2.setPosition(i + 1);
                itineraryItemDao.update(item2);
            }
        }

        // Reorders the list by the rewritten positions. This gives the right order only if
        // positions matched the indices before the drop.
        sort(new Comparator<ItineraryItem>() {
            @Override
            public int compare(ItineraryItem i1, ItineraryItem i2) {
                return i1.getPosition().compareTo(i2.getPosition());
            }
        });

        notifyDataSetChanged();
    }

    public ItinerarySortAdapter(Context context, List<ItineraryItem> data) {
        super(context, R.layout.itinerary_sort_list_item, data);
        DatabaseHelper dbHelper = new DatabaseHelper(getContext());
        this.itineraryItemDao = dbHelper.getItineraryItemDataDao();
    }

    static class ItemHolder {
        TextView itemTitle;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View itineraryItemView = convertView;
        ItemHolder holder = null;

        if(itineraryItemView == null){
            // create a new view of my layout and inflate it in the row
            itineraryItemView = (LayoutInflater.from(getContext())).inflate(R.layout.itinerary_sort_list_item, parent, false);

            holder = new ItemHolder();

            holder.itemTitle = (TextView) itineraryItemView.findViewById(R.id.itinerary_sort_list_item_title);

            itineraryItemView.setTag(holder);
        }else{
            // recycle the already inflated view
            holder = (ItemHolder) itineraryItemView.getTag();
        }

        ItineraryItem currentItem = getItem(position);

        // update the TextView
        holder.itemTitle.setText(currentItem.getTitle());
        return itineraryItemView;
    }
}
