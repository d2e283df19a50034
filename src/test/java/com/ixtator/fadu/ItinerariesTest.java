/*
 * Robolectric tests that drive Home's Itineraries tab and the itinerary sheet opened from article
 * screens and rows, checking each step against the local database, toasts and the test server. The
 * helpers at the bottom act as the user: homeWithArgentina logs in and downloads Argentina,
 * openTab switches the ViewPager, and row, tapRow, answerInput and drag act on lists and dialogs.
 * Every action is followed by AppHost.settle() so that queued main-looper work has run before
 * anything is asserted. Reads go through the DAOs of DatabaseHelper, and the sharing tests ask
 * TestServer for the recipients' notifications.
 */
package com.ixtator.fadu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SearchView;
import android.widget.TextView;

import com.ixtator.fadu.classes.Attraction;
import com.ixtator.fadu.classes.Country;
import com.ixtator.fadu.classes.CountryLandscape;
import com.ixtator.fadu.classes.Event;
import com.ixtator.fadu.classes.Itinerary;
import com.ixtator.fadu.classes.ItineraryItem;
import com.ixtator.fadu.classes.Landscape;
import com.ixtator.fadu.helpers.DatabaseHelper;
import com.ixtator.fadu.helpers.DownloadsHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ItinerariesTest extends AppTest {

    /**
     * Article ids as the downloaded Argentina data stores them; the ordering test later expects
     * these same numbers, such as ATTRACTION/301.
     */
    private static final int BIBLIOTECA = 301, BANCO = 302, CATEDRAL = 303, HUMAHUACA = 31, NOCHE_MUSEOS = 41;

    @Test
    public void itineraryIsCreatedWithANameListedOpenedWithItsPicturesAndDeletedAfterConfirming() throws Exception {
        Activity home = homeWithArgentina("turista@fadu.test", "turista123");
        View tab = openTab(home, 1);

        // A name of only spaces must create nothing, so the count stays 0 and the empty-state row
        // is still shown.
        tab.findViewById(R.id.fragment_itineraries_list_add).performClick();
        answerInput("   ");
        assertEquals(0, db(home).getItineraryDataDao().countOf());
        assertTrue(AppHost.visibleTexts(tab).contains("No hay itinerarios"));

        tab.findViewById(R.id.fragment_itineraries_list_add).performClick();
        // Leading and trailing spaces are trimmed before saving, which is why the stored name is
        // "Recorrido porteño".
        answerInput("  Recorrido porteño ");
        List<Itinerary> stored = db(home).getItineraryDataDao().queryForAll();
        assertEquals(1, stored.size());
        assertEquals("Recorrido porteño", stored.get(0).getName());
        assertEquals(Arrays.asList("Mis itinerarios", "Recorrido porteño"), AppHost.visibleTexts(tab));

        // One article of each type is added through the model methods rather than the UI, so the
        // item list has an attraction, a landscape and an event to render.
        int id = stored.get(0).getId();
        attraction(home, BIBLIOTECA).addToItinerary(home, id);
        landscape(home, HUMAHUACA).addToItinerary(home, id);
        event(home, NOCHE_MUSEOS).addToItinerary(home, id);
        // Opening the row replaces the list in the same tab: the itinerary name comes first, then
        // the articles in the order they were added.
        tapRow(tab.findViewById(R.id.fragment_itineraries_list_list), 0);
        assertEquals(Arrays.asList("Recorrido porteño", "Biblioteca Nacional Mariano Moreno", "Quebrada de Humahuaca",
                "La Noche de los Museos"), AppHost.visibleTexts(tab));
        ListView items = tab.findViewById(R.id.fragment_itinerary_items_list_list);
        for (int i = 0; i < 3; i++) {
            ItineraryItem item = (ItineraryItem) items.getItemAtPosition(i);
            // The row loads the picture stored for its article (Picasso draws it later, on its own threads).
            assertTrue(item.getCountry_downloaded());
            assertTrue(item.getImg(), new File(item.getImg()).length() > 0);
            // Only the library is a highlighted work.
            assertEquals(i == 0 ? View.VISIBLE : View.GONE, row(items, i).findViewById(R.id.article_list_item_highlighted).getVisibility());
        }

        // Back returns the tab to the itinerary list, so the same tab view can be searched again
        // for the list.
        home.onBackPressed();
        AppHost.settle();
        // A long press opens the delete confirmation; its positive button is what actually
        // deletes.
        longPress(tab.findViewById(R.id.fragment_itineraries_list_list), 0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Eliminar Itinerario", shadowOf(confirm).getTitle().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();

        assertEquals("Itinerario eliminado correctamente", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Mis itinerarios", "No hay itinerarios"), AppHost.visibleTexts(tab));
        // Deleting the itinerary must also delete its item rows, so both tables end up empty.
        assertEquals(0, db(home).getItineraryDataDao().countOf());
        assertEquals(0, db(home).getItineraryItemDataDao().countOf());
    }

    @Test
    public void theEmptyRowBelowTheItinerariesOpensNothingAndOffersNothing() throws Exception {
        // Logging in without downloading Argentina is enough here, because the list only needs one
        // stored itinerary.
        Activity home = AppHost.login("turista@fadu.test", "turista123");
        db(home).getItineraryDataDao().create(new Itinerary("Recorrido porteño"));
        View tab = openTab(home, 1);
        ListView list = tab.findViewById(R.id.fragment_itineraries_list_list);
        // With one itinerary the list holds row 0 and the footer, so child 1 is the empty row
        // below the itineraries.
        View footer = list.getChildAt(1);

        // A click on the footer must open nothing; the unchanged texts checked at the end prove
        // it.
        list.performItemClick(footer, 1, list.getItemIdAtPosition(1));
        AppHost.settle();
        // The long-click listener returns false for the footer, so it consumes nothing and no
        // delete dialog is offered.
        assertFalse(list.getOnItemLongClickListener().onItemLongClick(list, footer, 1, list.getItemIdAtPosition(1)));
        AppHost.settle();
        assertEquals(Arrays.asList("Mis itinerarios", "Recorrido porteño"), AppHost.visibleTexts(tab));
    }

    @Test
    public void anItineraryWithArticlesOfACountryNotDownloadedOpensAndSaysSoWhenOneIsTapped() throws Exception {
        Activity home = AppHost.login("turista@fadu.test", "turista123");
        // Articles of Peru as a received itinerary leaves them: a name and a country, nothing downloaded.
        Country peru = db(home).getCountryDataDao().queryForEq("code", "PE").get(0);
        db(home).getAttractionDataDao().create(new Attraction(401, "Palacio Arzobispal de Lima", peru));
        // Landscapes reach their countries through CountryLandscape join rows rather than a
        // country field, unlike the attraction and the event.
        Landscape valle = new Landscape(32, "Valle Sagrado de los Incas");
        db(home).getLandscapeDataDao().create(valle);
        db(home).getCountryLandscapeDataDao().create(new CountryLandscape(peru, valle));
        db(home).getEventDataDao().create(new Event(42, "Inti Raymi", peru));
        Itinerary itinerary = new Itinerary("Cusco y Lima");
        db(home).getItineraryDataDao().create(itinerary);
        attraction(home, 401).addToItinerary(home, itinerary.getId());
        landscape(home, 32).addToItinerary(home, itinerary.getId());
        event(home, 42).addToItinerary(home, itinerary.getId());

        View tab = openTab(home, 1);
        tapRow(tab.findViewById(R.id.fragment_itineraries_list_list), 0);
        ListView items = tab.findViewById(R.id.fragment_itinerary_items_list_list);
        assertEquals(Arrays.asList("Palacio Arzobispal de Lima", "Valle Sagrado de los Incas", "Inti Raymi"), AppHost.visibleTexts(items));

        // Tapping an article of a country that is not downloaded shows a toast instead of opening
        // the article.
        tapRow(items, 0);
        assertEquals("Este artículo pertenece a un país no descargado: Perú", ShadowToast.getTextOfLatestToast());
        // The landscape message is the plural form built from its linked countries; the expected
        // text ends with a space after "Perú".
        tapRow(items, 1);
        assertEquals("Este artículo pertenece a países no descargados: Perú ", ShadowToast.getTextOfLatestToast());
        tapRow(items, 2);
        assertEquals("Este artículo pertenece a un país no descargado: Perú", ShadowToast.getTextOfLatestToast());
        // No tap opened anything, so the list still shows the same three articles.
        assertEquals(Arrays.asList("Palacio Arzobispal de Lima", "Valle Sagrado de los Incas", "Inti Raymi"), AppHost.visibleTexts(items));
    }

    @Test
    public void theSheetOfTheWorkLandscapeAndEventViewsCreatesAddsToAndRemovesFromItineraries() throws Exception {
        Activity home = homeWithArgentina("turista@fadu.test", "turista123");
        View guide = home.findViewById(R.id.fragment_guide);
        // Row 0 is the first country in the guide's list, leading to its cities.
        tapRow(guide.findViewById(R.id.countriesList), 0);

        tapRow(guide.findViewById(R.id.citiesList), positionOf(guide.findViewById(R.id.citiesList), "Buenos Aires"));
        ListView works = guide.findViewById(R.id.attractions_list_attractions);
        tapRow(works, positionOf(works, "Biblioteca Nacional Mariano Moreno"));
        // The icon inside the work's detail view opens the sheet; useSheet creates "Obras" and
        // then removes the work from it and adds it back.
        useSheet(home, guide.findViewById(R.id.fragment_attraction_view_itinerary), "Obras", "ATTRACTION", BIBLIOTECA);

        // Back leaves the work view; row 0 of the works list then leads to the city view that
        // holds the events button.
        home.onBackPressed();
        AppHost.settle();
        tapRow(guide.findViewById(R.id.attractions_list_attractions), 0);
        guide.findViewById(R.id.fragment_city_view_events_btn).performClick();
        AppHost.settle();
        tapRow(guide.findViewById(R.id.eventList), 0);
        useSheet(home, guide.findViewById(R.id.fragment_event_view_itinerary), "Eventos", "EVENT", NOCHE_MUSEOS);

        // Four back presses unwind the event view and the screens before it to the cities list,
        // where row 0 opens the country view with the landscapes button.
        for (int i = 0; i < 4; i++) {
            home.onBackPressed();
            AppHost.settle();
        }
        tapRow(guide.findViewById(R.id.citiesList), 0);
        guide.findViewById(R.id.country_view_landscapes_button).performClick();
        AppHost.settle();
        ListView landscapes = guide.findViewById(R.id.landscapesList);
        tapRow(landscapes, positionOf(landscapes, "Quebrada de Humahuaca"));
        useSheet(home, guide.findViewById(R.id.fragment_landscape_view_itinerary), "Paisajes", "LANDSCAPE", HUMAHUACA);

        // The Itineraries tab lists what the sheets created.
        View tab = openTab(home, 1);
        // The tab lists the three itineraries the sheets created, in the order they were created.
        assertEquals(Arrays.asList("Mis itinerarios", "Obras", "Eventos", "Paisajes"), AppHost.visibleTexts(tab));
    }

    @Test
    public void theSheetOfTheWorkLandscapeEventAndItineraryRowsCreatesAddsToAndRemovesFromItineraries() throws Exception {
        Activity home = homeWithArgentina("turista@fadu.test", "turista123");
        View guide = home.findViewById(R.id.fragment_guide);
        tapRow(guide.findViewById(R.id.countriesList), 0);

        tapRow(guide.findViewById(R.id.citiesList), positionOf(guide.findViewById(R.id.citiesList), "Buenos Aires"));
        ListView works = guide.findViewById(R.id.attractions_list_attractions);
        int banco = positionOf(works, "Banco de la Nación Argentina, Casa Central");
        // Here the sheet is opened from the icon on the list row, without opening the work itself.
        useSheet(home, row(works, banco).findViewById(R.id.attractions_list_itinerary), "Obras", "ATTRACTION", BANCO);

        tapRow(works, 0);
        guide.findViewById(R.id.fragment_city_view_events_btn).performClick();
        AppHost.settle();
        ListView events = guide.findViewById(R.id.eventList);
        useSheet(home, row(events, 0).findViewById(R.id.events_list_item_itinerary), "Eventos", "EVENT", NOCHE_MUSEOS);

        // Only three back presses are needed, because no event view was opened this time.
        for (int i = 0; i < 3; i++) {
            home.onBackPressed();
            AppHost.settle();
        }
        tapRow(guide.findViewById(R.id.citiesList), 0);
        guide.findViewById(R.id.country_view_landscapes_button).performClick();
        AppHost.settle();
        ListView landscapes = guide.findViewById(R.id.landscapesList);
        int humahuaca = positionOf(landscapes, "Quebrada de Humahuaca");
        useSheet(home, row(landscapes, humahuaca).findViewById(R.id.landscapes_list_item_itinerary), "Paisajes", "LANDSCAPE", HUMAHUACA);
    }

    @Test
    public void theSheetOfTheFavouriteNoteAndSearchResultRowsCreatesAddsToAndRemovesFromItineraries() throws Exception {
        Activity home = homeWithArgentina("turista@fadu.test", "turista123");
        // Giving the library a note puts it in the Settings notes list that is used below.
        attraction(home, BIBLIOTECA).addNote(home, "Ir temprano", null);
        View guide = home.findViewById(R.id.fragment_guide);
        ((SearchView) guide.findViewById(R.id.buscador)).setQuery("Biblioteca", true);
        AppHost.settle();
        ListView results = guide.findViewById(R.id.searchResultsList);
        int found = positionOf(results, "Biblioteca Nacional Mariano Moreno");
        useSheet(home, row(results, found).findViewById(R.id.search_result_item_itinerary), "Buscadas", "ATTRACTION", BIBLIOTECA);

        // Opening the result and pressing favourite puts the library in the Favourites tab.
        tapRow(results, found);
        guide.findViewById(R.id.fragment_attraction_view_favorite).performClick();
        AppHost.settle();
        // Tab 3 is Favourites and tab 4 is Settings, following the containers array in openTab.
        View favourites = openTab(home, 3);
        ListView favouriteRows = favourites.findViewById(R.id.favsList);
        useSheet(home, row(favouriteRows, 0).findViewById(R.id.article_list_item_itinerary), "Favoritas", "ATTRACTION", BIBLIOTECA);

        View settings = openTab(home, 4);
        settings.findViewById(R.id.fragment_settings_notes_btn).performClick();
        AppHost.settle();
        ListView notes = settings.findViewById(R.id.notesList);
        useSheet(home, row(notes, 0).findViewById(R.id.article_list_item_itinerary), "Con nota", "ATTRACTION", BIBLIOTECA);

        // Each sheet created its own itinerary holding the library, and they are read back in
        // creation order.
        assertEquals(Arrays.asList("Buscadas", "Favoritas", "Con nota"), itinerariesHolding(home, "ATTRACTION", BIBLIOTECA));
    }

    @Test
    public void theSheetOfAnItineraryRowActsOnTheArticleItShowsAndDropsTheRowOnlyWhenItLeavesThisItinerary() throws Exception {
        Activity home = homeWithArgentina("turista@fadu.test", "turista123");
        Itinerary itinerary = new Itinerary("Obras");
        db(home).getItineraryDataDao().create(itinerary);
        attraction(home, BANCO).addToItinerary(home, itinerary.getId());
        landscape(home, HUMAHUACA).addToItinerary(home, itinerary.getId());
        View tab = openTab(home, 1);
        tapRow(tab.findViewById(R.id.fragment_itineraries_list_list), 0);
        ListView items = tab.findViewById(R.id.fragment_itinerary_items_list_list);

        // Taken out of another itinerary, the bank stays in this one and on screen.
        useSheet(home, row(items, 0).findViewById(R.id.article_list_item_itinerary), "Desde el itinerario", "ATTRACTION", BANCO);
        assertEquals(Arrays.asList("Banco de la Nación Argentina, Casa Central", "Quebrada de Humahuaca"), AppHost.visibleTexts(items));

        // Tapping "Obras" in the sheet, where the bank is set, asks for confirmation; confirming
        // takes the bank out of the itinerary on screen.
        row(items, 0).findViewById(R.id.article_list_item_itinerary).performClick();
        AppHost.settle();
        tapRow(home.findViewById(R.id.itinerary_menu_list), positionOf(home.findViewById(R.id.itinerary_menu_list), "Obras"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        // Only leaving this itinerary drops the row, so the landscape moves up to position 0.
        assertEquals(Arrays.asList("Quebrada de Humahuaca"), AppHost.visibleTexts(items));

        // The row now showing the landscape opens the landscape's sheet.
        useSheet(home, row(items, 0).findViewById(R.id.article_list_item_itinerary), "Paisajes", "LANDSCAPE", HUMAHUACA);
        assertEquals(Arrays.asList("Obras", "Paisajes"), itinerariesHolding(home, "LANDSCAPE", HUMAHUACA));
        assertEquals(Arrays.asList("Desde el itinerario"), itinerariesHolding(home, "ATTRACTION", BANCO));
    }

    @Test
    public void draggingAnItemKeepsTheNewOrderInTheListAndTheDatabase() throws Exception {
        Activity home = homeWithArgentina("turista@fadu.test", "turista123");
        Itinerary itinerary = new Itinerary("Semana en Buenos Aires");
        db(home).getItineraryDataDao().create(itinerary);
        attraction(home, BIBLIOTECA).addToItinerary(home, itinerary.getId());
        attraction(home, BANCO).addToItinerary(home, itinerary.getId());
        attraction(home, CATEDRAL).addToItinerary(home, itinerary.getId());
        landscape(home, HUMAHUACA).addToItinerary(home, itinerary.getId());
        // The user took the bank out and put the event in: the positions now have a gap.
        attraction(home, BANCO).removeFromItinerary(home, itinerary.getId());
        event(home, NOCHE_MUSEOS).addToItinerary(home, itinerary.getId());

        View tab = openTab(home, 1);
        tapRow(tab.findViewById(R.id.fragment_itineraries_list_list), 0);
        tab.findViewById(R.id.itinerary_items_sort).performClick();
        AppHost.settle();
        ListView sortList = tab.findViewById(R.id.fragment_itinerary_items_sort_list);
        // Dragging position 3 (the event) onto position 2 gives library, cathedral, event,
        // Humahuaca.
        drag(sortList, 3, 2);

        List<String> expected = Arrays.asList("Biblioteca Nacional Mariano Moreno", "Catedral de Córdoba",
                "La Noche de los Museos", "Quebrada de Humahuaca");
        assertEquals(expected, AppHost.visibleTexts(sortList));
        List<String> stored = new ArrayList<>();
        // The items are read back in the order getArticles gives, written as type/id, so the
        // stored order must match the dragged one.
        for (ItineraryItem item : db(home).getItineraryDataDao().queryForId(itinerary.getId()).getArticles()) {
            stored.add(item.getType() + "/" + item.getArticle_id());
        }
        assertEquals(Arrays.asList("ATTRACTION/301", "ATTRACTION/303", "EVENT/41", "LANDSCAPE/31"), stored);

        // The normal item list, shown again after back, must use the new order too.
        home.onBackPressed();
        AppHost.settle();
        assertEquals(expected, AppHost.visibleTexts(tab.findViewById(R.id.fragment_itinerary_items_list_list)));
    }

    @Test
    public void sharingToEmailsReachesTheRecipientsNotifications() throws Exception {
        Activity home = homeWithArgentina("turista@fadu.test", "turista123");
        // The nanoTime suffix keeps the name unique on the server, so notificationAbout cannot
        // match a share left by an earlier run.
        String name = "Compartido " + System.nanoTime();
        Itinerary itinerary = new Itinerary(name);
        db(home).getItineraryDataDao().create(itinerary);
        attraction(home, BIBLIOTECA).addToItinerary(home, itinerary.getId());
        landscape(home, HUMAHUACA).addToItinerary(home, itinerary.getId());

        View tab = openTab(home, 1);
        row(tab.findViewById(R.id.fragment_itineraries_list_list), 0).findViewById(R.id.itineraries_list_item_share).performClick();
        AppHost.settle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // For this tourist login the share dialog hides the recipient-type radio group and shows
        // only the email input.
        assertEquals(View.GONE, dialog.findViewById(R.id.dialog_share_itinerary_radio_group).getVisibility());
        ((EditText) dialog.findViewById(R.id.dialog_share_itinerary_input)).setText("alumna@fadu.test, docente@fadu.test");
        ((EditText) dialog.findViewById(R.id.dialog_share_itinerary_message)).setText("Para el sábado");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();

        // Both user ids must hold a notification for this share.
        for (int user : new int[] {1, 2}) {
            JSONObject received = notificationAbout(user, name);
            assertNotNull("user " + user, received);
            // The notification's data is a JSON string, and its itinerary and items are nested
            // JSON strings, so each level is parsed separately.
            JSONObject data = new JSONObject(received.getString("data"));
            assertEquals("Para el sábado", data.getString("message"));
            JSONArray items = new JSONArray(new JSONObject(data.getString("itinerary")).getString("items"));
            assertEquals(2, items.length());
            assertEquals("Biblioteca Nacional Mariano Moreno", items.getJSONObject(0).getString("article_name"));
            // Item 1 is the landscape, shared with the name of its country.
            assertEquals("Argentina", items.getJSONObject(1).getString("article_country"));
        }
    }

    @Test
    public void aTeacherSharesWithTheTravellersGroup() throws Exception {
        Activity home = homeWithArgentina("docente@fadu.test", "docente123");
        String name = "Para el grupo " + System.nanoTime();
        Itinerary itinerary = new Itinerary(name);
        db(home).getItineraryDataDao().create(itinerary);
        event(home, NOCHE_MUSEOS).addToItinerary(home, itinerary.getId());

        View tab = openTab(home, 1);
        row(tab.findViewById(R.id.fragment_itineraries_list_list), 0).findViewById(R.id.itineraries_list_item_share).performClick();
        AppHost.settle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // For a teacher the radio group is shown, offering the travellers group as recipient.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.dialog_share_itinerary_radio_group).getVisibility());
        ((RadioButton) dialog.findViewById(R.id.dialog_share_itinerary_radio_travellers)).performClick();
        // Choosing travellers hides the email input and replaces the dialog message.
        assertEquals(View.GONE, dialog.findViewById(R.id.dialog_share_itinerary_input).getVisibility());
        assertEquals("Se compartirá a todo el grupo de viaje.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();

        // Only user 2 receives the group share; user 1 gets nothing.
        assertNotNull(notificationAbout(2, name));
        assertEquals(null, notificationAbout(1, name));
    }

    // ---- what the tests look at ------------------------------------------------------------------

    static DatabaseHelper db(Context context) {
        return DatabaseHelper.getHelper(context);
    }

    static Attraction attraction(Context context, int id) {
        return db(context).getAttractionDataDao().queryForId(id);
    }

    static Landscape landscape(Context context, int id) {
        return db(context).getLandscapeDataDao().queryForId(id);
    }

    static Event event(Context context, int id) {
        return db(context).getEventDataDao().queryForId(id);
    }

    /** The itinerary names that hold the article, read from the database. */
    static List<String> itinerariesHolding(Context context, String type, int articleId) {
        List<String> names = new ArrayList<>();
        for (Itinerary itinerary : db(context).getItineraryDataDao().queryForAll()) {
            for (ItineraryItem item : itinerary.getArticles()) {
                if (item.getType().toString().equals(type) && item.getArticle_id() == articleId) {
                    names.add(itinerary.getName());
                }
            }
        }
        return names;
    }

    /** The server's pending notification for that user about that itinerary, or null. */
    static JSONObject notificationAbout(int userId, String itineraryName) throws Exception {
        // Sends -1 as last_notification_id, scans every entry returned in data, and returns the
        // first whose nested itinerary name matches.
        String body = TestServer.post("/get_user_notifications", new JSONObject().put("user_id", userId).put("last_notification_id", -1));
        JSONArray all = new JSONObject(body).getJSONArray("data");
        for (int i = 0; i < all.length(); i++) {
            JSONObject data = new JSONObject(all.getJSONObject(i).getString("data"));
            if (new JSONObject(data.getString("itinerary")).getString("name").equals(itineraryName)) {
                return all.getJSONObject(i);
            }
        }
        return null;
    }

    // ---- the user's hands ------------------------------------------------------------------------

    /** Logs in and downloads Argentina as the Guide's download button does; returns Home. */
    static Activity homeWithArgentina(String email, String password) throws Exception {
        // getCountry runs the download and settle lets its queued work finish; follow then returns
        // the activity in front, which the tests use as Home.
        Activity home = AppHost.login(email, password);
        new DownloadsHelper(home).getCountry("AR");
        AppHost.settle();
        return AppHost.follow(home);
    }

    /** Switches Home to that tab and returns the tab's page. */
    static View openTab(Activity home, int index) {
        // settle after setCurrentItem lets the pager attach the page before its container is
        // looked up.
        ViewPager pager = home.findViewById(R.id.viewpager);
        pager.setCurrentItem(index);
        AppHost.settle();
        // Index order is guide 0, itineraries 1, advanced search 2, favourites 3 and settings 4;
        // an index outside 0 to 4 throws.
        int[] containers = {R.id.fragment_guide, R.id.fragment_itineraries, R.id.fragment_advanced_search, R.id.fragment_favorites, R.id.fragment_setting};
        return home.findViewById(containers[index]);
    }

    /**
     * Creates an itinerary named itineraryName with the article from the sheet the icon opens; takes the article out of
     * it after confirming, then puts it back in; each time the sheet and the database agree.
     */
    static void useSheet(Activity home, View icon, String itineraryName, String type, int articleId) {
        // The icon is clicked afresh before each phase, because each use of the sheet starts from
        // a new click.
        icon.performClick();
        AppHost.settle();
        // The header's add button opens an input dialog, and saving it both creates the itinerary
        // and adds the article.
        home.findViewById(R.id.itinerary_menu_header_add).performClick();
        AppHost.settle();
        answerInput(itineraryName);
        assertEquals("Artículo agregado correctamente", ShadowToast.getTextOfLatestToast());
        assertTrue(itinerariesHolding(home, type, articleId).contains(itineraryName));

        icon.performClick();
        AppHost.settle();
        ListView sheet = home.findViewById(R.id.itinerary_menu_list);
        // positionOf returns the first row with the name, so each call in one test uses a name
        // that no other itinerary has.
        int position = positionOf(sheet, itineraryName);
        // The set marker shows that the article is in that itinerary; tapping a set row asks for
        // confirmation before removal.
        assertEquals(View.VISIBLE, row(sheet, position).findViewById(R.id.itinerary_menu_list_item_set).getVisibility());
        tapRow(sheet, position);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Eliminar artículo", shadowOf(confirm).getTitle().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        assertEquals("Artículo eliminado correctamente", ShadowToast.getTextOfLatestToast());
        assertFalse(itinerariesHolding(home, type, articleId).contains(itineraryName));

        icon.performClick();
        AppHost.settle();
        sheet = home.findViewById(R.id.itinerary_menu_list);
        position = positionOf(sheet, itineraryName);
        // Now unset, the row adds the article on a single tap, with no dialog, which the toast and
        // the database then confirm.
        assertEquals(View.GONE, row(sheet, position).findViewById(R.id.itinerary_menu_list_item_set).getVisibility());
        tapRow(sheet, position);
        assertEquals("Artículo agregado correctamente", ShadowToast.getTextOfLatestToast());
        assertTrue(itinerariesHolding(home, type, articleId).contains(itineraryName));
    }

    /** The position of the first row showing that text. */
    static int positionOf(ListView list, String text) {
        for (int i = 0; i < list.getCount(); i++) {
            // Each row is built fresh through the adapter with no view to reuse, so rows that are
            // off screen are checked too; a missing text fails the test.
            if (AppHost.visibleTexts(list.getAdapter().getView(i, null, list)).contains(text)) {
                return i;
            }
        }
        throw new AssertionError(text + " not in the list");
    }

    /** The row view the list shows at this position, scrolling to it first when needed. */
    static View row(ListView list, int position) {
        // Rows outside the visible range are not children of the list, so it scrolls there and
        // settles before reading them.
        if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
            list.setSelection(position);
            AppHost.settle();
        }
        // Child index is position minus the first visible position: position 12 with 10 visible
        // first gives child 2.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        if (row == null) {
            throw new IllegalStateException("row " + position + " not shown; " + list.getChildCount() + " rows");
        }
        return row;
    }

    static void tapRow(ListView list, int position) {
        // Passes the row view, its position and its adapter id, as a real tap would, then settles
        // so the opened screen is in place.
        list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
        AppHost.settle();
    }

    /** Types into the input dialog on screen and presses its positive button. */
    static void answerInput(String text) {
        // Assumes the newest dialog is an input dialog containing dialog_input; any other dialog
        // would fail the cast or lookup.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.dialog_input)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();
    }

    /** Touches a row, holds it past the long-press time and, when to differs, drags it there before letting go. */
    static void drag(ListView list, int from, int to) {
        // Coordinates are taken before the touch, from the middle of each row, so they rely on the
        // rows not moving until the drag starts.
        View start = row(list, from);
        View end = row(list, to);
        float x = start.getWidth() / 2f;
        float y0 = start.getTop() + start.getHeight() / 2f;
        float y1 = end.getTop() + end.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y0, 0));
        // Idling past the tap timeout plus the long-press timeout, plus 100 ms, lets the long
        // press fire before any move is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100));
        long now = SystemClock.uptimeMillis();
        // When from equals to the list gets no move events, so the gesture is a plain long press.
        if (y1 != y0) {
            // A halfway move before the final one makes the drag pass between the two rows instead
            // of jumping to the target.
            list.dispatchTouchEvent(MotionEvent.obtain(down, now, MotionEvent.ACTION_MOVE, x, (y0 + y1) / 2, 0));
            list.dispatchTouchEvent(MotionEvent.obtain(down, now, MotionEvent.ACTION_MOVE, x, y1, 0));
        }
        // Letting go at the target row ends the drag, and settle lets the list save the new order.
        list.dispatchTouchEvent(MotionEvent.obtain(down, now, MotionEvent.ACTION_UP, x, y1, 0));
        AppHost.settle();
    }

    static void longPress(ListView list, int position) {
        // Holding a row without moving it uses drag's long-press timing; the itinerary list
        // answers with its delete confirmation.
        drag(list, position, position);
    }
}
