package com.ixtator.fadu.fragments;

import android.app.PendingIntent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.ixtator.fadu.R;
import com.ixtator.fadu.adapters.AttractionAdapter;
import com.ixtator.fadu.classes.Article;
import com.ixtator.fadu.classes.Attraction;
import com.ixtator.fadu.classes.City;
import com.ixtator.fadu.classes.Favorite;
import com.ixtator.fadu.helpers.ArticlesHelper;
import com.ixtator.fadu.helpers.DataHelper;
import com.ixtator.fadu.helpers.DatabaseHelper;
import com.ixtator.fadu.helpers.FileHelper;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

// Fragmento para visualizar la lista de atracciones de una ciudad
public class Attractions_list extends Fragment {
    /**
     * Loaded in onCreateView and reused by the favourite click handler.
     */
    private City city;
    public FragmentTransaction ft;

    public Attractions_list() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Loads the city given by the arguments and fills the header with its name, image, note and
     * favourite state. The list below it shows the city's attractions.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Obtiene el helper de base de datos
        DatabaseHelper dbHelper = DatabaseHelper.getHelper(getActivity().getApplicationContext());

        // Trae el dao de ciudades
        RuntimeExceptionDao<City, Integer> cityDao = dbHelper.getCityDataDao();

        // Trae el dao de las atracciones
        dbHelper.getAttractionDataDao();

        // Obtiene el id del argumento si existe
        Integer id = getCityId();

        // Trae la ciudad de la base de datos
        city = cityDao.queryForId(id);

        // Obtiene todas las atracciones de la ciudad
        final List<Attraction> attractions = city.getAttractions();

        View view = inflater.inflate(R.layout.fragment_attractions_list, container, false);
        // Inflando el header de la lista
        View header = inflater.inflate(R.layout.attractions_list_header, null, false);

        // Get the adapter
        ArrayAdapter<Attraction> adapter = new AttractionAdapter(getActivity(), attractions, getFragmentId());
        // Find the list view
        ListView attractionsList = (ListView)view.findViewById(R.id.attractions_list_attractions);
        // Add header (it must be added before adapter )
        attractionsList.addHeaderView(header);
        // Set the adapter
        attractionsList.setAdapter(adapter);

        // Registrar el callback de elemento de lista hizo clic
        registerClickCallback(attractionsList, attractions);

        TextView cityTitle = (TextView)view.findViewById(R.id.attractions_list_city_title);
        cityTitle.setText(city.getName());

        //Título de la ciudad en el ìndíce
        TextView cityName = (TextView)view.findViewById(R.id.attractions_list_city_name);
        cityName.setText(city.getName());

        //Imagen de la ciudad
        ImageView imageview = (ImageView) view.findViewById(R.id.attractions_list_city_image);

        // Agregando notas e íconos de favoritos
        ImageView cityNote = (ImageView)view.findViewById(R.id.attractions_list_city_note);
        // The note icon is active only when the city has a note.
        if (city.getNote() != null)
            cityNote.setImageResource(R.drawable.note_active);
        else
            cityNote.setImageResource(R.drawable.note);

        ImageView cityFav = (ImageView)view.findViewById(R.id.attractions_list_city_favorite);
        // The favourite icon is active only when the city holds a favourite id.
        if (city.getId_favorite() != null)
            cityFav.setImageResource(R.drawable.favorite_active);
        else
            cityFav.setImageResource(R.drawable.favorite);

        registerCityNoteClick(cityNote);
        registerCityFavClick(cityFav, view);

        //Cargar la imagen con Picasso

        // Obtiene el archivo guardado
        File cityImage = FileHelper.getStorageFile(getActivity().getApplicationContext(), city.getCountry(), Article.ArticleType.CITY, city.getMain_image());

        // Cancels any earlier load into this ImageView so it cannot overwrite the new image.
        Picasso.with(getActivity().getApplicationContext()).cancelRequest(imageview);
        Picasso.with(getActivity().getApplicationContext())
                .load(cityImage)
                .placeholder(R.drawable.no_foto)
                    .into(imageview);

        // Final copy so the map listener can use the name.
        final String cityNameStr = city.getName();

        ImageView location = (ImageView)view.findViewById(R.id.attractions_list_city_attractions_map);

