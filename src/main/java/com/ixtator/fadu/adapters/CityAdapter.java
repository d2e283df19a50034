/*
 * Binds cities to rows that show the city name and, for cities with highlighted content, a badge;
 * rows are recycled through a holder kept in the view's tag.
 */
package com.ixtator.fadu.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtator.fadu.R;
import com.ixtator.fadu.classes.City;

import java.util.List;

public class CityAdapter extends ArrayAdapter<City> {

    public CityAdapter(Context context, List<City> cities){
        super(context, R.layout.cities_list_item, cities);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){

        View cityItemView = convertView;
        CityHolder holder;

        // With no row to recycle, the layout is inflated and its two child views are cached in a
        // new holder.
        if(cityItemView == null){

            cityItemView = LayoutInflater.from(getContext()).inflate(R.layout.cities_list_item, parent, false);
            holder = new CityHolder();
            holder.cityName = (TextView) cityItemView.findViewById(R.id.cities_list_item_name);
            holder.cityHasHighlighted = (ImageView) cityItemView.findViewById(R.id.cities_list_item_highlighted);
            cityItemView.setTag(holder);

        }else{
            holder = (CityHolder) cityItemView.getTag();
        }

        City currentCity = getItem(position);
        holder.cityName.setText(currentCity.getName());

        // Reset to GONE before the check because a recycled row may still show the previous city's
        // badge.
        holder.cityHasHighlighted.setVisibility(View.GONE);
        if(currentCity.has_highlighted()){
            holder.cityHasHighlighted.setVisibility(View.VISIBLE);
        }

        return cityItemView;
    }

    /**
     * Cached views of one row, stored as its tag so recycled rows skip the lookups.
     */
    static class CityHolder{
        TextView cityName;
        ImageView cityHasHighlighted;
    }

}
