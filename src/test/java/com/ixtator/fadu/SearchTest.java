/*
 * Drives the app's two search paths through its screens under Robolectric. The first is the
 * full-text query typed into the search view over the guide. The second is the advanced form on
 * the pager's third tab. Every test logs in as the tourist account, and the full-text tests also
 * download country "AR" before searching. The helpers all read the `home` field, so each test sets
 * it first; after `homeWithArgentina` it holds the activity returned by `AppHost.follow`.
 * Fragments are then looked up in two containers: the guide one and the advanced-search one.
 */
package com.ixtator.fadu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.ixtator.fadu.classes.Article.ArticleType;
import com.ixtator.fadu.classes.SearchResultItem;
import com.ixtator.fadu.fragments.Advanced_search_inner;
import com.ixtator.fadu.fragments.Advanced_search_results;
import com.ixtator.fadu.fragments.Attraction_view;
import com.ixtator.fadu.fragments.Author_view;
import com.ixtator.fadu.fragments.City_view;
import com.ixtator.fadu.fragments.Countries_list;
import com.ixtator.fadu.fragments.Country_view;
import com.ixtator.fadu.fragments.Event_view;
import com.ixtator.fadu.fragments.Landscape_view;
import com.ixtator.fadu.fragments.Search_results;
import com.ixtator.fadu.helpers.DatabaseHelper;
import com.ixtator.fadu.helpers.DownloadsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SearchTest extends AppTest {

    /**
     * The current activity, reassigned at the start of every test; every helper below dereferences
     * it.
     */
    private AppCompatActivity home;

    @Test
    public void fullTextSearchFromTheCountriesListOpensEveryKindOfResult() throws Exception {
        homeWithArgentina();

        // "Bue" has three characters, one short of the four the full-text search needs, so only
        // the toast is checked.
        submit("Bue");
        assertEquals("El largo del texto de búsqueda debe ser de al menos 4 caracteres.", ShadowToast.getTextOfLatestToast());

        // Expected fragment for each result type; a type missing here yields null, and the class
        // check below fails for it.
        Map<ArticleType, Class<? extends Fragment>> views = new EnumMap<>(ArticleType.class);
        views.put(ArticleType.COUNTRY, Country_view.class);
        views.put(ArticleType.CITY, City_view.class);
        views.put(ArticleType.AUTHOR, Author_view.class);
        views.put(ArticleType.ATTRACTION, Attraction_view.class);
        views.put(ArticleType.EVENT, Event_view.class);
        views.put(ArticleType.LANDSCAPE, Landscape_view.class);
        List<String> opened = new ArrayList<>();
        // Between them, the two queries return results of all six types.
        for (String query : new String[]{"Buenos", "Quebrada"}) {
            submit(query);
            assertTrue(guide() instanceof Search_results);
            assertEquals("Resultados para: " + query, ((TextView) home.findViewById(R.id.search_query_title)).getText().toString());
            // `results()` is looked up again on each pass, after the back press has brought
            // `Search_results` back.
            for (int i = 0; i < results().getCount(); i++) {
                // The item is read before the click so that its title and type can be checked
                // against the screen it opens.
                SearchResultItem result = (SearchResultItem) results().getItemAtPosition(i);
                click(results(), i);
                // The title is the assertion message, so a failure names the result that opened
                // the wrong screen.
                assertEquals(result.getTitle(), views.get(result.getType()), guide().getClass());
                assertTrue(result.getTitle(), AppHost.visibleTexts(guide().getView()).contains(result.getTitle()));
                opened.add(result.getType() + " " + result.getTitle());
                // One back press leaves the article view; the second one after the loop leaves the
                // results for the countries list, so the next query starts from there.
                home.onBackPressed();
                AppHost.settle();
                assertTrue(guide() instanceof Search_results);
            }
            home.onBackPressed();
            AppHost.settle();
            assertTrue(guide() instanceof Countries_list);
        }
        // Sorting makes the check ignore result order. Eight entries are expected, and a result
        // returned by both queries would show up twice.
        Collections.sort(opened);
        assertEquals(Arrays.asList("ATTRACTION Banco de la Nación Argentina, Casa Central",
                "ATTRACTION Biblioteca Nacional Mariano Moreno", "AUTHOR Alejandro Bustillo", "AUTHOR Clorindo Testa",
                "CITY Buenos Aires", "COUNTRY Argentina", "EVENT La Noche de los Museos", "LANDSCAPE Quebrada de Humahuaca"), opened);
    }

    @Test
    public void advancedSearchJoinsItsFieldsListsHighlightedWorksFirstAndOpensAWork() throws Exception {
        homeWithArgentina();
        ((ViewPager) home.findViewById(R.id.viewpager)).setCurrentItem(2);
        AppHost.settle();

        // "Arg" has exactly three characters, the shortest text the advanced form accepts. The
        // expected order puts the highlighted work at position 0.
        advancedSearch("", "", "Arg", "", "", "", false);
        assertEquals(Arrays.asList("Biblioteca Nacional Mariano Moreno", "Banco de la Nación Argentina, Casa Central",
                "Catedral de Córdoba"), titles());
        assertTrue(((SearchResultItem) results().getItemAtPosition(0)).isHighlighted());
        // Position 1 is the bank, expected to open as attraction 302.
        click(results(), 1);
        assertTrue(search() instanceof Attraction_view);
        assertEquals(302, ((Attraction_view) search()).getAttractionId().intValue());
        home.onBackPressed();
        AppHost.settle();
        assertTrue(search() instanceof Advanced_search_results);

        // A two-word keyword text still narrows the list to the one work.
        advancedSearch("plaza banco", "", "", "", "", "", false);
        assertEquals(Arrays.asList("Banco de la Nación Argentina, Casa Central"), titles());
        advancedSearch("", "Córdoba", "", "", "", "", false);
        assertEquals(Arrays.asList("Catedral de Córdoba"), titles());
        advancedSearch("", "", "", "Testa", "", "", false);
        assertEquals(Arrays.asList("Biblioteca Nacional Mariano Moreno"), titles());
        advancedSearch("", "", "", "", "1955", "", false);
        assertEquals(Arrays.asList("Banco de la Nación Argentina, Casa Central"), titles());
        advancedSearch("", "", "", "", "", "colonial", false);
        assertEquals(Arrays.asList("Catedral de Córdoba"), titles());
        // Ticking the highlighted option keeps only the highlighted work of the three "Argentina"
        // matches.
        advancedSearch("", "", "Argentina", "", "", "", true);
        assertEquals(Arrays.asList("Biblioteca Nacional Mariano Moreno"), titles());
        // A keyword paired with a city none of the works are in gives an empty list, so filled
        // fields narrow the search together.
        advancedSearch("plaza", "Lima", "", "", "", "", false);
        assertEquals(Arrays.asList(), titles());
        // Texts holding an apostrophe must still reach the results screen, which `titles()`
        // asserts, and list nothing.
        advancedSearch("", "", "", "O'Gorman", "", "", false);
        assertEquals(Arrays.asList(), titles());
        advancedSearch("", "Villa d'Este", "", "", "", "", false);
        assertEquals(Arrays.asList(), titles());
    }

    @Test
    public void fullTextSearchLeavesOutAnIndexRowWhoseArticleIsGone() throws Exception {
        homeWithArgentina();
        // The row points at article 999, which the download did not create, and its content
        // matches "Buenos".
        DatabaseHelper.getHelper(home).getWritableDatabase().execSQL(
                "INSERT INTO table_search (article_id, type, content) VALUES (999, 'CITY', 'Buenos Aires antigua')");

        submit("Buenos");
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < results().getCount(); i++) {
            // Building each row's view makes the adapter bind every item that is kept.
            results().getAdapter().getView(i, null, results());
            titles.add(((SearchResultItem) results().getItemAtPosition(i)).getTitle());
        }
        Collections.sort(titles);
        // Seven titles are expected, with no entry for the orphan row.
        assertEquals(Arrays.asList("Alejandro Bustillo", "Argentina", "Banco de la Nación Argentina, Casa Central",
                "Biblioteca Nacional Mariano Moreno", "Buenos Aires", "Clorindo Testa", "La Noche de los Museos"), titles);
    }

    @Test
    public void advancedSearchAsksForThreeCharactersAndSomeFieldAndHelps() throws Exception {
        // No country is downloaded, because only the form checks run here.
        home = (AppCompatActivity) AppHost.login("turista@fadu.test", "turista123");
        ((ViewPager) home.findViewById(R.id.viewpager)).setCurrentItem(2);
        AppHost.settle();

        advancedSearch("", "", "", "", "", "", false);
        assertEquals("Debe buscar por algún campo.", ShadowToast.getTextOfLatestToast());
        // The keyword is long enough, but the two-digit year still triggers the three-character
        // message.
        advancedSearch("Biblioteca", "", "", "", "62", "", false);
        assertEquals("El largo del texto debe ser de al menos 3 caracteres.", ShadowToast.getTextOfLatestToast());
        // A rejected form stays on its first screen.
        assertTrue(search() instanceof Advanced_search_inner);

        home.findViewById(R.id.fragment_advanced_search_help).performClick();
        AppHost.settle();
        // Index 0 is the dialog's title and index 1 is its body text.
        List<String> help = AppHost.visibleTexts(ShadowAlertDialog.getLatestDialog().getWindow().getDecorView());
        assertEquals("Ayuda", help.get(0));
        assertTrue(help.toString(), help.get(1).contains("guión bajo (_)"));
    }

    /** Fills the form on the Search tab (from its first screen) and submits it. */
    private void advancedSearch(String keywords, String city, String country, String author, String year, String tags,
                                boolean highlighted) {
        // Empties the back stack so the form fields found by id belong to `Advanced_search_inner`
        // and not to a results or article screen.
        while (home.getSupportFragmentManager().getBackStackEntryCount() > 0) {
            home.onBackPressed();
            AppHost.settle();
        }
        ((EditText) home.findViewById(R.id.fragment_advanced_search_keyword)).setText(keywords);
        ((EditText) home.findViewById(R.id.fragment_advanced_search_city)).setText(city);
        ((EditText) home.findViewById(R.id.fragment_advanced_search_country)).setText(country);
        ((EditText) home.findViewById(R.id.fragment_advanced_search_author)).setText(author);
        ((EditText) home.findViewById(R.id.fragment_advanced_search_year)).setText(year);
        ((EditText) home.findViewById(R.id.fragment_advanced_search_tags)).setText(tags);
        if (highlighted) {
            // The click toggles the option on.
            home.findViewById(R.id.fragment_advanced_search_highlighted).performClick();
        }
        // Clearing the toasts here means a toast read after this call can only come from this
        // submit.
        ShadowToast.reset();
        home.findViewById(R.id.fragment_advanced_search_submit).performClick();
        AppHost.settle();
    }

    private Fragment search() {
        return home.getSupportFragmentManager().findFragmentById(R.id.fragment_advanced_search);
    }

    /**
     * Asserts the results screen first, so a rejected form fails here instead of listing a stale
     * screen.
     */
    private List<String> titles() {
        assertTrue(search() instanceof Advanced_search_results);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < results().getCount(); i++) {
            titles.add(((SearchResultItem) results().getItemAtPosition(i)).getTitle());
        }
        return titles;
    }

    private void homeWithArgentina() throws Exception {
        home = (AppCompatActivity) AppHost.login("turista@fadu.test", "turista123");
        new DownloadsHelper(home).getCountry("AR");
        AppHost.settle();
        // `home` is replaced by the activity returned after the download.
        home = (AppCompatActivity) AppHost.follow(home);
    }

    private void submit(String query) {
        ShadowToast.reset();
        ((SearchView) home.findViewById(R.id.buscador)).setQuery(query, true);
        AppHost.settle();
    }

    private Fragment guide() {
        return home.getSupportFragmentManager().findFragmentById(R.id.fragment_guide);
    }

    private ListView results() {
        return (ListView) home.findViewById(R.id.searchResultsList);
    }

    private void click(ListView list, int position) {
        // `performItemClick` needs the row's view, so `getView` with no view to reuse builds one
        // for that position.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        AppHost.settle();
    }
}
