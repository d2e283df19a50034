/*
 * Lists the cities of one country, looked up by the "country_code" argument, under a header that
 * shows the country's name, capital, photo, note, favorite and map buttons. onCreateView loads the
 * Country from the database into a field and builds or reuses the view, and each click handler
 * then reads that field, so handlers only work after onCreateView has run. Taps on a city, the
 * header or the note icon replace the container whose id comes from the "fragment" argument,
 * adding to the back stack. Countries not yet downloaded get an overlay instead of the list, whose
 * button starts the download and shows a progress bar.
 */
package com.ixtator.fadu.fragments;

import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.ixtator.fadu.R;
import com.ixtator.fadu.adapters.CityAdapter;
import com.ixtator.fadu.classes.Article;
import com.ixtator.fadu.classes.Attraction;
import com.ixtator.fadu.classes.City;
import com.ixtator.fadu.classes.Country;
import com.ixtator.fadu.classes.Favorite;
import com.ixtator.fadu.helpers.ArticlesHelper;
import com.ixtator.fadu.helpers.DataHelper;
import com.ixtator.fadu.helpers.DatabaseHelper;
import com.ixtator.fadu.helpers.DeviceHelper;
import com.ixtator.fadu.helpers.DownloadsHelper;
import com.ixtator.fadu.helpers.FileHelper;
import com.ixtator.fadu.helpers.MessagesHelper;
import com.ixtator.fadu.helpers.NetworkUtil;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

public class Cities_list extends Fragment {

    /**
     * Holds the transaction most recently built by the city-list click handler; the note handler
     * uses its own local transaction instead.
     */
    public FragmentTransaction ft;
    /**
     * Set in onCreateView from the first database row matching the country code; the note,
     * favorite and overlay code read and change this same object.
     */
    private Country country;
    /**
     * Cached root view; it is reused only while the country is not downloaded, so the overlay and
     * any download progress stay in place across view recreation.
     */
    private View fragmentView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        // The helper and DAO are looked up fresh on each view creation; the query uses the column
        // "code" and keeps only the first match, so an unknown code gives an empty list and get(0)
        // throws IndexOutOfBoundsException.
        DatabaseHelper dbHelper = DatabaseHelper.getHelper(getActivity().getApplicationContext());

        RuntimeExceptionDao<Country, Integer> countryDao = dbHelper.getCountryDataDao();
        final String code = getCountryCode();
        List<Country> countries = countryDao.queryForEq("code", code);
        country = countries.get(0);

