/*
 * Lists downloaded countries, each row showing the short name, the size of the country's local
 * directory, a delete label and an update icon. getView recycles rows and rebinds both click
 * listeners on every bind, because they capture the row's current country. The update icon appears
 * only when the local release is behind the remote one, and tapping it starts a download through
 * DownloadsHelper. Delete asks for confirmation, removes the country's files and then removes the
 * item from this adapter.
 */
package com.ixtator.fadu.adapters;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtator.fadu.R;
import com.ixtator.fadu.classes.Country;
import com.ixtator.fadu.helpers.DownloadsHelper;
import com.ixtator.fadu.helpers.FileHelper;
import com.ixtator.fadu.helpers.MessagesHelper;

import java.util.List;

public class DownloadsAdapter extends ArrayAdapter<Country> {

    public DownloadsAdapter(Context context, List<Country> countries){
        super(context, R.layout.countries_list_item, countries);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){

        View countryItemView = convertView;
        CountryHolder holder;

        // Read first and kept final because the listeners bound below capture it.
        final Country currentCountry = getItem(position);

        if(countryItemView == null){

            countryItemView = LayoutInflater.from(getContext()).inflate(R.layout.downloads_list_item, parent, false);

            holder = new CountryHolder();
            holder.countryName = (TextView) countryItemView.findViewById(R.id.countries_list_item_name);
            holder.countrySize = (TextView) countryItemView.findViewById(R.id.countries_list_item_size);
            holder.delete = (TextView) countryItemView.findViewById(R.id.countries_list_item_delete);
            holder.update = (ImageView) countryItemView.findViewById(R.id.countries_list_item_update);

            countryItemView.setTag(holder);

        }
        else
            holder = (CountryHolder) countryItemView.getTag();

        holder.countryName.setText(currentCountry.getShort_name());
        // The size is the total for the country's directory, turned into a readable string by
        // FileHelper.
        holder.countrySize.setText(FileHelper.getStringSizeLengthFile(FileHelper.getDirectorySize(FileHelper.getCountryDirectory(getContext(), currentCountry))));
        // Update shows only while the local release number is below the remote one: local 3 with
        // remote 4 shows it, while 4 with 4 hides it.
        if(currentCountry.get_current_local_release() < currentCountry.get_current_remote_release())
            holder.update.setVisibility(View.VISIBLE);
        else
            holder.update.setVisibility(View.GONE);

        // Bound on every bind so a recycled row's listeners act on the country it now shows.
        registerDeleteClick(countryItemView, currentCountry, holder);
        registerUpdateClick(currentCountry, holder);

        return countryItemView;
    }

    //           HELPER FUNCTIONS

    private void registerUpdateClick(final Country currentCountry, final CountryHolder holder) {

         holder.update.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View view) {

                 // The cast requires the adapter's context to be an Activity.
                 MessagesHelper.toastMainThread((Activity) getContext(), "Se ha comenzado la actualización de " + currentCountry.getShort_name());

                 DownloadsHelper downloadsHelper = new DownloadsHelper(getContext());
                 downloadsHelper.getCountry(currentCountry.getCode());

                 // Hidden once the download starts; the next bind sets it again from the release
                 // numbers.
                 holder.update.setVisibility(View.GONE);
             }
         });
    }

    private void registerDeleteClick(final View countryView, final Country country, final CountryHolder holder) {

        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final AppCompatActivity act = (AppCompatActivity) getContext();
                MessagesHelper.showAlertDialog(act, "Eliminar " + country.getShort_name(), "¿Seguro desea eliminar " + country.getShort_name() + "?", "Si", "No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        ProgressDialog progressDialog = MessagesHelper.showProgressDialog(act, "Eliminando...");

                        DownloadsHelper downloadsHelper = new DownloadsHelper(getContext());
                        // Deletion runs on the calling thread, between showing and dismissing the
                        // progress dialog.
                        downloadsHelper.deleteCountry(country);

                        countryView.invalidate();

                        progressDialog.dismiss();

                        MessagesHelper.toastMainThread(act, country.getShort_name() + " eliminado correctamente");

                        // Removes the country from the backing list so its row disappears, and
                        // notifyDataSetChanged redraws the list.
                        DownloadsAdapter.this.remove(country);
                        notifyDataSetChanged();
                    }
                });
            }
        });
    }

    //      HELPER CLASS

    static class CountryHolder{
        /**
         * Cached views of one row, kept as its tag.
         */
        TextView countryName;
        TextView countrySize;
        TextView delete;
        ImageView update;

        }

}
