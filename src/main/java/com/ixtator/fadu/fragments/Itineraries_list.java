/*
 * Shows the saved itineraries in a list and lets the user open, delete or add one. onCreateView
 * reads all Itinerary rows through the ORMLite DAO, oldest first, binds them to an
 * ItineraryAdapter and registers three listeners. A tap swaps the container given to newInstance
 * for an Itineraries_items_list of that itinerary. A long press asks for confirmation and deletes
 * it, and the add icon asks for a name and inserts a new row. After each change, updateData
 * reloads every row into the same adapter.
 */
package com.ixtator.fadu.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.ixtator.fadu.R;
import com.ixtator.fadu.adapters.ItineraryAdapter;
import com.ixtator.fadu.classes.Itinerary;
import com.ixtator.fadu.helpers.DatabaseHelper;
import com.ixtator.fadu.helpers.MessagesHelper;
import com.ixtator.fadu.helpers.StringHelper;

import java.sql.SQLException;
import java.util.List;

public class Itineraries_list extends Fragment {
    /**
     * Itineraries backing the list: first loaded in creation order by onCreateView, then replaced
     * by updateData.
     */
    private List<Itinerary> itineraries;

    /**
     * Holds the last transaction begun by an item tap; it is committed at once and not reused.
     */
    public FragmentTransaction ft;

    /**
     * Stays null until onCreateView builds it, so updateData may only run after the view was
     * created without a query failure.
     */
    private ArrayAdapter<Itinerary> adapter = null;

