/*
 * Lists the countries stored as downloaded, sorted by short name, in a ListView backed by the
 * downloads adapter. When none are stored, a text view is shown instead. The list is read from the
 * ORMLite country DAO each time the view is created, so it reflects the database at that moment.
 * The class also offers a static factory and a helper that builds a directory path under external
 * storage.
 */
package com.ixtator.fadu.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.ixtator.fadu.R;
import com.ixtator.fadu.adapters.DownloadsAdapter;
import com.ixtator.fadu.classes.Country;
import com.ixtator.fadu.helpers.DatabaseHelper;

import java.io.File;
import java.util.List;

public class Settings_Downloads extends Fragment {

    public FragmentTransaction ft;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        DatabaseHelper dbHelper = null;
        dbHelper = DatabaseHelper.getHelper(getActivity().getApplicationContext());
        RuntimeExceptionDao<Country, Integer> countryDao = dbHelper.getCountryDataDao();
        final View view = inflater.inflate(R.layout.fragment_settings_downloads, container, false);
        // Any failure building or running the query is only logged. The inflated view is still
        // returned, with no adapter set on the list.
        try {
            QueryBuilder<Country, Integer> qb = countryDao.queryBuilder();
            // Keeps only rows whose downloaded column is true, ascending by short_name, so a
            // country with downloaded false never appears.
            qb.where().eq("downloaded", true);
            qb.orderBy("short_name", true);
            PreparedQuery<Country> query = qb.prepare();

            List<Country> list = countryDao.query(query);
            ArrayAdapter<Country> adapter = new DownloadsAdapter(getActivity(), list);
            ListView countriesList = (ListView) view.findViewById(R.id.countriesList);
            countriesList.setAdapter(adapter);

            TextView empty = (TextView)view.findViewById(R.id.empty);
            // With an empty result, the list hides itself and shows this text view instead.
            countriesList.setEmptyView(empty);

        }
        catch (Exception e){
            e.printStackTrace();
        }

        return view;
    }



    /**
     * Static factory taking no arguments; each call returns a new, unconfigured fragment.
     */
    public static Settings_Downloads newInstance() {

        return new Settings_Downloads();
    }

    /**
     * Builds the path of a sub-directory inside the app's storage directory
     * on external storage.
     *
     * @param context the context used to read the storage directory name
     * @param subDir  the sub-directory name
     * @return the File for the requested directory
     */
    public File getStorageDirectory(Context context, String subDir){
        // Joins the external storage root, the storageDir string resource and subDir with slashes,
        // so for subDir "maps" the path ends in /<storageDir>/maps. The directory is only named
        // here, not created or checked.
        return new File(Environment.getExternalStorageDirectory().toString() + "/" + context.getString(R.string.storageDir) + File.separator + subDir);
    }

    private void registerClickCallback(ListView countriesList, final List<Country> countries) {

        countriesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View viewClicked, int position, long id) {

                Country country = countries.get(position);


                ft = getFragmentManager().beginTransaction();


                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.addToBackStack(null);

                ft.commit();


            }
        });
    }

}
