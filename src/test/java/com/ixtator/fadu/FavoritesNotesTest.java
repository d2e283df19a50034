/*
 * User-level tests of favourites and notes under a tall-screen qualifier. Each test logs in and
 * downloads Argentina through homeWithArgentina, then taps heart and note icons on the guide,
 * search, itinerary, favourites and settings screens. They check the Favorite and Note rows, each
 * article's id_favorite, the note column of the search index, and the icons' drawable names.
 * Screens are reached through the tab containers with the shown, view and list helpers. Rows are
 * found among a ListView's attached child views, which is why the tall screen is needed to keep
 * every row attached. heart and note take IconOnScreen lambdas so each icon is looked up again
 * after each tap. MediaStoreHost provides the media store that the camera test needs.
 */
package com.ixtator.fadu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.ixtator.fadu.classes.Article.ArticleType;
import com.ixtator.fadu.classes.Attraction;
import com.ixtator.fadu.classes.Country;
import com.ixtator.fadu.classes.Event;
import com.ixtator.fadu.classes.Favorite;
import com.ixtator.fadu.classes.Itinerary;
import com.ixtator.fadu.classes.Note;
import com.ixtator.fadu.fragments.Attraction_view;
import com.ixtator.fadu.fragments.Author_view;
import com.ixtator.fadu.fragments.Country_view;
import com.ixtator.fadu.fragments.Event_view;
import com.ixtator.fadu.fragments.Events_list;
import com.ixtator.fadu.fragments.Favorites_list;
import com.ixtator.fadu.fragments.Gallery_view;
import com.ixtator.fadu.fragments.Landscape_view;
import com.ixtator.fadu.fragments.Note_view;
import com.ixtator.fadu.fragments.Search_results;
import com.ixtator.fadu.helpers.DatabaseHelper;
import com.ixtator.fadu.helpers.DownloadsHelper;
import com.ixtator.fadu.helpers.FileHelper;
import com.ixtator.fadu.helpers.StringHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