    public Itineraries_list() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_itineraries_list, container, false);

        try{
            // The helper is obtained with the application context rather than the activity.
            final DatabaseHelper dbHelper = DatabaseHelper.getHelper(getActivity().getApplicationContext());
            final RuntimeExceptionDao<Itinerary, Integer> itineraryDao = dbHelper.getItineraryDataDao();

            QueryBuilder<Itinerary, Integer> qb = itineraryDao.queryBuilder();

            // Ascending order puts the oldest itinerary at the top.
            qb.orderBy("created_at", true);

            // The query can throw SQLException; when it does, the catch below runs and the view is
            // returned with no adapter and no listeners.
            this.itineraries = qb.query();

            this.adapter = new ItineraryAdapter(getActivity(), itineraries);

            final ListView itinerariesList = (ListView) view.findViewById(R.id.fragment_itineraries_list_list);

            TextView empty = (TextView) view.findViewById(R.id.empty);
            itinerariesList.setEmptyView(empty);
            // Adds an empty, selectable footer row after the itineraries, before setAdapter as
            // older Android versions require. With 3 itineraries the footer sits at position 3,
            // which is why both item listeners reject any position at or past the list size.
            itinerariesList.addFooterView(new View(getActivity().getApplicationContext()), null, true);
            itinerariesList.setAdapter(this.adapter);

            // Para cargar la lista de items
            registerItineraryClick(itinerariesList, itineraries);

            // Eliminar itinerario
            registerItineraryLongClick(itinerariesList, itineraries);

            // Agregar itinerario
            final ImageView itineraryAdd = (ImageView) view.findViewById(R.id.fragment_itineraries_list_add);
            registerItineraryAddClick(itineraryAdd, view);

       } catch(SQLException e) {
            // A failed query is only logged; the fragment still shows its inflated layout.
            e.printStackTrace();
        }

        return view;
    }

    /**
     * Stores the id of the container this fragment lives in under "fragment"; a null argument
     * fails when it is unboxed for putInt.
     */
    public static Itineraries_list newInstance(Integer fragment){
        Itineraries_list instance = new Itineraries_list();
        Bundle args = new Bundle();
        args.putInt("fragment", fragment );
        instance.setArguments(args);
        return instance;
    }

    /**
     * Returns -1 when the fragment was created without newInstance.
     */
    public Integer getFragmentId(){
        return getArguments().getInt("fragment", -1);
    }

    private void registerItineraryClick(ListView itinerariesList, final List<Itinerary> itineraries){
        itinerariesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick (AdapterView<?> parent, View view, int position, long id){
                // The empty footer row below the last itinerary opens nothing.
                if (position >= itineraries.size())
                    return;
                // Averiguamos cual es el itinerario seleccionado
                Itinerary selectedItinerary = itineraries.get(position);

                // Lanzamos el listado de items del itinerario
                Itineraries_items_list iil = (Itineraries_items_list) getFragmentManager().findFragmentById(R.id.fragment_attractions_list);
                // Reuses a fragment already in R.id.fragment_attractions_list only when it lists
                // the tapped itinerary; otherwise a new one is built for it.
                if(iil == null || !iil.getItineraryId().equals(selectedItinerary.getId())) {
                    // The new items fragment is told both the itinerary id and this fragment's
                    // container, so it can place later screens there too.
                    iil = Itineraries_items_list.newInstance(selectedItinerary.getId(), getFragmentId());
                }

                ft = getFragmentManager().beginTransaction();
                // Replaces whatever fills this fragment's container and adds the change to the
                // back stack, so Back returns to the itinerary list.
                ft.replace(getFragmentId() ,iil);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.addToBackStack(null);
                ft.commit();
            }
        });
    }

    private void registerItineraryLongClick(ListView itinerariesList, final List<Itinerary> itineraries) {
        itinerariesList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The empty footer row below the last itinerary offers nothing to delete.
                if (position >= itineraries.size())
                    return false;
                final Itinerary selectedItinerary = itineraries.get(position);

                // Only the positive button gets a listener, so choosing "No" leaves the itinerary
                // untouched.
                MessagesHelper.showAlertDialog(
                    getActivity(),
                    "Eliminar Itinerario",
                    "¿Seguro desea eliminar el itinerario?",
                    "Si",
                    "No",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            DatabaseHelper dbHelper = DatabaseHelper.getHelper(getActivity().getApplicationContext());
                            RuntimeExceptionDao<Itinerary, Integer> itineraryDao = dbHelper.getItineraryDataDao();

                            // Empties the itinerary's article collection before the itinerary row
                            // itself is deleted.
                            selectedItinerary.getArticlesReference().clear();

                            itineraryDao.delete(selectedItinerary);
                            // Reloads the list so the deleted row disappears without recreating
                            // the fragment.
                            updateData();

                            MessagesHelper.toastMainThread(getActivity(), "Itinerario eliminado correctamente");
                        }
                    });

                // Returning true consumes the long press so no ordinary click follows it.
                return true;
            }
        });
    }

    private void registerItineraryAddClick(ImageView itineraryAdd, final View view) {
        itineraryAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessagesHelper.showDialogInput(
                    getActivity(),
                    "Agregar itinerario",
                    "Ingresa el nombre de tu nuevo itinerario",
                    "Nombre",
                    "Crear",
                    "Cancelar",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The dialog's layout holds the text field under R.id.dialog_input, so
                            // it is read from the dialog that was clicked.
                            EditText inputTemp = (EditText) ((Dialog) dialog).findViewById(R.id.dialog_input);
                            String name = inputTemp.getText().toString();
                            // Trimming makes an all-space name such as "   " become "", which the
                            // check below rejects, so no itinerary is created.
                            name = name.trim();

                            if(!StringHelper.isNullOrEmpty(name)) {
                                Itinerary nuevoItinerario = new Itinerary(name);
                                DatabaseHelper dbHelper = DatabaseHelper.getHelper(getActivity().getApplicationContext());
                                RuntimeExceptionDao<Itinerary, Integer> itineraryDao = dbHelper.getItineraryDataDao();
                                // A freshly built itinerary has no id yet, so createOrUpdate
                                // inserts it as a new row.
                                itineraryDao.createOrUpdate(nuevoItinerario);

                                updateData();
                            }
                        }
                    });
            }
        });
    }

    /**
     * Refreshes the shared adapter in place by clearing it, adding every itinerary row and
     * notifying the list. Unlike the first load, this query sets no order.
     */
    public void updateData(){
        adapter.clear();

        DatabaseHelper dbHelper    = DatabaseHelper.getHelper(getActivity().getApplicationContext());
        RuntimeExceptionDao<Itinerary, Integer> itineraryDao = dbHelper.getItineraryDataDao();
        this.itineraries = itineraryDao.queryForAll();
        adapter.addAll(this.itineraries);
        adapter.notifyDataSetChanged();
    }
}
