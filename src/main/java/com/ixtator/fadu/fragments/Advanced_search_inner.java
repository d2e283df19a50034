/*
 * A search form over the local attractions table. It turns each filled field into a clause of one
 * ORMLite Where, then opens Advanced_search_results with the prepared SQL text and its argument
 * values. Each field of at least three characters adds exactly one clause and raises clauseC, and
 * at the end and(clauseC) joins those clauses. A non-empty field that is shorter only sets a flag,
 * which shows a length message instead of searching. The highlighted filter is an image toggle
 * whose current drawable marks it on or off. Results replace this form in the frame passed to
 * newInstance and go on the back stack.
 */
package com.ixtator.fadu.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.StatementBuilder;
import com.j256.ormlite.stmt.Where;
import com.ixtator.fadu.R;
import com.ixtator.fadu.classes.Attraction;
import com.ixtator.fadu.classes.City;
import com.ixtator.fadu.classes.Country;
import com.ixtator.fadu.classes.CustomRatingBar;
import com.ixtator.fadu.helpers.DatabaseHelper;
import com.ixtator.fadu.helpers.MessagesHelper;
import com.ixtator.fadu.helpers.StringHelper;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

public class Advanced_search_inner extends Fragment {

    /**
     * Holds the transaction of the latest search; it is reassigned on every search click.
     */
    public FragmentTransaction ft;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_advanced_search_inner, container,
                false);

        ImageView highlighted = v.findViewById(R.id.fragment_advanced_search_highlighted);
        Button searchBTN = v.findViewById(R.id.fragment_advanced_search_submit);
        ImageView help = v.findViewById(R.id.fragment_advanced_search_help);

        //handle click event for highlighted image
        registerHighlightedCheckboxClick(highlighted);

        //click on search button
        registerSearchBtnClick(searchBTN, v);

        //click on help button
        registerHelpBtnClick(help, v);

        return v;
    }

    private void registerHighlightedCheckboxClick(ImageView highlighted){
        highlighted.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Compares the current drawable's constant state with that of the gray drawable.
                // Gray switches to active, and anything else switches back to gray. The search
                // reads this same state to decide whether to filter by highlighted.
                if(highlighted.getDrawable().getConstantState().equals(getResources().getDrawable( R.drawable.highlighted_gray ).getConstantState())) {
                    highlighted.setImageResource(R.drawable.highlighted_active);
                }
                else {
                    highlighted.setImageResource(R.drawable.highlighted_gray);
                }
            }
        });
    }

    /**
     * Tapping the star value that is already set clears the rating to 0, which makes the rating
     * toggle off.
     */
    private void registerValorationClick(CustomRatingBar valoration){

        //valoration click
        valoration.setOnRatingChangeListener(new CustomRatingBar.OnRatingChangeListener() {
            @Override
            public void onRatingChanged(View v, float OldRating, float NewRating) {

                if( OldRating == NewRating )
                    valoration.setRating(0f);
            }
        });

    }

    private void registerSearchBtnClick(Button searchBTN, View parentsView){

        searchBTN.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v){

                // Looks the fields up in the parent view on each click, so every search reads
                // their current text.
                EditText keywordsET = parentsView.findViewById(R.id.fragment_advanced_search_keyword);
                EditText cityET = parentsView.findViewById(R.id.fragment_advanced_search_city);
                EditText countryET = parentsView.findViewById(R.id.fragment_advanced_search_country);
                EditText authorET = parentsView.findViewById(R.id.fragment_advanced_search_author);
                EditText yearET = parentsView.findViewById(R.id.fragment_advanced_search_year);
                EditText tagsET = parentsView.findViewById(R.id.fragment_advanced_search_tags);
                ImageView highlightedIV = parentsView.findViewById(R.id.fragment_advanced_search_highlighted);

                RuntimeExceptionDao<Attraction, Integer> attractionsDataDao = DatabaseHelper.getHelper(getContext()).getAttractionDataDao();
                RuntimeExceptionDao<City, Integer> cityDataDao = DatabaseHelper.getHelper(getContext()).getCityDataDao();
                RuntimeExceptionDao<Country, Integer> countryDataDao = DatabaseHelper.getHelper(getContext()).getCountryDataDao();

                QueryBuilder<Attraction, Integer> searchQB = attractionsDataDao.queryBuilder();
                Where<Attraction, Integer> searchW = searchQB.where();

                Boolean toastMessage = false;

                try {

                    // Counts the clauses left on the Where stack, one per used field. The final
                    // and(clauseC) joins exactly this many, so each field must add exactly one
                    // clause.
                    int clauseC = 0; //clause count

                    //check keywords
                    Editable keywordsED = keywordsET.getText();
                    if (keywordsED.length() > 0 && !StringHelper.isNullOrEmpty(keywordsED.toString())) {

                        // Needs at least 3 characters, counted over the whole field including
                        // separators.
                        if (keywordsED.length() > 2) {

                            //tokenize words
                            StringTokenizer tokens = new StringTokenizer(keywordsED.toString(), ", ");
                            Integer count = tokens.countTokens();

                            //has search keywords
                            if (count > 0) {

                                while (tokens.hasMoreTokens()) {
                                    String str = tokens.nextToken();

                                    // The chained or() calls merge the four LIKEs for one word
                                    // into a single clause, so each word leaves one clause on the
                                    // stack.
                                    searchW.like("name", new SelectArg("%" + str + "%"))
                                            .or()
                                            .like("intro", new SelectArg("%" + str + "%"))
                                            .or()
                                            .like("tags", new SelectArg("%" + str + "%"))
                                            .or()
                                            .like("topic", new SelectArg("%" + str + "%"));
                                }

                                // Joins the per-word clauses with AND, so every word must appear
                                // in at least one of the four columns. For two words, and(2) turns
                                // two clauses into one, and clauseC goes up by one.
                                searchW.and(count);
                                clauseC++;
                            }
                        } else
                            toastMessage = true;

                    }


                    //check city
                    Editable cityED = cityET.getText();

                    if (cityED.length() > 0 && !StringHelper.isNullOrEmpty(cityED.toString())) {

                        if (cityED.length() > 2) {

                            // Finds matching cities by name. For example, three matches add three
                            // city_id equalities, and or(3) merges them into one clause. With no
                            // match, a city_id LIKE "-1" clause takes its place, so the field
                            // still adds one clause.
                            List<City> cities = cityDataDao.queryBuilder().where().like("name", new SelectArg("%" + cityED.toString() + "%")).query();
                            if (cities.size() > 0) {
                                for (City city : cities) {
                                    searchW.eq("city_id", city.getId());
                                }

                                searchW.or(cities.size());
                            } else
                                searchW.like("city_id", "-1"); //there's no city for that criteria

                            // The field counts even when no city matched, because a clause was
                            // added in either case.
                            clauseC++;
                        } else
                            toastMessage = true;

                    }

                    //check country
                    Editable countryED = countryET.getText();

                    if (countryED.length() > 0 && !StringHelper.isNullOrEmpty(countryED.toString())) {

                        if (countryED.length() > 2) {

                            // Countries are matched on short_name, and the match is turned into
                            // one clause in the same way as cities.
                            List<Country> countries = countryDataDao.queryBuilder().where().like("short_name", new SelectArg("%" + countryED.toString() + "%")).query();
                            if (countries.size() > 0) {
                                for (Country country : countries) {
                                    searchW.eq("country_id", country.getId());
                                }

                                searchW.or(countries.size());
                            } else
                                searchW.like("country_id", "-1"); //there's no country for that criteria

                            clauseC++;
                        } else
                            toastMessage = true;

                    }

                    //check author
                    Editable authorED = authorET.getText();

                    if (authorED.length() > 0 && !StringHelper.isNullOrEmpty(authorED.toString())) {

                        if (authorED.length() > 2) {

                            // The author text is matched anywhere within authors_string.
                            searchW.like("authors_string", new SelectArg("%" + authorED.toString() + "%"));

                            clauseC++;
                        } else
                            toastMessage = true;
                    }

                    //check year
                    Editable yearED = yearET.getText();

                    if (yearED.length() > 0 && !StringHelper.isNullOrEmpty(yearED.toString())) {

                        // The year matches year_start or year_finish exactly, as one OR clause.
                        // Because of the length check, a year must have at least 3 characters.
                        if (yearED.length() > 2) {

                            searchW.eq("year_start", new SelectArg(yearED.toString())).or().eq("year_finish", new SelectArg(yearED.toString()));

                            clauseC++;
                        } else
                            toastMessage = true;

                    }

                    //check tags
                    Editable tagsED = tagsET.getText();

                    if (tagsED.length() > 0 && !StringHelper.isNullOrEmpty(tagsED.toString())) {

                        if (tagsED.length() > 2) {

                            // Unlike keywords, the tags text is not split; it is matched as one
                            // substring of tags.
                            searchW.like("tags", new SelectArg("%" + tagsED.toString() + "%"));

                            clauseC++;
                        } else
                            toastMessage = true;

                    }

                    //check highlighted
                    if(highlightedIV.getDrawable().getConstantState().equals(getResources().getDrawable( R.drawable.highlighted_active ).getConstantState())) {

                        // Added only while the toggle shows the active drawable.
                        searchW.eq("highlighted", true);

                        clauseC++;
                    }

                    //show message if any param is not long enough (more than 2 chars)
                    if (toastMessage) {
                        // A too-short field blocks the search even when other fields are valid,
                        // and nothing is queried. A new builder is made on each click, so the
                        // clauses already built are simply dropped.
                        MessagesHelper.toastMainThread(Advanced_search_inner.this.getActivity(), "El largo del texto debe ser de al menos 3 caracteres.");
                    }else {

                        //exec query if there's at least 1 search param
                        if (clauseC > 0) {

                            // Reached only when clauseC is at least 1. It joins every field's
                            // clause with AND.
                            searchW.and(clauseC);

                            searchQB.setWhere(searchW);

                            // The results fragment receives the prepared SQL text, not the
                            // builder, and the typed values as its arguments.
                            StatementBuilder.StatementInfo info = searchQB.prepareStatementInfo();
                            // The prepared SQL text is used later to compare with an existing
                            // results fragment.
                            String query = info.getStatement();
                            // The argument list holds, in order, the values for the statement's
                            // placeholders, each turned into a string.
                            String[] queryArgs = new String[info.getArgList().size()];
                            for (int i = 0; i < queryArgs.length; i++)
                                queryArgs[i] = info.getArgList().get(i).getSqlArgValue().toString();

                            //paint search_res fragment
                            Advanced_search_results fragment = (Advanced_search_results) getFragmentManager().findFragmentById(
                                    R.id.fragment_search_results);

                            // A results fragment already in the manager is reused only when it
                            // holds this same query and values.
                            if (fragment == null || StringHelper.isNullOrEmpty(query) || !query.equals(fragment.getQuery())
                                    || !Arrays.equals(queryArgs, fragment.getQueryArgs()))
                                fragment = Advanced_search_results.newInstance(query, queryArgs, getFragmentId());

                            // Execute a transaction, replacing any existing fragment
                            // with this one inside the frame.
                            Advanced_search_inner.this.ft = getFragmentManager().beginTransaction();
                            // Replaces the frame whose id came through newInstance. If that
                            // argument is absent, the id is -1.
                            Advanced_search_inner.this.ft.replace(getFragmentId(), fragment);

                            Advanced_search_inner.this.ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                            // Adding to the back stack lets Back return to this form with its
                            // fields intact.
                            Advanced_search_inner.this.ft.addToBackStack(null);
                            Advanced_search_inner.this.ft.commit();

                        }else
                            MessagesHelper.toastMainThread(Advanced_search_inner.this.getActivity(), "Debe buscar por algún campo.");
                    }

                }
                catch(SQLException ex){
                    // Raised by the city or country lookups or by preparing the statement; the
                    // user sees the generic error text.
                    ex.printStackTrace();
                    MessagesHelper.toastMainThread(Advanced_search_inner.this.getActivity(), getString(R.string.generic_error));
                }

            }

        });

    }

    private void registerHelpBtnClick(ImageView help, View view){

        help.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v){

                String help = "Al buscar, tener presente que los países y ciudades deben ser ingresados en español (por ej. Fráncfort). \n" +
                                "En caso de tener dudas ortográficas sobre un articulo es posible utilizar el guión bajo (_) " +
                                "como comodín para representar cualquier otro carácter o cadena de caracteres  (por ej. Par_s encontrará resultados de París o Paris)";
                // Shows the wildcard and language hints in a single-button dialog.
                MessagesHelper.showAlertDialog(Advanced_search_inner.this.getActivity(), "Ayuda", help, "Aceptar", null, null);

            }

        });

    }

    /**
     * fragment is the id of the container frame that search results will replace.
     */
    public static Advanced_search_inner newInstance(Integer fragment) {

        Advanced_search_inner fragmentInstance = new Advanced_search_inner();

        Bundle args = new Bundle();
        args.putInt("fragment", fragment);

        fragmentInstance.setArguments(args);

        return fragmentInstance;

    }

    /**
     * Gives -1 when no frame id was stored.
     */
    public Integer getFragmentId() {
        return this.getArguments().getInt("fragment", -1);
    }
}
