/*
 * Binds countries to rows that show the short name and an image read from local storage; rows are
 * recycled through a holder kept in the view's tag.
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
import com.ixtator.fadu.classes.Country;
import com.ixtator.fadu.helpers.FileHelper;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

public class CountryAdapter extends ArrayAdapter<Country> {

    public CountryAdapter(Context context, List<Country> countries){
        super(context, R.layout.countries_list_item, countries);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){

        View countryItemView = convertView;
        CountryHolder holder;

        // The layout is inflated and its lookups cached only when no row is being recycled.
        if(countryItemView == null){

            countryItemView = LayoutInflater.from(getContext()).inflate(R.layout.countries_list_item, parent, false);
            holder = new CountryHolder();
            holder.countryName = (TextView) countryItemView.findViewById(R.id.countries_list_item_name);
            holder.countryImg = (ImageView) countryItemView.findViewById(R.id.countries_list_item_image);
            countryItemView.setTag(holder);

        }else{
            holder = (CountryHolder) countryItemView.getTag();
        }

        Country currentCountry = getItem(position);

        holder.countryName.setText(currentCountry.getShort_name());

        // Cancels a load still pending on a recycled image view, so the previous country's picture
        // cannot replace this one.
        Picasso.with(countryItemView.getContext()).cancelRequest(holder.countryImg);
        // The image file name is the country code plus ".jpg" under the RESOURCES location, so
        // code "AR" gives "AR.jpg"; no_foto shows until it loads.
        holder.img = FileHelper.getStorageFile(getContext(), "RESOURCES", currentCountry.getCode() + ".jpg");
        Picasso.with(countryItemView.getContext()).load(holder.img).placeholder(R.drawable.no_foto).into(holder.countryImg);

        return countryItemView;
    }

    //      HELPER CLASS

    static class CountryHolder{
        /**
         * Cached views of one row, plus the image file last resolved for it.
         */
        TextView countryName;
        ImageView countryImg;
        File img;
    }

}
