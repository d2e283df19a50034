/*
 * Robolectric tests that log in through AppHost, download a country either by tapping its download
 * button or by calling DownloadsHelper.getCountry, and wait for the work to finish with
 * AppHost.settle. They then check the toast, notification or dialog shown, the country's rows in
 * the database and search index, the picture files on disk, and what the guide and Settings
 * screens show afterwards. Each test stores the activity returned by login in home, and the
 * private screen helpers read that field. reopen replaces it with a freshly started Home, so
 * helpers called after a reopen look at the new activity. The database helpers turn ORM rows into
 * id sets so the assertions ignore row order.
 */
package com.ixtator.fadu;

import static com.ixtator.fadu.GuideTest.PICTURE;
import static com.ixtator.fadu.GuideTest.click;
import static com.ixtator.fadu.GuideTest.list;
import static com.ixtator.fadu.GuideTest.picture;
import static com.ixtator.fadu.GuideTest.row;
import static com.ixtator.fadu.GuideTest.rowTexts;
import static com.ixtator.fadu.GuideTest.texts;
import static com.ixtator.fadu.GuideTest.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.database.Cursor;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.ixtator.fadu.classes.Article;
import com.ixtator.fadu.classes.Attraction;
import com.ixtator.fadu.classes.Author;
import com.ixtator.fadu.classes.City;
import com.ixtator.fadu.classes.Country;
import com.ixtator.fadu.classes.Event;
import com.ixtator.fadu.classes.Landscape;
import com.ixtator.fadu.classes.SearchResultItem;
import com.ixtator.fadu.fragments.Attraction_view;
import com.ixtator.fadu.fragments.Attractions_list;
import com.ixtator.fadu.fragments.Cities_list;
import com.ixtator.fadu.fragments.City_view;
import com.ixtator.fadu.fragments.Content_Setting;
import com.ixtator.fadu.fragments.Countries_list;
import com.ixtator.fadu.fragments.Search_results;
import com.ixtator.fadu.fragments.Settings_Downloads;
import com.ixtator.fadu.helpers.DatabaseHelper;
import com.ixtator.fadu.helpers.DownloadsHelper;
import com.ixtator.fadu.helpers.FileHelper;
import com.ixtator.fadu.helpers.HttpHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.OkHttpClient;