/**
 * Favourites and notes, driven from their screens as a user would, on a tall screen so that every
 * row of a list is on it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class FavoritesNotesTest extends AppTest {

    /**
     * Fragment containers of the guide, itineraries, favourites and settings tabs. tab() reaches
     * them at indices 0, 1, 3 and 4.
     */
    private static final int GUIDE = R.id.fragment_guide, ITINERARIES = R.id.fragment_itineraries,
            FAVORITES = R.id.fragment_favorites, SETTINGS = R.id.fragment_setting;
    /**
     * Article ids in Argentina's downloaded content, the same ids DownloadTest checks after a
     * download.
     */
    private static final int BIBLIOTECA = 301, BANCO = 302, BUENOS_AIRES = 101, TESTA = 11, BUSTILLO = 12,
            HUMAHUACA = 31, ANDES = 33, NOCHE_MUSEOS = 41;

    /**
     * Set by homeWithArgentina and read by every screen helper.
     */
    private AppCompatActivity home;

    @Test
    public void theHeartOfEveryGuideScreenMarksTheArticleAndUnmarksIt() throws Exception {
        homeWithArgentina("turista@fadu.test", "turista123");
        int argentina = argentina().getId();
        // Tapping Argentina opens Cities_list, which carries the country's own heart.
        tapRow(list(GUIDE, R.id.countriesList), "Argentina");

        heart(() -> view(GUIDE, R.id.city_list_country_favorite), ArticleType.COUNTRY, argentina);
        // Row 0 of the cities list opens Country_view.
        tapRow(list(GUIDE, R.id.citiesList), 0);
        heart(() -> view(GUIDE, R.id.fragment_country_view_favorite), ArticleType.COUNTRY, argentina);
        view(GUIDE, R.id.country_view_landscapes_button).performClick();
        AppHost.settle();
        heart(() -> row(list(GUIDE, R.id.landscapesList), "Quebrada de Humahuaca").findViewById(R.id.landscapes_list_item_favorite),
                ArticleType.LANDSCAPE, HUMAHUACA);
        tapRow(list(GUIDE, R.id.landscapesList), "Cordillera de los Andes");
        heart(() -> view(GUIDE, R.id.fragment_landscape_view_favorite), ArticleType.LANDSCAPE, ANDES);
        // Three backs go from Landscape_view through the landscapes list and Country_view to
        // Cities_list.
        back(3);

        tapRow(list(GUIDE, R.id.citiesList), "Buenos Aires");
        heart(() -> view(GUIDE, R.id.attractions_list_city_favorite), ArticleType.CITY, BUENOS_AIRES);
        heart(() -> row(list(GUIDE, R.id.attractions_list_attractions), "Biblioteca Nacional Mariano Moreno").findViewById(R.id.attractions_list_favorite),
                ArticleType.ATTRACTION, BIBLIOTECA);
        // Row 0 of the attractions list opens City_view.
        tapRow(list(GUIDE, R.id.attractions_list_attractions), 0);
        heart(() -> view(GUIDE, R.id.fragment_city_view_favorite), ArticleType.CITY, BUENOS_AIRES);
        view(GUIDE, R.id.fragment_city_view_events_btn).performClick();
        AppHost.settle();
        heart(() -> row(list(GUIDE, R.id.eventList), "La Noche de los Museos").findViewById(R.id.events_list_item_favorite),
                ArticleType.EVENT, NOCHE_MUSEOS);
        tapRow(list(GUIDE, R.id.eventList), "La Noche de los Museos");
        heart(() -> view(GUIDE, R.id.fragment_event_view_favorite), ArticleType.EVENT, NOCHE_MUSEOS);
        // Three backs go from Event_view through Events_list and City_view to the attractions
        // list.
        back(3);

        tapRow(list(GUIDE, R.id.attractions_list_attractions), "Banco de la Nación Argentina, Casa Central");
        heart(() -> view(GUIDE, R.id.fragment_attraction_view_favorite), ArticleType.ATTRACTION, BANCO);
        // Opens the bank's architect, whose id is BUSTILLO.
        openAuthor();
        heart(() -> view(GUIDE, R.id.fragment_author_view_favorite), ArticleType.AUTHOR, BUSTILLO);
    }

    @Test
    public void theHeartOfSearchItineraryAndNoteRowsMarksTheArticleAndUnmarksIt() throws Exception {
        homeWithArgentina("turista@fadu.test", "turista123");
        search("Biblioteca");
        heart(() -> row(list(GUIDE, R.id.searchResultsList), "Biblioteca Nacional Mariano Moreno").findViewById(R.id.search_result_item_favorite),
                ArticleType.ATTRACTION, BIBLIOTECA);

        // The itinerary is created straight in the database and the event is added to it, so the
        // itinerary screen has a row to test.
        Itinerary itinerary = new Itinerary("Recorrido porteño");
        db().getItineraryDataDao().create(itinerary);
        db().getEventDataDao().queryForId(NOCHE_MUSEOS).addToItinerary(home, itinerary.getId());
        tab(1);
        tapRow(list(ITINERARIES, R.id.fragment_itineraries_list_list), "Recorrido porteño");
        heart(() -> row(list(ITINERARIES, R.id.fragment_itinerary_items_list_list), "La Noche de los Museos").findViewById(R.id.article_list_item_favorite),
                ArticleType.EVENT, NOCHE_MUSEOS);

        tab(0);
        tapRow(list(GUIDE, R.id.countriesList), "Argentina");
        tapRow(list(GUIDE, R.id.citiesList), "Buenos Aires");
        // The city's note is written here so that a row appears in Settings' notes list.
        view(GUIDE, R.id.attractions_list_city_note).performClick();
        AppHost.settle();
        writeNote(GUIDE, "Caminar por Avenida de Mayo");
        tab(4);
        view(SETTINGS, R.id.fragment_settings_notes_btn).performClick();
        AppHost.settle();
        heart(() -> row(list(SETTINGS, R.id.notesList), "Buenos Aires").findViewById(R.id.article_list_item_favorite),
                ArticleType.CITY, BUENOS_AIRES);
    }

    @Test
    public void favouritesTabListsThemByTitleRemovesOneAfterConfirmingAndOpensEach() throws Exception {
        homeWithArgentina("turista@fadu.test", "turista123");
        tab(3);
        // With no favourites, only the title and the empty message are visible.
        assertEquals(Arrays.asList("Mis favoritos", "No hay favoritos"), AppHost.visibleTexts(shown(FAVORITES).getView()));

        tab(0);
        tapRow(list(GUIDE, R.id.countriesList), "Argentina");
        tapRow(list(GUIDE, R.id.citiesList), "Buenos Aires");
        tapRow(list(GUIDE, R.id.attractions_list_attractions), "Biblioteca Nacional Mariano Moreno");
        // The library's architect is Clorindo Testa. Back twice returns through Attraction_view to
        // the attractions list.
        openAuthor();
        view(GUIDE, R.id.fragment_author_view_favorite).performClick();
        back(2);
        row(list(GUIDE, R.id.attractions_list_attractions), "Biblioteca Nacional Mariano Moreno").findViewById(R.id.attractions_list_favorite).performClick();
        view(GUIDE, R.id.attractions_list_city_favorite).performClick();
        // Row 0 opens City_view. After the event's heart, three backs reach Cities_list, which
        // holds the country's heart.
        tapRow(list(GUIDE, R.id.attractions_list_attractions), 0);
        view(GUIDE, R.id.fragment_city_view_events_btn).performClick();
        AppHost.settle();
        row(list(GUIDE, R.id.eventList), "La Noche de los Museos").findViewById(R.id.events_list_item_favorite).performClick();
        back(3);
        view(GUIDE, R.id.city_list_country_favorite).performClick();
        tapRow(list(GUIDE, R.id.citiesList), 0);
        view(GUIDE, R.id.country_view_landscapes_button).performClick();
        AppHost.settle();
        row(list(GUIDE, R.id.landscapesList), "Quebrada de Humahuaca").findViewById(R.id.landscapes_list_item_favorite).performClick();
        AppHost.settle();

        tab(3);
        ListView favorites = list(FAVORITES, R.id.favsList);
        // Alphabetical by title, whatever the order in which the hearts were tapped.
        List<String> titles = Arrays.asList("Argentina", "Biblioteca Nacional Mariano Moreno", "Buenos Aires", "Clorindo Testa",
                "La Noche de los Museos", "Quebrada de Humahuaca");
        assertEquals(titles, rowTexts(favorites));
        for (int i = 0; i < titles.size(); i++) {
            Favorite favorite = (Favorite) favorites.getItemAtPosition(i);
            // Every favourite comes from a downloaded country and has a non-empty image file.
            assertTrue(favorite.getTitle(), favorite.getCountry_downloaded() && new File(favorite.getImg()).length() > 0);
            // Only attraction rows show the highlighted marker.
            assertEquals(favorite.getTitle(), favorite.getType() == ArticleType.ATTRACTION ? View.VISIBLE : View.GONE,
                    row(favorites, i).findViewById(R.id.article_list_item_highlighted).getVisibility());
        }

        row(favorites, "Buenos Aires").findViewById(R.id.article_list_item_favorite).performClick();
        AppHost.settle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Eliminar favorito", shadowOf(confirm).getTitle().toString());
        // Cancelling leaves the list unchanged.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.settle();
        assertEquals(titles, rowTexts(favorites));
        row(favorites, "Buenos Aires").findViewById(R.id.article_list_item_favorite).performClick();
        AppHost.settle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        assertEquals("Favorito eliminado correctamente", ShadowToast.getTextOfLatestToast());
        List<String> left = new ArrayList<>(titles);
        left.remove("Buenos Aires");
        assertEquals(left, rowTexts(favorites));
        assertNull(favorite(ArticleType.CITY, BUENOS_AIRES));
        // Removing the favourite also clears the city's id_favorite back-reference.
        assertNull(db().getCityDataDao().queryForId(BUENOS_AIRES).getId_favorite());

        // One screen class per remaining title, in the same alphabetical order: Argentina,
        // Biblioteca, Clorindo Testa, La Noche de los Museos, Quebrada de Humahuaca.
        List<Class<?>> views = Arrays.asList(Country_view.class, Attraction_view.class, Author_view.class, Event_view.class,
                Landscape_view.class);
        for (int i = 0; i < left.size(); i++) {
            tapRow(list(FAVORITES, R.id.favsList), left.get(i));
            assertEquals(views.get(i), shown(FAVORITES).getClass());
            // The opened screen's first visible text is the article's title.
            assertEquals(left.get(i), AppHost.visibleTexts(shown(FAVORITES).getView()).get(0));
            // Back to the favourites list before the next row is tapped.
            back(1);
        }
    }

    @Test
    public void aFavouriteFromACountryNotDownloadedShowsSoInsteadOfOpening() throws Exception {
        // nanoTime makes the address new on every run, so registration does not clash with a user
        // already registered.
        String email = "favoritos" + System.nanoTime() + "@fadu.test";
        // The password is sent as its StringHelper.md5, while the login below uses the plain text.
        TestServer.post("/register", new JSONObject().put("name", "Lucía").put("lastname", "Paz").put("email", email)
                .put("pass", StringHelper.md5("clave123")).put("country", "Uruguay").put("birth_date", "02/03/91"));
        // Three of Perú's articles, one of each type, whose country is not downloaded in this
        // test.
        JSONArray items = new JSONArray()
                .put(item(402, "ATTRACTION", "Hotel Bolívar", 1))
                .put(item(42, "EVENT", "Inti Raymi", 2))
                .put(item(32, "LANDSCAPE", "Valle Sagrado de los Incas", 3));
        // The server delivers the itinerary to the new user, and it shows up under Settings'
        // notifications.
        TestServer.post("/share_itinerary", new JSONObject().put("user_id", "1").put("recipient", email)
                .put("itinerary_content", new JSONObject().put("name", "Cusco").put("items", items)));
        homeWithArgentina(email, "clave123");
        tab(4);
        view(SETTINGS, R.id.fragment_settings_notifications_btn).performClick();
        AppHost.settle();
        // Once the shared itinerary is saved, the loop below finds its three articles by search.
        row(list(SETTINGS, R.id.fragment_settings_news_list), "Itinerario compartido: Cusco").findViewById(R.id.settings_news_list_itinerary_save).performClick();
        AppHost.settle();
        tab(0);
        for (String name : new String[]{"Hotel Bolívar", "Inti Raymi", "Valle Sagrado de los Incas"}) {
            // The first ten characters of each name are used as the query, and the full name picks
            // the row.
            search(name.substring(0, 10));
            row(list(GUIDE, R.id.searchResultsList), name).findViewById(R.id.search_result_item_favorite).performClick();
            AppHost.settle();
            back(1);
        }

        tab(3);
        ListView favorites = list(FAVORITES, R.id.favsList);
        assertEquals(Arrays.asList("Hotel Bolívar", "Inti Raymi", "Valle Sagrado de los Incas"), rowTexts(favorites));
        // Expected toasts in list order. The landscape's toast uses the plural wording with a
        // trailing space, and the assertion matches it exactly.
        String[] toasts = {"Este artículo pertenece a un país no descargado: Perú",
                "Este artículo pertenece a un país no descargado: Perú",
                "Este artículo pertenece a países no descargados: Perú "};
        for (int i = 0; i < toasts.length; i++) {
            assertEquals(Boolean.FALSE, ((Favorite) favorites.getItemAtPosition(i)).getCountry_downloaded());
            tapRow(favorites, i);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            // The tap only shows the toast; the favourites list stays on screen.
            assertEquals(Favorites_list.class, shown(FAVORITES).getClass());
        }
    }

    @Test
    public void favouritesAndNotesAfterOneInAnItineraryOrOfNoCountryKeepTheirOwnFlags() throws Exception {
        homeWithArgentina("turista@fadu.test", "turista123");
        Itinerary itinerary = new Itinerary("Recorrido porteño");
        db().getItineraryDataDao().create(itinerary);
        db().getAttractionDataDao().queryForId(BIBLIOTECA).addToItinerary(home, itinerary.getId());
        // A third argument of null leaves these two articles without a country.
        db().getAttractionDataDao().create(new Attraction(403, "Obra sin país", null));
        db().getEventDataDao().create(new Event(43, "Feria sin país", null));
        // Favourites are created directly through the DAO rather than by tapping.
        for (Favorite favorite : Arrays.asList(new Favorite(ArticleType.ATTRACTION, BIBLIOTECA), new Favorite(ArticleType.CITY, BUENOS_AIRES),
                new Favorite(ArticleType.ATTRACTION, 403), new Favorite(ArticleType.EVENT, 43))) {
            db().getFavoriteDataDao().create(favorite);
        }
        // "{}" is the images JSON, an empty object, so the note has text and no pictures.
        db().getAttractionDataDao().queryForId(BIBLIOTECA).addNote(home, "Sala de lectura", "{}");
        db().getCityDataDao().queryForId(BUENOS_AIRES).addNote(home, "Tres días", "{}");

        tab(3);
        ListView favorites = list(FAVORITES, R.id.favsList);
        // Sorted by title; the two articles without a country come after Argentina's.
        assertEquals(Arrays.asList("Biblioteca Nacional Mariano Moreno", "Buenos Aires", "Feria sin país", "Obra sin país"), rowTexts(favorites));
        for (int i = 0; i < 4; i++) {
            Favorite favorite = (Favorite) favorites.getItemAtPosition(i);
            // Only the library is in the itinerary, and only the first two rows have a downloaded
            // country.
            assertEquals(favorite.getTitle(), i == 0, favorite.hasItinerary());
            assertEquals(favorite.getTitle(), i < 2, favorite.getCountry_downloaded());
        }
        tab(4);
        view(SETTINGS, R.id.fragment_settings_notes_btn).performClick();
        AppHost.settle();
        ListView notes = list(SETTINGS, R.id.notesList);
        assertEquals(Arrays.asList("Biblioteca Nacional Mariano Moreno", "Buenos Aires"), rowTexts(notes));
        // The notes list carries the same itinerary flag as the favourites list.
        assertTrue(((Note) notes.getItemAtPosition(0)).hasItinerary());
        assertFalse(((Note) notes.getItemAtPosition(1)).hasItinerary());
    }

    @Test
    public void aNoteIsWrittenOnEachKindOfArticleEditedAndDeletedAfterConfirming() throws Exception {
        homeWithArgentina("turista@fadu.test", "turista123");
        int argentina = argentina().getId();
        tapRow(list(GUIDE, R.id.countriesList), "Argentina");
        // One note on each of the six article types, each checked in the Note table, the search
        // index and the icon.
        note(() -> view(GUIDE, R.id.city_list_country_note), ArticleType.COUNTRY, argentina, "Llevar pesos");
        tapRow(list(GUIDE, R.id.citiesList), 0);
        view(GUIDE, R.id.country_view_landscapes_button).performClick();
        AppHost.settle();
        note(() -> row(list(GUIDE, R.id.landscapesList), "Quebrada de Humahuaca").findViewById(R.id.landscapes_list_item_note),
                ArticleType.LANDSCAPE, HUMAHUACA, "Subir al cerro al amanecer");
        back(2);
        tapRow(list(GUIDE, R.id.citiesList), "Buenos Aires");
        note(() -> view(GUIDE, R.id.attractions_list_city_note), ArticleType.CITY, BUENOS_AIRES, "Tres días");
        note(() -> row(list(GUIDE, R.id.attractions_list_attractions), "Banco de la Nación Argentina, Casa Central").findViewById(R.id.attractions_list_note),
                ArticleType.ATTRACTION, BANCO, "Ver el hall central");
        tapRow(list(GUIDE, R.id.attractions_list_attractions), 0);
        view(GUIDE, R.id.fragment_city_view_events_btn).performClick();
        AppHost.settle();
        tapRow(list(GUIDE, R.id.eventList), "La Noche de los Museos");
        note(() -> view(GUIDE, R.id.fragment_event_view_note), ArticleType.EVENT, NOCHE_MUSEOS, "Sacar entrada antes");
        back(3);
        tapRow(list(GUIDE, R.id.attractions_list_attractions), "Banco de la Nación Argentina, Casa Central");
        openAuthor();
        note(() -> view(GUIDE, R.id.fragment_author_view_note), ArticleType.AUTHOR, BUSTILLO, "Buscar su obra en Bariloche");

        view(GUIDE, R.id.fragment_author_view_note).performClick();
        AppHost.settle();
        // Reopening the author's note shows the saved text in the editor.
        assertEquals("Buscar su obra en Bariloche", noteText(GUIDE).getText().toString());
        writeNote(GUIDE, "Buscar su obra en Bariloche y Mar del Plata");
        assertEquals("Buscar su obra en Bariloche y Mar del Plata", noteOf(ArticleType.AUTHOR, BUSTILLO).getText());
        assertEquals("Buscar su obra en Bariloche y Mar del Plata", searchNote(ArticleType.AUTHOR, BUSTILLO));
        // Still six notes, so saving an existing note updates it rather than adding another.
        assertEquals(6, db().getNoteDataDao().countOf());

        view(GUIDE, R.id.fragment_author_view_note).performClick();
        AppHost.settle();
        // Delete first asks for confirmation; cancelling keeps Note_view and the note.
        view(GUIDE, R.id.note_view_delete).performClick();
        AppHost.settle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Eliminar nota", shadowOf(confirm).getTitle().toString());
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.settle();
        assertEquals(Note_view.class, shown(GUIDE).getClass());
        assertNotNull(noteOf(ArticleType.AUTHOR, BUSTILLO));
        view(GUIDE, R.id.note_view_delete).performClick();
        AppHost.settle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        assertEquals("Nota eliminada correctamente", ShadowToast.getTextOfLatestToast());
        // After confirming, the app returns to the author's screen, whose note icon reverts to the
        // inactive drawable.
        assertEquals(Author_view.class, shown(GUIDE).getClass());
        assertEquals("note", drawableName(view(GUIDE, R.id.fragment_author_view_note)));
        assertNull(noteOf(ArticleType.AUTHOR, BUSTILLO));
        assertNull(db().getAuthorDataDao().queryForId(BUSTILLO).getNote());
        // Exactly one Note row is gone, and the author's own note link is cleared as well.
        assertEquals(5, db().getNoteDataDao().countOf());
    }

    @Test
    public void aPhotoFromTheCameraIsShownSavedAsAJpegAndOpensInTheGallery() throws Exception {
        homeWithArgentina("turista@fadu.test", "turista123");
        // Registers MediaStoreHost under the media store's authority, so the camera request's
        // calls reach it.
        Robolectric.buildContentProvider(MediaStoreHost.class).create(MediaStore.AUTHORITY);
        tapRow(list(GUIDE, R.id.countriesList), "Argentina");
        tapRow(list(GUIDE, R.id.citiesList), "Buenos Aires");
        view(GUIDE, R.id.attractions_list_city_note).performClick();
        AppHost.settle();
        // The text is typed before the photo and must survive until the note is saved.
        noteText(GUIDE).setText("Fachada del Cabildo");

        view(GUIDE, R.id.takePhoto).performClick();
        AppHost.settle();
        // The take-photo button started the camera intent for a result.
        ShadowActivity.IntentForResult camera = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The test acts as the camera: it writes a red 64x48 PNG to the file the provider was
        // handed.
        Bitmap shot = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(MediaStoreHost.file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The result carries an empty intent, so the app reads the picture from the file it named.
        shadowOf(home).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        AppHost.settle();

        LinearLayout thumbnails = (LinearLayout) view(GUIDE, R.id.note_images_container);
        assertEquals(1, thumbnails.getChildCount());
        assertNotNull(((ImageView) thumbnails.getChildAt(0)).getDrawable());
        // The dummy name x.jpg serves only to reach the NOTE folder through getParentFile. Exactly
        // one file must be there.
        File[] saved = FileHelper.getStorageFile(home, "NOTE", "x.jpg").getParentFile().listFiles();
        assertEquals(1, saved.length);
        byte[] jpeg = Files.readAllBytes(saved[0].toPath());
        // A JPEG starts with the bytes FF D8. Since the camera wrote a PNG, the app re-encoded it
        // and named it with digits only.
        assertTrue(saved[0].getName().matches("\\d+\\.jpg") && (jpeg[0] & 0xff) == 0xff && (jpeg[1] & 0xff) == 0xd8);

        view(GUIDE, R.id.note_view_save).performClick();
        AppHost.settle();
        Note note = noteOf(ArticleType.CITY, BUENOS_AIRES);
        assertEquals("Fachada del Cabildo", note.getText());
        String key = saved[0].getName().replace(".jpg", "");
        // The note's images JSON maps the file name without .jpg to its absolute path.
        assertEquals(saved[0].getAbsolutePath(), new JSONObject(note.getImages()).getString(key));

        view(GUIDE, R.id.attractions_list_city_note).performClick();
        AppHost.settle();
        thumbnails = (LinearLayout) view(GUIDE, R.id.note_images_container);
        assertEquals(1, thumbnails.getChildCount());
        // Tapping the thumbnail opens Gallery_view with a one-page pager.
        thumbnails.getChildAt(0).performClick();
        AppHost.settle();
        assertEquals(Gallery_view.class, shown(GUIDE).getClass());
        ViewPager pages = (ViewPager) view(GUIDE, R.id.pager);
        assertEquals(1, pages.getAdapter().getCount());
        // The key is seconds since the epoch, multiplied by 1000 for Date. It is formatted in the
        // default time zone as the capture date in the caption.
        String taken = new java.text.SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new java.util.Date(Long.parseLong(key) * 1000));
        assertEquals(Arrays.asList("Fecha de captura: " + taken), AppHost.visibleTexts(pages));
    }

    @Test
    public void settingsNotesListsEveryNoteAndOpensItsArticle() throws Exception {
        homeWithArgentina("turista@fadu.test", "turista123");
        tapRow(list(GUIDE, R.id.countriesList), "Argentina");
        tapRow(list(GUIDE, R.id.citiesList), 0);
        view(GUIDE, R.id.country_view_landscapes_button).performClick();
        AppHost.settle();
        row(list(GUIDE, R.id.landscapesList), "Quebrada de Humahuaca").findViewById(R.id.landscapes_list_item_note).performClick();
        AppHost.settle();
        writeNote(GUIDE, "Purmamarca");
        back(2);
        tapRow(list(GUIDE, R.id.citiesList), "Buenos Aires");
        tapRow(list(GUIDE, R.id.attractions_list_attractions), "Biblioteca Nacional Mariano Moreno");
        view(GUIDE, R.id.fragment_attraction_view_note).performClick();
        AppHost.settle();
        writeNote(GUIDE, "Sala de lectura");
        // Opens Clorindo Testa, architect of the library, from Attraction_view.
        openAuthor();
        view(GUIDE, R.id.fragment_author_view_note).performClick();
        AppHost.settle();
        writeNote(GUIDE, "Ver el Banco de Londres");

        tab(4);
        view(SETTINGS, R.id.fragment_settings_notes_btn).performClick();
        AppHost.settle();
        ListView notes = list(SETTINGS, R.id.notesList);
        // In the order the notes were written, not by title.
        List<String> titles = Arrays.asList("Quebrada de Humahuaca", "Biblioteca Nacional Mariano Moreno", "Clorindo Testa");
        assertEquals(titles, rowTexts(notes));
        List<Class<?>> views = Arrays.asList(Landscape_view.class, Attraction_view.class, Author_view.class);
        for (int i = 0; i < titles.size(); i++) {
            // Each note row carries a non-empty image file of its article.
            assertTrue(titles.get(i), new File(((Note) notes.getItemAtPosition(i)).getImg()).length() > 0);
            tapRow(list(SETTINGS, R.id.notesList), titles.get(i));
            // Opening a note's article stays in the settings tab.
            assertEquals(views.get(i), shown(SETTINGS).getClass());
            assertEquals(titles.get(i), AppHost.visibleTexts(shown(SETTINGS).getView()).get(0));
            back(1);
        }
    }

    @Test
    public void theNoteIconOfAListRowOpensTheNoteInThatListsTab() throws Exception {
        homeWithArgentina("turista@fadu.test", "turista123");
        search("Biblioteca");
        row(list(GUIDE, R.id.searchResultsList), "Biblioteca Nacional Mariano Moreno").findViewById(R.id.search_result_item_note).performClick();
        AppHost.settle();
        // Saving a note opened from a search row returns to Search_results.
        writeNote(GUIDE, "Desde la búsqueda");
        assertEquals(Search_results.class, shown(GUIDE).getClass());
        assertEquals("Desde la búsqueda", noteOf(ArticleType.ATTRACTION, BIBLIOTECA).getText());

        Itinerary itinerary = new Itinerary("Recorrido porteño");
        db().getItineraryDataDao().create(itinerary);
        db().getAttractionDataDao().queryForId(BANCO).addToItinerary(home, itinerary.getId());
        tab(1);
        tapRow(list(ITINERARIES, R.id.fragment_itineraries_list_list), "Recorrido porteño");
        rowNote(ITINERARIES, R.id.fragment_itinerary_items_list_list, "Banco de la Nación Argentina, Casa Central",
                R.id.article_list_item_note, "Desde el itinerario");

        tab(0);
        tapRow(list(GUIDE, R.id.countriesList), "Argentina");
        tapRow(list(GUIDE, R.id.citiesList), "Buenos Aires");
        // The city's heart adds Buenos Aires to the favourites tab for the next step.
        view(GUIDE, R.id.attractions_list_city_favorite).performClick();
        AppHost.settle();
        tab(3);
        rowNote(FAVORITES, R.id.favsList, "Buenos Aires", R.id.article_list_item_note, "Desde favoritos");
        tapRow(list(FAVORITES, R.id.favsList), "Buenos Aires");
        // City_view and its events list open inside the favourites tab.
        view(FAVORITES, R.id.fragment_city_view_events_btn).performClick();
        AppHost.settle();
        assertEquals(Events_list.class, shown(FAVORITES).getClass());
        rowNote(FAVORITES, R.id.eventList, "La Noche de los Museos", R.id.events_list_item_note, "Desde los eventos");

        tab(4);
        view(SETTINGS, R.id.fragment_settings_notes_btn).performClick();
        AppHost.settle();
        // The row icon is not checked on this list.
        rowNote(SETTINGS, R.id.notesList, "La Noche de los Museos", R.id.article_list_item_note, "Desde mis notas", false);
        assertEquals("Desde mis notas", noteOf(ArticleType.EVENT, NOCHE_MUSEOS).getText());
    }

    // ---- the user's steps ----------------------------------------------------------------------

    private void homeWithArgentina(String email, String password) throws Exception {
        // Logs in and downloads Argentina, so every test starts with its articles, pictures and
        // search rows stored.
        home = (AppCompatActivity) AppHost.login(email, password);
        new DownloadsHelper(home).getCountry("AR");
        // Waits for the download to complete before any screen is used.
        AppHost.settle();
    }

    /** Taps the heart, sees the article marked, taps it again and sees it unmarked. */
    private void heart(IconOnScreen icon, ArticleType type, int articleId) throws Exception {
        icon.get().performClick();
        AppHost.settle();
        Favorite favorite = favorite(type, articleId);
        assertNotNull(type + " " + articleId, favorite);
        // The favourite's id is mirrored on the article row as id_favorite.
        assertEquals(favorite.getId(), idFavorite(type, articleId));
        // Any drawable starting with favorite_active counts as marked, so the large variant passes
        // too.
        assertTrue(drawableName(icon.get()), drawableName(icon.get()).startsWith("favorite_active"));

        icon.get().performClick();
        AppHost.settle();
        assertNull(type + " " + articleId, favorite(type, articleId));
        assertNull(idFavorite(type, articleId));
        // Unmarked is either favorite or favorite_large.
        assertTrue(drawableName(icon.get()), drawableName(icon.get()).matches("favorite(_large)?"));
    }

    /** Taps the note icon, writes and saves the note, and sees it stored and the icon active. */
    private void note(IconOnScreen icon, ArticleType type, int articleId, String text) throws Exception {
        icon.get().performClick();
        AppHost.settle();
        writeNote(GUIDE, text);
        assertEquals(text, noteOf(type, articleId).getText());
        // The search index row carries the note text as well.
        assertEquals(text, searchNote(type, articleId));
        // The icon is fetched again after saving, and its drawable shows the active state.
        assertEquals("note_active", drawableName(icon.get()));
    }

    private void rowNote(int container, int listId, String title, int iconId, String text) {
        // Same as below, with the row's note icon checked afterwards.
        rowNote(container, listId, title, iconId, text, true);
    }

    /** Opens a row's note in the list's own tab, writes it, and is back on the list. */
    private void rowNote(int container, int listId, String title, int iconId, String text, boolean iconShowsNote) {
        // The list fragment is kept so its class can be compared once the note is saved.
        Fragment list = shown(container);
        row(list(container, listId), title).findViewById(iconId).performClick();
        AppHost.settle();
        assertEquals(Note_view.class, shown(container).getClass());
        writeNote(container, text);
        assertEquals(list.getClass(), shown(container).getClass());
        if (iconShowsNote) {
            assertEquals("note_active", drawableName(row(list(container, listId), title).findViewById(iconId)));
        }
    }

    private void writeNote(int container, String text) {
        // The caller must already be on Note_view. Saving without the success toast fails the
        // test.
        noteText(container).setText(text);
        view(container, R.id.note_view_save).performClick();
        AppHost.settle();
        assertEquals("Nota guardada correctamente", ShadowToast.getTextOfLatestToast());
    }

    private void openAuthor() {
        // Finds the first clickable span in the architect line and clicks it, so only the first
        // author is opened.
        TextView authors = (TextView) view(GUIDE, R.id.fragment_attraction_view_attraction_arquitect);
        Spanned text = (Spanned) authors.getText();
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(authors);
        AppHost.settle();
    }

    private void search(String query) {
        ((SearchView) view(GUIDE, R.id.buscador)).setQuery(query, true);
        AppHost.settle();
    }

    private void tab(int index) {
        ((ViewPager) home.findViewById(R.id.viewpager)).setCurrentItem(index);
        AppHost.settle();
    }

    private void back(int times) {
        for (int i = 0; i < times; i++) {
            // Each back is settled before the next so fragment pops happen one at a time.
            home.onBackPressed();
            AppHost.settle();
        }
    }

    // ---- what the screen shows ------------------------------------------------------------------

    private interface IconOnScreen {
        /**
         * Re-run after each tap, so a row or view rebuilt by the screen is found afresh.
         */
        View get();
    }

    private Fragment shown(int container) {
        // The fragment now attached to the container, or null if none.
        return home.getSupportFragmentManager().findFragmentById(container);
    }

    private View view(int container, int id) {
        return shown(container).getView().findViewById(id);
    }

    private ListView list(int container, int id) {
        return (ListView) view(container, id);
    }

    private EditText noteText(int container) {
        return (EditText) view(container, R.id.note_view_text);
    }

    private static View row(ListView list, int position) {
        // Converts an adapter position to a child index. For example, with first visible position
        // 2, position 3 is child 1. A row that is not attached throws.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        if (row == null) {
            throw new IllegalStateException("row " + position + " not shown; " + list.getChildCount() + " rows");
        }
        return row;
    }

    private static View row(ListView list, String text) {
        // Searches only the attached children, headers included, and returns the first whose
        // visible texts contain the text.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppHost.visibleTexts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new IllegalStateException(text + " not in " + rowTexts(list));
    }

    private static List<String> rowTexts(ListView list) {
        List<String> texts = new ArrayList<>();
        // Starts after the header views and adds every visible text of each row, so a row with two
        // texts adds two entries.
        for (int i = list.getHeaderViewsCount(); i < list.getChildCount(); i++) {
            texts.addAll(AppHost.visibleTexts(list.getChildAt(i)));
        }
        return texts;
    }

    private static void tapRow(ListView list, int position) {
        // Passes the row's view, position and item id, so the list's item-click listener runs as
        // on a real tap.
        list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
        AppHost.settle();
    }

    private static void tapRow(ListView list, String text) {
        View row = row(list, text);
        // Derives the adapter position from the found row before clicking.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        AppHost.settle();
    }

    private String drawableName(View image) {
        // The Robolectric shadow records which resource the drawable came from. Its entry name,
        // such as note_active, is returned.
        return home.getResources().getResourceEntryName(shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId());
    }

    // ---- what is stored -------------------------------------------------------------------------

    private DatabaseHelper db() {
        // The app's shared database helper for this activity.
        return DatabaseHelper.getHelper(home);
    }

    private Country argentina() {
        return db().getCountryDataDao().queryForEq("code", "AR").get(0);
    }

    private Favorite favorite(ArticleType type, int articleId) throws Exception {
        // Returns the first favourite of that type and article, or null when none exists.
        return db().getFavoriteDataDao().queryBuilder().where().eq("type", type).and().eq("article_id", articleId).queryForFirst();
    }

    private Note noteOf(ArticleType type, int articleId) throws Exception {
        // Returns the article's note, or null after deletion.
        return db().getNoteDataDao().queryBuilder().where().eq("type", type).and().eq("article_id", articleId).queryForFirst();
    }

    private Integer idFavorite(ArticleType type, int id) {
        // Each case reads id_favorite from that type's DAO. The default case handles EVENT.
        switch (type) {
            case COUNTRY: return db().getCountryDataDao().queryForId(id).getId_favorite();
            case CITY: return db().getCityDataDao().queryForId(id).getId_favorite();
            case AUTHOR: return db().getAuthorDataDao().queryForId(id).getId_favorite();
            case ATTRACTION: return db().getAttractionDataDao().queryForId(id).getId_favorite();
            case LANDSCAPE: return db().getLandscapeDataDao().queryForId(id).getId_favorite();
            // EVENT and any other type go through the event DAO.
            default: return db().getEventDataDao().queryForId(id).getId_favorite();
        }
    }

    private String searchNote(ArticleType type, int articleId) {
        // rawQuery binds arguments as strings, so the cast makes the id compare as a number. The
        // cursor is closed when the block ends.
        try (Cursor cursor = db().getReadableDatabase().rawQuery("SELECT note FROM table_search WHERE article_id=CAST(? AS INTEGER) AND type=?",
                new String[]{String.valueOf(articleId), type.toString()})) {
            // Returns null when the index has no row for the article.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    // ---- the other side: the server as another user's device reaches it, the host's media store ----


    private static JSONObject item(int id, String type, String name, int position) throws Exception {
        // One item of a shared itinerary, as the share endpoint receives it. Every item is placed
        // in Perú.
        return new JSONObject().put("article_id", id).put("article_type", type).put("article_name", name)
                .put("article_country", "Perú").put("article_position", position);
    }

    /**
     * The device's media store, which Robolectric lacks: the framework asks it to scan the file a
     * camera request names (targetSdk < 30) and hands the camera the content address it returns.
     * The camera writes the picture to that file.
     */
    public static class MediaStoreHost extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance. The test reads it to know
         * where to write the picture.
         */
        static File file;

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // The argument of the call is the file path the camera request names.
            file = new File(arg);
            Bundle result = new Bundle();
            // Always returns the same content address; the tests take only one photo.
            result.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return result;
        }

        @Override
        public boolean onCreate() {
            // Reports the provider as ready, so Robolectric can register it.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Queries and changes are not supported: they return null or 0 and store nothing.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