        location.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PendingIntent pendingIntent = null;
                DataHelper.showAttractionsListOnMap(getActivity(), attractions, cityNameStr, pendingIntent);
            }
        });

        return view;
    }

    private void registerClickCallback(ListView attractionsList, final List<Attraction> attractions) {
        attractionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 0 is the header, so attractions are shifted by one. A click at position
                // 3 selects attractions.get(2).
                if (i>0) {
                    Attraction selectedAttraction = attractions.get(i-1);

                    Attraction_view av =(Attraction_view) getFragmentManager().findFragmentById(R.id.fragment_attraction_view);
                    // An Attraction_view already in the manager is reused only when it shows the
                    // selected attraction.
                    if (av == null || !av.getAttractionId().equals(selectedAttraction.getId()))
                        av = Attraction_view.newInstance(selectedAttraction.getId(), getFragmentId());

                    ft = getFragmentManager().beginTransaction();
                    ft.replace(getFragmentId(), av);
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    ft.addToBackStack(null);
                    ft.commit();
                }else {
                    // A header click opens the City_view of this fragment's city.
                    Integer city_id = getCityId();

                    City_view cv = (City_view)getFragmentManager().findFragmentById(R.id.fragment_city_view);

                    if (cv == null || cv.getCityId() < 0)
                        cv = City_view.newInstance(city_id, getFragmentId());

                    ft = getFragmentManager().beginTransaction();
                    // Reemplaza el fragmento
                    ft.replace(getFragmentId(), cv);
                    // Establece una transición
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    // Agrega este cambio a la pila de atrás para mostrar tal cual, antes de la transición
                    ft.addToBackStack(null);
                    // Haz el cambio de fragmento
                    ft.commit();
                }
            }
        });
    }

    /**
     * Obtiene los argumentos (parametros)
     *
     * @return city id
     */
    public Integer getCityId() {
        // Returns -1 when no city id was passed.
        return getArguments().getInt("city_id", -1);
    }

    /**
     * Obtiene los argumentos (parametros)
     *
     * @return fragment id
     */
    public Integer getFragmentId() {
        return getArguments().getInt("fragment", -1);
    }

    /**
     * Crea una nueva instancia del fragmento con el id pasado a través del argumento.
     *
     * @param id
     * @return Attractions_list instance
     */
    public static Attractions_list newInstance(Integer id, Integer fr) {
        // Both values are unboxed by putInt, so a null id or fr throws NullPointerException.
        Attractions_list fragment = new Attractions_list();

        Bundle args = new Bundle();
        args.putInt("city_id", id);
        args.putInt("fragment", fr);

        fragment.setArguments(args);
        return fragment;
    }

    private void registerCityNoteClick(ImageView cityNote) {
        cityNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Integer cityId = getCityId();
                // Obtiene el manejador fragmento
                FragmentManager fm = ((AppCompatActivity)getContext()).getSupportFragmentManager();
                // Busca un fragmento de nota con id
                Note_view nv = (Note_view) fm.findFragmentById(R.id.fragment_note_view);
                // Si no está activo, lo inicializa
                if (nv == null || cityId < 0)
                    nv = Note_view.newInstance(cityId, Article.ArticleType.CITY, getFragmentId());

                // Local transaction. The ft field is not touched by note clicks.
                FragmentTransaction ft = fm.beginTransaction();
                // Reemplaza el fragmento
                ft.replace(getFragmentId(), nv);
                // Establece una transición
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                // Agrega este cambio a la pila de atrás para mostrar tal cual, antes de la transición
                ft.addToBackStack(null);
                // Haz el cambio de fragmento
                ft.commit();
            }
        });
    }

    /**
     * The view parameter is the fragment's root view and is kept for the listener. The clicked
     * icon arrives as view1.
     */
    private void registerCityFavClick(ImageView cityFav, final View view) {
        cityFav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view1) {
                try {

                    Integer city_id = getCityId();

                    DatabaseHelper dbHelper = DatabaseHelper.getHelper(getActivity().getApplicationContext());
                    RuntimeExceptionDao<City, Integer> cityDao = dbHelper.getCityDataDao();
                    RuntimeExceptionDao<Favorite, Integer> favoriteDao = dbHelper.getFavoriteDataDao();

                    ImageView cityFav = (ImageView)view.findViewById(R.id.attractions_list_city_favorite);
                    // The large inactive icon is the default. It stays when a favourite is
                    // removed.
                    Integer drawable = R.drawable.favorite_large;

                    // Toggles the favourite. An existing favourite row is deleted, otherwise a new
                    // CITY favourite is created.
                    if (city.getId_favorite() != null) {
                        favoriteDao.deleteById(city.getId_favorite());
                        city.setId_favorite(null);
                    }else {
                        Favorite fav = new Favorite(Article.ArticleType.CITY, city_id);
                        favoriteDao.createOrUpdate(fav);
                        // The id is read only after createOrUpdate has written the row.
                        city.setId_favorite(fav.getId());
                        drawable = R.drawable.favorite_active_large;
                    }

                    // Saves the city's favourite reference.
                    cityDao.update(city);
                    cityFav.setImageResource(drawable);
                    ArticlesHelper.showFavIcon(getActivity(), view, drawable);
                }catch (Exception e) {
                    // Any failure is only logged, and the icon is left as it was.
                    e.printStackTrace();
                }
            }
        });
    }
}