/**
 * Downloading a country from its overlay button, a second country beside it, and keeping the
 * downloads up to date from Settings.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends AppTest {

    /**
     * Activity whose fragment containers and tabs the screen helpers search. Each test sets it at
     * login, and reopen swaps it for a new Home.
     */
    AppCompatActivity home;

    @Test
    public void downloadButtonStoresTheCountryWithItsPicturesAndShowsItsCities() throws Exception {
        // Every test starts from a logged-in Home, because the helpers need an activity to search.
        home = (AppCompatActivity) AppHost.login("turista@fadu.test", "turista123");
        // Row 0 of the countries list is Argentina, as the toast below confirms. Tapping it puts
        // Cities_list in the guide container.
        click(list(guide(Countries_list.class), R.id.countriesList), 0);
        View screen = guide(Cities_list.class).getView();

        // The progress text is read right after the click and before settle, while the download
        // has not yet advanced. That is why it still reads "0 %".
        withText(screen, "DESCARGAR CONTENIDO").performClick();
        TextView percentage = (TextView) screen.findViewWithTag("download_text");
        assertEquals("0 %", percentage.getText().toString());
        // Runs the queued background and main-thread work until the download has finished.
        AppHost.settle();

        // The answers' threads share one Intent and one notification builder, so which progress
        // the bar and the notification show last depends on their order; the completion is not.
        assertEquals("Argentina descargado con éxito", ShadowToast.getTextOfLatestToast());
        // The notification is posted under the country code's hashCode, so "AR".hashCode() selects
        // Argentina's notification among any others.
        Notification notification = shadowOf((NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification("AR".hashCode());
        assertEquals("Descargando Argentina", shadowOf(notification).getContentTitle().toString());

        DatabaseHelper db = DatabaseHelper.getHelper(home);
        Country ar = country(db, "AR");
        assertTrue(ar.isDownloaded());
        // Release 3 is what a fresh download stores. The release test below lowers it to 2 to make
        // the download outdated and expects 3 again after updating.
        assertEquals(Integer.valueOf(3), ar.get_current_local_release());
        // The id sets compare contents only, so the order in which the DAO returns cities does not
        // matter.
        assertEquals(ids(101, 102), cityIds(ar.getCities()));
        assertEquals(ids(301, 302, 303), attractionIds(ar.getAttractions(home)));
        assertEquals(ids(31, 33), landscapeIds(ar.getLandscapes(home)));
        // Events are looked up through the event DAO by their country_id column rather than
        // through a Country getter.
        assertEquals(ids(41), eventIds(db.getEventDataDao().queryForEq("country_id", ar)));
        assertEquals(Arrays.asList("Clorindo Testa"), authorsOf(db, 301));
        assertEquals(Arrays.asList("Alejandro Bustillo"), authorsOf(db, 302));
        // containsAll rather than equals, so index rows that belong to anything else do not fail
        // the test. The country row uses ar.getId() because the test does not fix that id.
        assertTrue(searchRows(db).containsAll(Arrays.asList("COUNTRY:" + ar.getId(), "CITY:101", "CITY:102", "AUTHOR:11", "AUTHOR:12",
                "LANDSCAPE:31", "LANDSCAPE:33", "EVENT:41", "ATTRACTION:301", "ATTRACTION:302", "ATTRACTION:303")));
        // Paths are relative to the country's directory, with one folder per article type. A
        // second picture of the same article carries a _1 suffix, as in buenos_aires_1.png.
        for (String picture : new String[]{"COUNTRY/AR.jpg", "COUNTRY/obelisco_porteno.png", "CITY/buenos_aires.png", "CITY/buenos_aires_1.png",
                "CITY/cordoba.png", "LANDSCAPE/humahuaca.png", "LANDSCAPE/humahuaca_1.png", "LANDSCAPE/cordillera_andes.png", "EVENT/noche_museos.png",
                "ATTRACTION/biblioteca_nacional.png", "ATTRACTION/biblioteca_nacional_1.png", "ATTRACTION/banco_nacion.png", "ATTRACTION/catedral_cordoba.png"}) {
            // A missing file has length 0, so the single length check covers both absence and an
            // empty download.
            File file = new File(FileHelper.getCountryDirectory(home, ar), picture);
            assertTrue(file.getPath(), file.length() > 0);
        }
        // Author pictures are fetched through getStorageFile without a country, so this reaches
        // the AUTHORS folder and not the country's directory.
        assertTrue(FileHelper.getStorageFile(home, "AUTHORS", "clorindo_testa.png").length() > 0);
        // Resolves CITY/cordoba.png a second time through getStorageDirectory, so the same file
        // must be found by both path helpers.
        assertTrue(new File(FileHelper.getStorageDirectory(home, ar, Article.ArticleType.CITY), "cordoba.png").length() > 0);

        // Cities_list is fetched again after settle because the screen changes once the download
        // completes.
        Fragment cities = guide(Cities_list.class);
        // withText returns null when no view has that text, so the download button must be gone.
        assertNull(withText(cities.getView(), "DESCARGAR CONTENIDO"));
        assertEquals(Arrays.asList("Buenos Aires", "Córdoba"), rowTexts(list(cities, R.id.citiesList), R.id.cities_list_item_name));
    }

    @Test
    public void picturesServedWithoutAnETagAreEachFetchedOnceAndTheDownloadCompletes() throws Exception {
        home = (AppCompatActivity) AppHost.login("turista@fadu.test", "turista123");
        // Synchronized because the interceptor adds entries from OkHttp's worker threads while the
        // test reads the list afterwards.
        List<String> fetched = Collections.synchronizedList(new ArrayList<>());
        // HttpHelper.client is a static field. The test swaps in a copy carrying an interceptor
        // and restores the original in finally, so later tests get the plain client even if the
        // download throws.
        OkHttpClient client = HttpHelper.client;
        HttpHelper.client = client.newBuilder().addInterceptor(chain -> {
            // Case-insensitive match on the encoded path, so .png, .jpg and .jpeg are recorded in
            // any letter case.
            if (chain.request().url().encodedPath().matches("(?i).+\\.(png|jpe?g)")) fetched.add(chain.request().url().encodedPath());
            // Strips ETag from every response, not only pictures, so the download has no server
            // checksum to compare against.
            return chain.proceed(chain.request()).newBuilder().removeHeader("ETag").build();
        }).build();
        try {
            click(list(guide(Countries_list.class), R.id.countriesList), 0);
            withText(guide(Cities_list.class).getView(), "DESCARGAR CONTENIDO").performClick();
            AppHost.settle();
        } finally {
            HttpHelper.client = client;
        }

        assertEquals("Argentina descargado con éxito", ShadowToast.getTextOfLatestToast());
        // Each picture once: none fetched again for want of a checksum, nor in uppercase after it arrived.
        assertEquals(fetched.toString(), new HashSet<>(fetched).size(), fetched.size());
        assertFalse(fetched.toString(), fetched.toString().contains(".PNG"));
    }

    @Test
    public void downloadWithoutConnectionOnlyWarns() throws Exception {
        home = (AppCompatActivity) AppHost.login("turista@fadu.test", "turista123");
        click(list(guide(Countries_list.class), R.id.countriesList), 0);
        // Robolectric's ConnectivityManager now reports no active network. It is set after the
        // country screen opens, so only the download click runs offline.
        shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        withText(guide(Cities_list.class).getView(), "DESCARGAR CONTENIDO").performClick();
        AppHost.settle();

        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Error de conexión", shadowOf(alert).getTitle().toString());
        assertEquals("Se necesita conexión a internet para descargar el país.", shadowOf(alert).getMessage().toString());
        DatabaseHelper db = DatabaseHelper.getHelper(home);
        assertFalse(country(db, "AR").isDownloaded());
        // No city rows at all means nothing was partly stored before the connection check.
        assertEquals(0, db.getCityDataDao().countOf());
        // The button is still offered, so the user can try again.
        assertTrue(withText(guide(Cities_list.class).getView(), "DESCARGAR CONTENIDO") != null);
    }

    @Test
    public void secondCountryKeepsTheFirstBrowsableAndFoundBySearch() throws Exception {
        home = (AppCompatActivity) AppHost.login("turista@fadu.test", "turista123");
        // Downloads Argentina directly, without the button, as the starting state.
        new DownloadsHelper(home).getCountry("AR");
        AppHost.settle();

        // Row 1 is Perú, as the PE assertion below confirms.
        click(list(guide(Countries_list.class), R.id.countriesList), 1);
        withText(guide(Cities_list.class).getView(), "DESCARGAR CONTENIDO").performClick();
        AppHost.settle();
        assertEquals(Arrays.asList("Cusco", "Lima"), rowTexts(list(guide(Cities_list.class), R.id.citiesList), R.id.cities_list_item_name));
        assertTrue(country(DatabaseHelper.getHelper(home), "PE").isDownloaded());

        // Back to the countries list to reopen Argentina, now the earlier of two downloads.
        GuideTest.back(home);
        click(list(guide(Countries_list.class), R.id.countriesList), 0);
        ListView cities = list(guide(Cities_list.class), R.id.citiesList);
        assertEquals(Arrays.asList("Buenos Aires", "Córdoba"), rowTexts(cities, R.id.cities_list_item_name));
        // Row 1 is Córdoba, whose attractions list opens.
        click(cities, 1);
        ListView works = list(guide(Attractions_list.class), R.id.attractions_list_attractions);
        // Argentina's pictures must still be found after Perú's download, so the row shows the
        // same picture GuideTest.PICTURE stands for.
        assertEquals(PICTURE, picture(row(works, 1), R.id.attractions_list_item_image));

        // Two backs leave Cities_list and reach Countries_list, whose view holds the search box
        // that search uses.
        GuideTest.back(home);
        GuideTest.back(home);
        // Each pair is a query and a title expected among the results. They cover an attraction, a
        // landscape, a city found by a word other than its name, an author, an event, and one of
        // Perú's attractions.
        for (String[] found : new String[][]{{"Biblioteca", "Biblioteca Nacional Mariano Moreno"}, {"Humahuaca", "Quebrada de Humahuaca"},
                {"orillas", "Buenos Aires"}, {"Testa", "Clorindo Testa"}, {"Museos", "La Noche de los Museos"}, {"Arzobispal", "Palacio Arzobispal de Lima"}}) {
            assertTrue(found[0], search(found[0]).contains(found[1]));
            // Leaves Search_results so the next search again finds the box on Countries_list.
            GuideTest.back(home);
        }
    }

    @Test
    public void releaseCheckMarksAnOlderDownloadOutdatedAndUpdateFetchesTheNewRelease() throws Exception {
        home = (AppCompatActivity) AppHost.login("turista@fadu.test", "turista123");
        new DownloadsHelper(home).getCountry("AR");
        AppHost.settle();
        // The app is opened again (Splash hands over to Home): Argentina is current, Perú not downloaded.
        reopen();
        // With Argentina on the server's release, the Settings tab shows no badge.
        assertEquals(View.GONE, settingsTabBadge().getVisibility());

        // The stored download is one release behind the server's.
        DatabaseHelper db = DatabaseHelper.getHelper(home);
        Country ar = country(db, "AR");
        // The lowered release must be written back through the DAO, because the next Home reads it
        // from the database.
        ar.setCurrent_local_release(2);
        db.getCountryDataDao().update(ar);
        reopen();
        // The badge counts outdated countries: only Argentina is behind, so it reads 1.
        assertEquals("1", settingsTabBadge().getText().toString());
        // Another Home counts the same country once.
        reopen();

        assertEquals("1", settingsTabBadge().getText().toString());
        Fragment menu = settings();
        // The Settings menu's Downloads entry carries its own badge with the same count.
        assertEquals("1", ((TextView) menu.getView().findViewById(R.id.icon_badge_downloads)).getText().toString());
        click(menu, R.id.fragment_settings_downloads_btn);
        // Settings screens open inside the fragment_setting container, not the guide's.
        ListView rows = list(GuideTest.shown(home, R.id.fragment_setting, Settings_Downloads.class), R.id.countriesList);
        assertEquals(Arrays.asList("Argentina"), rowTexts(rows, R.id.countries_list_item_name));
        String size = rowTexts(rows, R.id.countries_list_item_size).get(0);
        // The size must not start with 0, so the stored files are counted in it.
        assertFalse(size, size.startsWith("0"));
        View update = row(rows, 0).findViewById(R.id.countries_list_item_update);
        assertEquals(View.VISIBLE, update.getVisibility());

        update.performClick();
        // The start toast appears on the click itself, before settle runs the update.
        assertEquals("Se ha comenzado la actualización de Argentina", ShadowToast.getTextOfLatestToast());
        AppHost.settle();

        assertEquals(Integer.valueOf(3), country(db, "AR").get_current_local_release());
        assertTrue(country(db, "AR").isDownloaded());
        // After the update the tab badge hides again without reopening Home.
        assertEquals(View.GONE, settingsTabBadge().getVisibility());
        GuideTest.back(home);
        // Going back shows the Settings menu, whose Downloads badge is now hidden too.
        assertEquals(View.GONE, GuideTest.shown(home, R.id.fragment_setting, Content_Setting.class).getView().findViewById(R.id.icon_badge_downloads).getVisibility());
        click(settings(), R.id.fragment_settings_downloads_btn);
        rows = list(GuideTest.shown(home, R.id.fragment_setting, Settings_Downloads.class), R.id.countriesList);
        // The list is opened again so its rows are rebuilt; the update button is now hidden.
        assertEquals(View.GONE, row(rows, 0).findViewById(R.id.countries_list_item_update).getVisibility());
    }

    @Test
    public void deleteRemovesTheFilesAndTheDownloadedMark() throws Exception {
        home = (AppCompatActivity) AppHost.login("turista@fadu.test", "turista123");
        new DownloadsHelper(home).getCountry("AR");
        AppHost.settle();
        DatabaseHelper db = DatabaseHelper.getHelper(home);
        // The folder is resolved before deleting, while the country still resolves to it.
        File folder = FileHelper.getCountryDirectory(home, country(db, "AR"));
        assertTrue(folder.isDirectory());

        click(settings(), R.id.fragment_settings_downloads_btn);
        ListView rows = list(GuideTest.shown(home, R.id.fragment_setting, Settings_Downloads.class), R.id.countriesList);
        row(rows, 0).findViewById(R.id.countries_list_item_delete).performClick();
        // The delete button only opens a confirmation; nothing is removed until the positive
        // button is clicked.
        AppHost.settle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("¿Seguro desea eliminar Argentina?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();

        assertEquals("Argentina eliminado correctamente", ShadowToast.getTextOfLatestToast());
        // The Downloads list drops the country at once and now has no rows.
        assertEquals(0, rows.getAdapter().getCount());
        assertFalse(folder.exists());
        assertFalse(country(db, "AR").isDownloaded());

        // Its works are still found, and shown without pictures.
        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(0).select();
        AppHost.settle();
        assertEquals(Arrays.asList("Biblioteca Nacional Mariano Moreno"), search("Biblioteca"));
        click(list(guide(Search_results.class), R.id.searchResultsList), 0);
        Fragment work = guide(Attraction_view.class);
        assertTrue(texts(work).contains("Biblioteca Nacional Mariano Moreno"));
        assertEquals("Para ver las imágenes, descargue el país: Argentina", ShadowToast.getTextOfLatestToast());
        // picture returns the shown image's size as text, and the assertion message names the
        // drawable expected there.
        assertEquals("the not_downloaded drawable", "320x240", picture(work.getView(), R.id.fragment_attraction_view_attraction_image));
        // Two backs from Attraction_view and Search_results return to Countries_list for the next
        // search.
        GuideTest.back(home);
        GuideTest.back(home);
        search("orillas");
        click(list(guide(Search_results.class), R.id.searchResultsList), 0);
        assertTrue(texts(guide(City_view.class)).contains("Buenos Aires"));
        assertEquals("Para ver las imágenes, descargue el país: Argentina", ShadowToast.getTextOfLatestToast());

        // The country offers its download again.
        GuideTest.back(home);
        GuideTest.back(home);
        click(list(guide(Countries_list.class), R.id.countriesList), 0);
        assertTrue(withText(guide(Cities_list.class).getView(), "DESCARGAR CONTENIDO") != null);
    }

    // ---- the screen -------------------------------------------------------------------------

    private <T extends Fragment> T guide(Class<T> kind) {
        // Returns the fragment now in the guide tab's container, cast to the kind the caller
        // expects.
        return GuideTest.shown(home, R.id.fragment_guide, kind);
    }

    /** Types a query into the catalogue's search box and returns the titles of the results shown. */
    private List<String> search(String query) {
        SearchView box = (SearchView) guide(Countries_list.class).getView().findViewById(R.id.buscador);
        // Passing true submits the query, which opens Search_results.
        box.setQuery(query, true);
        AppHost.settle();
        ListView results = list(guide(Search_results.class), R.id.searchResultsList);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < results.getAdapter().getCount(); i++) {
            // The adapter's items are SearchResultItem objects, and their titles are what the test
            // compares.
            titles.add(((SearchResultItem) results.getAdapter().getItem(i)).getTitle());
        }
        return titles;
    }

    private void reopen() {
        // Starts Home by its action name, as the app does after Splash, and replaces home so later
        // lookups use the new activity.
        home = (AppCompatActivity) AppHost.start(new Intent("com.ixtator.fadu.activities.Home"));
        AppHost.settle();
    }

    private TextView settingsTabBadge() {
        TabLayout tabs = (TabLayout) home.findViewById(R.id.tabs);
        // Tab 4 is Settings. Its badge lives in the tab's custom view.
        return (TextView) tabs.getTabAt(4).getCustomView().findViewById(R.id.tab_badge_count);
    }

    /** The Settings tab's menu. */
    private Fragment settings() {
        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(4).select();
        // Settle lets the tab switch finish before the menu fragment is looked up.
        AppHost.settle();
        return GuideTest.shown(home, R.id.fragment_setting, Content_Setting.class);
    }

    // ---- the database -----------------------------------------------------------------------

    static Country country(DatabaseHelper db, String code) {
        // Takes the first row with the code. get(0) throws if the country is not in the database.
        return db.getCountryDataDao().queryForEq("code", code).get(0);
    }

    private static Set<Integer> ids(Integer... ids) {
        // Builds a set from varargs, for comparison with the id sets below.
        return new HashSet<>(Arrays.asList(ids));
    }

    private static Set<Integer> cityIds(List<City> rows) {
        // Collects ids into a set, so duplicates and order are ignored. The three helpers that
        // follow do the same for their own types.
        Set<Integer> ids = new HashSet<>();
        for (City row : rows) ids.add(row.getId());
        return ids;
    }

    private static Set<Integer> attractionIds(List<Attraction> rows) {
        Set<Integer> ids = new HashSet<>();
        for (Attraction row : rows) ids.add(row.getId());
        return ids;
    }

    private static Set<Integer> landscapeIds(List<Landscape> rows) {
        Set<Integer> ids = new HashSet<>();
        for (Landscape row : rows) ids.add(row.getId());
        return ids;
    }

    private static Set<Integer> eventIds(List<Event> rows) {
        Set<Integer> ids = new HashSet<>();
        for (Event row : rows) ids.add(row.getId());
        return ids;
    }

    private List<String> authorsOf(DatabaseHelper db, int attractionId) {
        List<String> names = new ArrayList<>();
        // Each author becomes "name surname", in the order getAuthors returns them.
        for (Author author : db.getAttractionDataDao().queryForId(attractionId).getAuthors(home)) {
            names.add(author.getName() + " " + author.getSurname());
        }
        return names;
    }

    /** "TYPE:article_id" of each row of the search index. */
    private static Set<String> searchRows(DatabaseHelper db) {
        Set<String> rows = new HashSet<>();
        // Reads every row of the search index through the helper's raw query. The cursor is closed
        // once the rows are collected.
        Cursor cursor = db.executeRaw("SELECT type, article_id FROM table_search");
        while (cursor.moveToNext()) rows.add(cursor.getString(0) + ":" + cursor.getString(1));
        cursor.close();
        return rows;
    }
}