        // A downloaded country is always rebuilt, so the list reflects current data; an
        // undownloaded one is built once and then served from fragmentView.
        if(fragmentView == null || country.isDownloaded()){

            view = inflater.inflate(R.layout.fragment_cities_list, container, false);
            View header = inflater.inflate(R.layout.cities_list_header, null,false);

            ArrayAdapter<City> adapter = new CityAdapter(getActivity(), country.getCities());

            ListView citiesList = (ListView) view.findViewById(R.id.citiesList);
            // The header is added before setAdapter because older Android versions reject
            // addHeaderView after an adapter is set; it also shifts every city position by one,
            // which registerCityClick undoes.
            citiesList.addHeaderView(header);
            citiesList.setAdapter(adapter);
            registerCityClick(citiesList, country.getCities());
            
            TextView countryTitle = (TextView) view.findViewById(R.id.city_list_country_title);
            countryTitle.setText(country.getShort_name());

            TextView countryName = (TextView) view.findViewById(R.id.city_list_country_name);
            countryName.setText(country.getShort_name());

            TextView countryCapital = (TextView) view.findViewById(R.id.city_list_country_capital);
            // No space follows the colon, so a capital of Lima shows as "Capital:Lima".
            String capital = "Capital:"+country.getCapital();
            countryCapital.setText(capital);

            ImageView countryNote = (ImageView) view.findViewById(R.id.city_list_country_note);
            // A non-null note or favorite id selects the "active" drawable, so the icons reflect
            // saved state on each build.
            if(country.getNote()!=null){
                countryNote.setImageResource(R.drawable.note_active);
            }else{
                countryNote.setImageResource(R.drawable.note);
            }
            registerCountryNoteClick(countryNote);

            ImageView countryFav = (ImageView) view.findViewById(R.id.city_list_country_favorite);
            if(country.getId_favorite()!=null){
                countryFav.setImageResource(R.drawable.favorite_active);
            }else{
                countryFav.setImageResource(R.drawable.favorite);
            }
            registerCountryFavClick(countryFav, view);

            ImageView imageview = (ImageView) view.findViewById(R.id.city_list_country_image);

            File countryImage = FileHelper.getStorageFile(getActivity().getApplicationContext(), "RESOURCES", code+".jpg");
            // Any pending Picasso request for this ImageView is cancelled first, so an earlier
            // load cannot finish later and replace the new image; a missing file leaves the
            // no_foto placeholder.
            Picasso.with(getActivity().getApplicationContext()).cancelRequest(imageview);
            Picasso.with(getActivity().getApplicationContext()).load(countryImage).placeholder(R.drawable.no_foto).into(imageview);

            ImageView location = (ImageView) view.findViewById(R.id.cities_list_attractions_list_map);
            // The country is stored as the view's tag and read back in the listener, which asks it
            // for its attractions and passes them to the map screen with the short name as title.
            location.setTag(country);
            location.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Country c = (Country) v.getTag();
                    String title = c.getShort_name();
                    List<Attraction> a_list = c.getAttractions(getContext());
                    DataHelper.showAttractionsListOnMap(getActivity(), a_list, title, null);
                }
            });

            // For an undownloaded country the adapter set above is removed, so only the header
            // data and the download overlay remain visible.
            if(!this.country.isDownloaded()){
                citiesList.setAdapter(null);
                LinearLayout tempView = (LinearLayout) getDownloadOverlay();
                ArticlesHelper.showOverlay(getActivity(), view, tempView);
            }

            fragmentView = view;

        }else{

            view = fragmentView;

        }

        return view;
    }

    /**
     * Position 0 is the header and opens Country_view; any other position p maps to cities.get(p -
     * 1), so position 3 opens the third city. Either way an existing fragment found in the
     * activity by its layout id is reused unless its city id is negative or its country code is
     * empty; otherwise a new one is created for the tapped item.
     */
    private void registerCityClick(ListView citiesList, final List<City> cities) {
        citiesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position 0 is the list header, which opens the country view
                if(position>0) {
                    City selectedCity = cities.get(position - 1);

                    Attractions_list al = (Attractions_list) getActivity().getSupportFragmentManager().findFragmentById(R.id.fragment_attractions_list);
                    if (al==null || al.getCityId().intValue()<0) {
                        al = Attractions_list.newInstance(selectedCity.getId(), getFragmentId());
                    }
                    ft = getActivity().getSupportFragmentManager().beginTransaction();
                    // The target fragment replaces the container from the "fragment" argument and
                    // is added to the back stack, so Back returns to this list.
                    ft.replace(getFragmentId(), al);
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    ft.addToBackStack(null);
                    ft.commit();
                } else{
                    String code = getCountryCode();
                    Country_view cv = (Country_view) getActivity().getSupportFragmentManager().findFragmentById(R.id.fragment_country_view);
                    if(cv==null || cv.getCountryCode().isEmpty()){
                        cv = Country_view.newInstance(code, getFragmentId());
                    }
                    ft = getActivity().getSupportFragmentManager().beginTransaction();
                    ft.replace(getFragmentId(), cv);
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    ft.addToBackStack(null);
                    ft.commit();
                }
            }
        });
    }

    public String getCountryCode() {
        // Falls back to an empty string when the argument is missing, so callers see "" rather
        // than null.
        return this.getArguments().getString("country_code","");
    }

    public Integer getFragmentId() {
        // Falls back to -1 when no container id was passed.
        return this.getArguments().getInt("fragment",-1);
    }

    /**
     * Stores the country code and target container id in the argument bundle, which the fragment
     * framework keeps across recreation, and all later lookups read them back from there.
     */
    public static Cities_list newInstance(String code, Integer fr) {
        Cities_list cl = new Cities_list();
        Bundle args = new Bundle();
        args.putString("country_code", code);
        args.putInt("fragment", fr);
        cl.setArguments(args);
        return cl;
    }

    private void registerCountryNoteClick(ImageView countryNote) {
        countryNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getCountryCode();
                DatabaseHelper.getHelper(getActivity().getApplicationContext());
                // The id comes from the country loaded in onCreateView. An existing Note_view
                // found in the activity is reused unless the id is negative; otherwise a new note
                // for this country id and the COUNTRY article type is created.
                Integer country_id = country.getId();
                FragmentManager fm = ((AppCompatActivity)getContext()).getSupportFragmentManager();
                Note_view nv = (Note_view) fm.findFragmentById(R.id.fragment_note_view);
                if(nv==null || country_id.intValue()<0){
                    nv = Note_view.newInstance(country_id, Article.ArticleType.COUNTRY, getFragmentId());
                }
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(getFragmentId(), nv);
                //---- Animation for the transaction ------------
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.addToBackStack(null);
                ft.commit();
            }
        });
    }

    /**
     * Toggles the country's favorite: with a favorite id present it deletes that Favorite row and
     * clears the id; otherwise it creates a COUNTRY Favorite, stores its id on the country and
     * switches to the active icon. The country row is then updated so the change persists, and the
     * large drawable is passed to ArticlesHelper.showFavIcon.
     */
    private void registerCountryFavClick(ImageView countryFav, final View view) {
        countryFav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    getCountryCode();
                    DatabaseHelper dbHelper = DatabaseHelper.getHelper(getActivity().getApplicationContext());
                    RuntimeExceptionDao<Country, Integer> countryDao = dbHelper.getCountryDataDao();
                    Integer country_id = country.getId();
                    RuntimeExceptionDao<Favorite, Integer> favoriteDao = dbHelper.getFavoriteDataDao();
                    ImageView countryFav = (ImageView) view.findViewById(R.id.city_list_country_favorite);
                    // Starts as the inactive large drawable and changes only in the add branch, so
                    // removal shows favorite_large.
                    Integer drawable = R.drawable.favorite_large;
                    if (country.getId_favorite() != null) {
                        favoriteDao.deleteById(country.getId_favorite());
                        country.setId_favorite(null);
                    } else {
                        Favorite fav = new Favorite(Article.ArticleType.COUNTRY, country_id);
                        favoriteDao.createOrUpdate(fav);
                        // The Favorite's id is read only after createOrUpdate, which is where the
                        // DAO gives the new row its id.
                        country.setId_favorite(fav.getId());
                        drawable = R.drawable.favorite_active_large;
                    }
                    countryDao.update(country);
                    countryFav.setImageResource(drawable);
                    ArticlesHelper.showFavIcon(getActivity(), view, drawable);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Builds a vertical, centered panel with the country name, its city count in the form
     * "Ciudades: 12", a hidden size label and a download button. The panel's top margin is half
     * the screen height, so on a 1920 px screen it starts 960 px down. Padding and margins are raw
     * pixel values.
     */
    public View getDownloadOverlay(){
        LinearLayout layout = new LinearLayout(getActivity().getApplicationContext());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.setPadding(80, 30, 80, 30);
        layoutParams.setMargins(0,DeviceHelper.getScreenHeight(getActivity())/2,0,0);
        layout.setLayoutParams(layoutParams);
        layout.setGravity(Gravity.CENTER);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Text alignment and setTextAppearance(int) are only called on API 17+ and API 23+
        // respectively, the levels where those methods exist; older devices keep default alignment
        // and text style.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1){
            layout.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        }

        TextView ovCountryName = new TextView(getActivity().getApplicationContext());
        ovCountryName.setText(country.getShort_name());
        ovCountryName.setGravity(Gravity.CENTER);
        ovCountryName.setTag("countryName");
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            ovCountryName.setTextAppearance(android.R.style.TextAppearance_Large);
        }
        ovCountryName.setTextColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.ixtatorTextColorGray));
        layout.addView(ovCountryName);

        TextView ovCitiesCount = new TextView(getActivity().getApplicationContext());
        ovCitiesCount.setText("Ciudades: "+country.getCities_count());
        ovCitiesCount.setTextColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.ixtatorTextColorLightGray));
        ovCitiesCount.setGravity(Gravity.CENTER);
        layout.addView(ovCitiesCount);

        TextView ovDownloadSize = new TextView(getActivity().getApplicationContext());
        ovDownloadSize.setText("150MB");
        ovDownloadSize.setTextColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.ixtatorTextColorLightGray));
        ovDownloadSize.setGravity(Gravity.CENTER);
        ovDownloadSize.setVisibility(View.GONE);
        layout.addView(ovDownloadSize);

        Button ovDownloadBtn = new Button(getActivity().getApplicationContext());
        ovDownloadBtn.setBackgroundColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.ixtatorPrimary));
        ovDownloadBtn.setText("DESCARGAR CONTENIDO");
        ovDownloadBtn.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        btnParams.setMargins(0,30,0,0);
        ovDownloadBtn.setPadding(30,0,30,0);
        ovDownloadBtn.setLayoutParams(btnParams);
        ovDownloadBtn.setMinHeight(0);
        // The button gets a generated id and its click handler receives the panel it lives in, so
        // the handler can add progress views below it.
        ovDownloadBtn.setId(View.generateViewId());
        layout.addView(ovDownloadBtn);
        registerDownloadClick(ovDownloadBtn, layout, this.country);

        layout.setBackgroundColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.ixtatorGray));
        return layout;
    }


    /**
     * With any connection the download is started through DownloadsHelper, then the button is
     * replaced by a "0 %" label and a 0–100 progress bar starting at 1; without a connection only
     * an alert is shown and nothing is started.
     */
    private void registerDownloadClick(final Button btn, final LinearLayout layout, final Country country) {
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int conn_status = NetworkUtil.getConnectivityStatus(getContext());
                if(conn_status != NetworkUtil.TYPE_NOT_CONNECTED){
                    DownloadsHelper downloadsHelper = new DownloadsHelper(getContext());
                    downloadsHelper.getCountry(country.getCode());
                    // The width is read before the button is hidden so the progress bar can be
                    // given the same width.
                    int width = btn.getWidth();
                    btn.setVisibility(View.GONE);
                    final TextView dButtonText = new TextView(getActivity().getApplicationContext());
                    dButtonText.setTag("download_text");
                    dButtonText.setText("0 %");
                    dButtonText.setTextColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.ixtatorPrimary));
                    dButtonText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    dButtonText.setTextSize(17);
                    dButtonText.setPadding(0,10,0,0);
                    layout.addView(dButtonText);
                    final ProgressBar dButtonProgressBar = new ProgressBar(getActivity().getApplicationContext(), null, android.R.attr.progressBarStyleHorizontal);
                    dButtonProgressBar.setIndeterminate(false);
                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
                        dButtonProgressBar.setProgressBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.ixtatorTextColorLightGray)));
                    }
                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
                        dButtonProgressBar.setProgressTintList(ColorStateList.valueOf(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.ixtatorPrimary)));
                    }
                    dButtonProgressBar.setMax(100);
                    dButtonProgressBar.setProgress(1);
                    dButtonProgressBar.setTag("progressBar");
                    dButtonProgressBar.setPadding(0,0,0,0);
                    layout.addView(dButtonProgressBar);

                    // The layout params are changed only after addView, since the bar has none
                    // until it is added to the layout.
                    dButtonProgressBar.getLayoutParams().width=width;
                    dButtonProgressBar.invalidate();

                    final TextView cancelBtn = new TextView(getActivity().getApplicationContext());
                    cancelBtn.setText("Cancelar");
                    cancelBtn.setTextColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.ixtatorTextColorGray));
                    cancelBtn.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    cancelBtn.setPaintFlags(cancelBtn.getPaintFlags()| Paint.UNDERLINE_TEXT_FLAG);
                    // The listener shows the download button again and hides the label, bar and
                    // itself.
                    cancelBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view){
                            btn.setVisibility(View.VISIBLE);
                            dButtonProgressBar.setVisibility(View.GONE);
                            cancelBtn.setVisibility(View.GONE);
                            dButtonText.setVisibility(View.GONE);
                        }
                    });
                }else{
                    MessagesHelper.showAlertDialogSync(getActivity(),"Error de conexión", "Se necesita conexión a internet para descargar el país.", "Aceptar", null, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The dialog's only button just dismisses it.
                            dialog.dismiss();
                        }
                    });
                }
            }
        });
    }

}
