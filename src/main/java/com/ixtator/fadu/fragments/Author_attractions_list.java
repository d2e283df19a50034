package com.ixtator.fadu.fragments;

import android.app.PendingIntent;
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
import android.widget.TextView;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.ixtator.fadu.R;
import com.ixtator.fadu.adapters.AttractionAdapter;
import com.ixtator.fadu.classes.Attraction;
import com.ixtator.fadu.classes.Author;
import com.ixtator.fadu.helpers.DataHelper;
import com.ixtator.fadu.helpers.DatabaseHelper;
import com.ixtator.fadu.helpers.StringHelper;

import java.util.List;

// Fragmento para visualizar la lista de atracciones de un autor
public class Author_attractions_list extends Fragment {
    public FragmentTransaction ft;

    public Author_attractions_list() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Loads the author from the arguments and lists their attractions under their full name.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Obtiene el helper de base de datos
        DatabaseHelper dbHelper = DatabaseHelper.getHelper(getActivity().getApplicationContext());

        // Trae el dao de autores
        RuntimeExceptionDao<Author, Integer> authorDao = dbHelper.getAuthorDataDao();

        // Obtiene el id del argumento si existe
        Integer id = getAuthorId();

        // Trae el autor de la base de datos
        final Author author = authorDao.queryForId(id);

        // Obtiene todas las atracciones del autor
        final List<Attraction> attractions = author.getAttractions(getActivity().getApplicationContext());

        View view = inflater.inflate(R.layout.fragment_author_attractions_view, container, false);

        // Get the adapter
        ArrayAdapter<Attraction> adapter = new AttractionAdapter(getActivity(), attractions, getFragmentId());
        // Find the list view
        ListView attractionsList = (ListView)view.findViewById(R.id.author_attractions_view_list_attractions);
        // Set the adapter
        attractionsList.setAdapter(adapter);

        // Registrar el callback de elemento de lista hizo clic
        registerClickCallback(attractionsList, attractions);

        TextView author_title = (TextView)view.findViewById(R.id.fragment_author_view_author_title);
        // Joins name and surname with a space. For name "Ana" and surname "Gil" the result is "Ana
        // Gil"; with an empty name it is just "Gil".
        String fullName = "";
        if (!StringHelper.isNullOrEmpty(author.getName()))
            fullName = author.getName() + " ";
        fullName += author.getSurname();
        author_title.setText(fullName);


        // Final copy so the map listener can use the name.
        final String finalFullName = fullName;
        ImageView map = (ImageView) view.findViewById(R.id.fragment_autor_attractions_view_map);
        map.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PendingIntent pendingIntent = null;
                DataHelper.showAttractionsListOnMap(getActivity(), attractions, finalFullName, pendingIntent);
            }
        });

        return view;
    }

    private void registerClickCallback(ListView attractionsList, final List<Attraction> attractions) {
        attractionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // This list has no header, so the click position indexes the list directly.
                Attraction selectedAttraction = attractions.get(i);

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
            }
        });
    }

    /**
     * Obtiene los argumentos (parametros)
     *
     * @return author id
     */
    public Integer getAuthorId() {
        // Returns -1 when no author id was passed.
        return getArguments().getInt("author_id", -1);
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
     * @return Author_attractions_list instance
     */
    public static Author_attractions_list newInstance(Integer id, Integer fr) {
        // Both values are unboxed by putInt, so a null id or fr throws NullPointerException.
        Author_attractions_list fragment = new Author_attractions_list();

        Bundle args = new Bundle();
        args.putInt("author_id", id);
        args.putInt("fragment", fr);

        fragment.setArguments(args);
        return fragment;
    }
}
