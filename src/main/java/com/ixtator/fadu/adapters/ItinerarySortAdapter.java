/*
 * Backs a drag-to-reorder list of itinerary items in which each row shows the item title. When a
 * drag ends, the list calls drop, which moves the item inside the adapter and then writes every
 * item's new index to the database through the DAO the constructor fetched. The stored position
 * therefore always equals the row index after any drop.
 */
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

import java.util.List;

/**
 * Acts as its own DropListener, so it must also be registered as the list's drop listener for
 * drops to reach drop.
 */
public class ItinerarySortAdapter extends ArrayAdapter<ItineraryItem> implements DragSortListView.DropListener{
    private RuntimeExceptionDao<ItineraryItem, Integer> itineraryItemDao;

    /**
     * For example, with five items and from=3, to=0, the fourth item moves to index 0, and the
     * loop then writes positions 0 to 4, making five DAO updates.
     */
    @Override
    public void drop(int from, int to) {
        // The item is read before remove so the same object can be put back at the target index.
        ItineraryItem item = getItem(from);
        remove(item);
        insert(item, to);

        // Every item is renumbered, not only the moved range, because positions left by a removal
        // or an import need not match the indices.
        for(int i = 0; i < getCount(); i++){
            ItineraryItem item2 = getItem(i);
            item2.setPosition(i);
            // Each item is updated one at a time with no batching, so a failure partway leaves the
            // earlier rows already saved.
            itineraryItemDao.update(item2);
        }

        // Requests a redraw once all positions are saved.
        notifyDataSetChanged();
    }

    public ItinerarySortAdapter(Context context, List<ItineraryItem> data) {
        super(context, R.layout.itinerary_sort_list_item, data);
        // Uses getContext() from the superclass, which holds the context passed to super just
        // above.
        DatabaseHelper dbHelper = DatabaseHelper.getHelper(getContext());
        this.itineraryItemDao = dbHelper.getItineraryItemDataDao();
    }

    /**
     * Holds the title view so recycled rows skip findViewById.
     */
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
