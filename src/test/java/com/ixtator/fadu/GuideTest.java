/*
 * Robolectric tests that walk the Guide tab of the Home activity from the country catalogue down
 * to single works, authors, events and galleries, checking shown texts and the pixel size of each
 * loaded picture. Each test first assigns home through AppHost.login, because every screen lookup
 * and back press reads that field. Lookups go through shown, which drains the main looper before
 * reading the fragment in the guide container. Taps and back presses each end with AppHost.settle,
 * so the next screen is in place before the next assertion. picture polls until Picasso has
 * swapped its placeholder for a stored bitmap.
 */
package com.ixtator.fadu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtator.fadu.classes.Attraction;
import com.ixtator.fadu.fragments.Attraction_view;
import com.ixtator.fadu.fragments.Attractions_list;
import com.ixtator.fadu.fragments.Author_attractions_list;
import com.ixtator.fadu.fragments.Author_view;
import com.ixtator.fadu.fragments.Cities_list;
import com.ixtator.fadu.fragments.City_view;
import com.ixtator.fadu.fragments.Countries_list;
import com.ixtator.fadu.fragments.Country_view;
import com.ixtator.fadu.fragments.Event_view;
import com.ixtator.fadu.fragments.Events_list;
import com.ixtator.fadu.fragments.Gallery_view;
import com.ixtator.fadu.fragments.Landscape_view;
import com.ixtator.fadu.fragments.Landscapes_list;
import com.ixtator.fadu.helpers.DatabaseHelper;
import com.ixtator.fadu.helpers.DownloadsHelper;
import com.viewpagerindicator.CirclePageIndicator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The Guide tab: the country catalogue and browsing a downloaded country, each screen with its
 * stored pictures.
 */
@RunWith(RobolectricTestRunner.class)
public class GuideTest extends AppTest {

    /** Pictures of the replacement server are width/10 by width/15 pixels of the width folder asked for. */
    static final String MAIN_PICTURE = "60x40";
    /**
     * By the rule above, 60x40 comes from the 600 folder (600/10 by 600/15) and 45x30 from the 450
     * folder (450/10 by 450/15).
     */
    static final String PICTURE = "45x30";

    /**
     * Set by each test's login; the one-argument shown and the back calls read it, so it must be
     * assigned before either runs.
     */
    AppCompatActivity home;

    @Test
    public void guideTabListsTheCountriesWithTheirPicturesAndOpensOne() throws Exception {
        home = (AppCompatActivity) AppHost.login("turista@fadu.test", "turista123");

        ListView countries = list(shown(Countries_list.class), R.id.countriesList);
        assertEquals(Arrays.asList("Argentina", "Perú"), rowTexts(countries, R.id.countries_list_item_name));
        // Row 1 is Perú here; click(countries, 0) below opens Argentina, so this list's positions
        // match the rowTexts indexes.
        assertEquals(MAIN_PICTURE, picture(row(countries, 1), R.id.countries_list_item_image));

        click(countries, 0);

        Fragment cities = shown(Cities_list.class);
        // The catalogue entry already shows the country summary and a download button although no
        // city has been stored yet.
        assertTrue(texts(cities).toString(), texts(cities).containsAll(Arrays.asList("Argentina", "Capital:Buenos Aires", "Ciudades: 2", "DESCARGAR CONTENIDO")));
        assertEquals(MAIN_PICTURE, picture(cities.getView(), R.id.city_list_country_image));
        // rowTexts skips header views, so an empty result means only non-city rows exist before
        // DownloadsHelper runs.
        assertEquals("no cities before the download", 0, rowTexts(list(cities, R.id.citiesList), R.id.cities_list_item_name).size());
    }

    @Test
    public void countryDetailsShowItsNumbersLandscapesAndGallery() throws Exception {
        openDownloaded("AR", 0);
        // Position 0 of the cities list opens the country details rather than a city.
        click(list(shown(Cities_list.class), R.id.citiesList), 0);

        Fragment country = shown(Country_view.class);
        assertTrue(texts(country).toString(), texts(country).containsAll(Arrays.asList("Argentina", "Capital: Buenos Aires", "Población: 45,808,747",
                "Superficie: 2,780,400 Km2", "Idiomas: Español", "Moneda: Peso argentino", "Paisajes")));
        assertEquals(MAIN_PICTURE, picture(country.getView(), R.id.fragment_country_view_country_image));

        // Landscapes are reached from the country screen's button, not from the cities list.
        click(country, R.id.country_view_landscapes_button);
        ListView landscapes = list(shown(Landscapes_list.class), R.id.landscapesList);
        assertEquals(Arrays.asList("Quebrada de Humahuaca", "Cordillera de los Andes"), rowTexts(landscapes, R.id.landscapes_list_item_name));
        assertEquals(PICTURE, picture(row(landscapes, 1), R.id.landscapes_list_item_image));
        click(landscapes, 0);
        Fragment landscape = shown(Landscape_view.class);
        assertTrue(texts(landscape).toString(), texts(landscape).containsAll(Arrays.asList("Quebrada de Humahuaca", "Valle de cerros de colores en Jujuy.")));
        assertEquals(PICTURE, picture(landscape.getView(), R.id.fragment_landscape_view_image));

        // Two back presses pop Landscape_view and then Landscapes_list, returning to Country_view
        // for the gallery tap.
        back(home);
        back(home);
        click(shown(Country_view.class), R.id.fragment_country_view_country_image);
        // The country gallery has two pages: the main-size picture first, then the Obelisco
        // picture at the smaller size.
        assertGallery(Arrays.asList("", "Obelisco de Buenos Aires"), Arrays.asList(MAIN_PICTURE, PICTURE));
    }

    @Test
    public void cityShowsItsWorksDetailsAndEvents() throws Exception {
        openDownloaded("AR", 0);
        // Position 1 is the first real city row once the country row at 0 is counted.
        click(list(shown(Cities_list.class), R.id.citiesList), 1);

        Fragment works = shown(Attractions_list.class);
        assertTrue(texts(works).contains("Buenos Aires"));
        assertEquals(PICTURE, picture(works.getView(), R.id.attractions_list_city_image));
        ListView rows = list(works, R.id.attractions_list_attractions);
        assertEquals(Arrays.asList("Biblioteca Nacional Mariano Moreno", "Banco de la Nación Argentina, Casa Central"), rowTexts(rows, R.id.attractions_list_item_name));
        assertEquals(Arrays.asList("Clorindo Testa", "Alejandro Bustillo"), rowTexts(rows, R.id.attractions_list_item_authors));
        // Position 2 is the second work, matching the second entry of rowTexts, because row
        // positions count the list's header while rowTexts starts past it.
        assertEquals(PICTURE, picture(row(rows, 2), R.id.attractions_list_item_image));

        // Position 0 is the header, and tapping it opens the city's own details screen.
        click(rows, 0);
        Fragment city = shown(City_view.class);
        assertTrue(texts(city).toString(), texts(city).containsAll(Arrays.asList("Buenos Aires", "Eventos", "Capital del país, a orillas del Río de la Plata.")));
        assertEquals(PICTURE, picture(city.getView(), R.id.fragment_city_view_city_image));

        click(city, R.id.fragment_city_view_events_btn);
        ListView events = list(shown(Events_list.class), R.id.eventList);
        assertEquals(Arrays.asList("La Noche de los Museos"), rowTexts(events, R.id.events_list_item_name));
        // Event dates are shown as day/month/year.
        assertEquals(Arrays.asList("08/11/2025"), rowTexts(events, R.id.events_list_item_date));
        assertEquals(PICTURE, picture(row(events, 0), R.id.events_list_item_image));
        click(events, 0);
        Fragment event = shown(Event_view.class);
        assertTrue(texts(event).toString(), texts(event).containsAll(Arrays.asList("La Noche de los Museos", "08/11/2025",
                "Acceso: Gratuito (Entrada libre a más de 200 espacios)")));
        assertEquals(PICTURE, picture(event.getView(), R.id.fragment_event_view_image));
    }

    @Test
    public void workShowsItsDetailsAndLeadsToItsAuthorAndTheAuthorsWorks() throws Exception {
        openDownloaded("PE", 1);
        click(list(shown(Cities_list.class), R.id.citiesList), 2);
        ListView works = list(shown(Attractions_list.class), R.id.attractions_list_attractions);
        // The first row past the header is the highlighted work, checked before position 1 is
        // tapped.
        assertEquals("highlighted first", "Palacio Arzobispal de Lima", rowTexts(works, R.id.attractions_list_item_name).get(0));
        click(works, 1);

        Fragment work = shown(Attraction_view.class);
        assertTrue(texts(work).toString(), texts(work).containsAll(Arrays.asList("Palacio Arzobispal de Lima", "1916 - 1924", "Plaza Mayor, Lima",
                "Ricardo de Jaxa Malachowski", "Arquitectura neocolonial", "Sitio Web", "Lunes a sábado de 9 a 17", "Coordenadas: -12.0456, -77.0303")));
        // Expected rating values are read from the stored row with id 401, so the check follows
        // whatever the database holds rather than fixed numbers.
        Attraction stored = DatabaseHelper.getHelper(home).getAttractionDataDao().queryForId(401);
        assertTrue(stored.getRatings_count() >= 1);
        // Locale.US keeps a dot separator whatever the default locale; for example a value of 4.25
        // with 3 ratings must appear as "4.3" and "(3)".
        assertTrue(texts(work).containsAll(Arrays.asList(String.format(Locale.US, "%.1f", stored.getRatings_value()), "(" + stored.getRatings_count() + ")")));
        TextView web = (TextView) work.getView().findViewById(R.id.fragment_attraction_view_attraction_web);
        // The web text carries a link span whose URL is the site address, while the visible text
        // is just "Sitio Web".
        assertEquals("https://www.arzobispadodelima.org", ((Spanned) web.getText()).getSpans(0, web.length(), URLSpan.class)[0].getURL());
        assertEquals(PICTURE, picture(work.getView(), R.id.fragment_attraction_view_attraction_image));

        // Tapping the coordinates copies them without the "Coordenadas:" prefix and confirms with
        // a toast.
        click(work, R.id.fragment_attraction_view_attraction_coords);
        ClipboardManager clipboard = (ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("-12.0456, -77.0303", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Coordenadas copiadas al portapapeles", ShadowToast.getTextOfLatestToast());

        click(work, R.id.fragment_attraction_view_attraction_image);
        assertGallery(Arrays.asList("Balcones", "Patio interior"), Arrays.asList(PICTURE, PICTURE));
        // One back press closes the gallery and leaves Attraction_view on screen again.
        back(home);

        TextView authors = (TextView) shown(Attraction_view.class).getView().findViewById(R.id.fragment_attraction_view_attraction_arquitect);
        // The authors text holds one clickable span per linked author; this work has exactly one.
        ClickableSpan[] links = ((Spanned) authors.getText()).getSpans(0, authors.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        // The span is activated by calling onClick directly, and settle then lets the resulting
        // fragment change run.
        links[0].onClick(authors);
        AppHost.settle();

        Fragment author = shown(Author_view.class);
        assertTrue(texts(author).toString(), texts(author).containsAll(Arrays.asList("Ricardo de Jaxa Malachowski", "05-08-1887 / 01-09-1972", "Lima - Perú")));
        assertEquals(PICTURE, picture(author.getView(), R.id.fragment_author_view_author_image));

        click(author, R.id.author_view_attractions_btn);
        ListView authorWorks = list(shown(Author_attractions_list.class), R.id.author_attractions_view_list_attractions);
        assertEquals(Arrays.asList("Palacio Arzobispal de Lima", "Palacio de Gobierno del Perú"), rowTexts(authorWorks, R.id.attractions_list_item_name));
        assertEquals(PICTURE, picture(row(authorWorks, 1), R.id.attractions_list_item_image));
        // This list's positions match the rowTexts indexes, so position 1 opens the second of the
        // author's works.
        click(authorWorks, 1);
        assertTrue(texts(shown(Attraction_view.class)).contains("Palacio de Gobierno del Perú"));
    }

    @Test
    public void anAuthorWithASingleWorkLeadsToIt() throws Exception {
        openDownloaded("PE", 1);
        click(list(shown(Cities_list.class), R.id.citiesList), 2);
        ListView works = list(shown(Attractions_list.class), R.id.attractions_list_attractions);
        // Positions count the one header row, so adding 1 to the name's index in rowTexts gives
        // the tap position wherever Hotel Bolívar sits.
        click(works, 1 + rowTexts(works, R.id.attractions_list_item_name).indexOf("Hotel Bolívar"));
        TextView authors = (TextView) shown(Attraction_view.class).getView().findViewById(R.id.fragment_attraction_view_attraction_arquitect);
        ((Spanned) authors.getText()).getSpans(0, authors.length(), ClickableSpan.class)[0].onClick(authors);
        AppHost.settle();

        click(shown(Author_view.class), R.id.author_view_attractions_btn);
        ListView authorWorks = list(shown(Author_attractions_list.class), R.id.author_attractions_view_list_attractions);
        // An author linked from a work with a single listed work still reaches the list, which
        // shows only that work.
        assertEquals(Arrays.asList("Hotel Bolívar"), rowTexts(authorWorks, R.id.attractions_list_item_name));
    }

    /** Logs in, downloads the country and opens it from the catalogue. */
    private void openDownloaded(String code, int position) throws Exception {
        // Each caller gets its own session, and home is replaced before any screen is read.
        home = (AppCompatActivity) AppHost.login("turista@fadu.test", "turista123");
        new DownloadsHelper(home).getCountry(code);
        // Settling after the download lets its results reach the catalogue before a row is tapped.
        AppHost.settle();
        click(list(shown(Countries_list.class), R.id.countriesList), position);
    }

    /** The gallery shows one zoomable page per picture, with its cite, and its indicator turns the pages. */
    private void assertGallery(List<String> cites, List<String> pictures) throws Exception {
        Fragment gallery = shown(Gallery_view.class);
        ViewPager pager = (ViewPager) gallery.getView().findViewById(R.id.pager);
        // The adapter must hold exactly one page per expected cite.
        assertEquals(cites.size(), pager.getAdapter().getCount());
        CirclePageIndicator indicator = (CirclePageIndicator) gallery.getView().findViewById(R.id.circles);
        for (int page = 0; page < cites.size(); page++) {
            // Pages are turned through the indicator rather than the pager, so the test also
            // checks that the indicator drives the pager.
            indicator.setCurrentItem(page);
            // Idling the main looper lets the page change finish before the current item is
            // compared.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(page, pager.getCurrentItem());
            View shown = pager.getChildAt(page);
            assertEquals(cites.get(page), ((TextView) shown.findViewById(R.id.gallery_item_cite)).getText().toString());
            ImageView image = (ImageView) shown.findViewById(R.id.gallery_item_image);
            assertEquals(pictures.get(page), picture(shown, R.id.gallery_item_image));
            // MATRIX scale type is what the page's image is expected to use for zooming.
            assertEquals("zoomable", ImageView.ScaleType.MATRIX, image.getScaleType());
        }
    }

    // ---- the screen -------------------------------------------------------------------------

    private <T extends Fragment> T shown(Class<T> kind) {
        // Guide tests always look in the guide tab's container.
        return shown(home, R.id.fragment_guide, kind);
    }

    /** The fragment a container of Home shows, checked to be of the given kind. */
    static <T extends Fragment> T shown(AppCompatActivity home, int container, Class<T> kind) {
        // Pending fragment transactions run on the main looper and must be drained before the
        // container is read.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment fragment = home.getSupportFragmentManager().findFragmentById(container);
        assertNotNull(fragment);
        // The exact class is compared, so a subclass of kind would fail.
        assertEquals(kind, fragment.getClass());
        return kind.cast(fragment);
    }

    /** The texts a fragment shows, trimmed (HTML paragraphs end in line breaks). */
    static List<String> texts(Fragment fragment) {
        List<String> texts = new ArrayList<>();
        // Trimming removes the line breaks HTML paragraphs leave, so texts can be compared to
        // plain strings.
        for (String text : AppHost.visibleTexts(fragment.getView())) texts.add(text.trim());
        return texts;
    }

    static ListView list(Fragment fragment, int id) {
        return (ListView) fragment.getView().findViewById(id);
    }

    static View row(ListView list, int position) {
        // A null convertView makes the adapter build a fresh view for the position each time, not
        // reuse the row on screen.
        return list.getAdapter().getView(position, null, list);
    }

    /** The text of a view in each row of a list, past its header. */
    static List<String> rowTexts(ListView list, int id) {
        List<String> texts = new ArrayList<>();
        // Starting at getHeaderViewsCount leaves header rows out of the result.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            texts.add(((TextView) row(list, i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    /** The user taps a row of a list (positions count the list's header). */
    static void click(ListView list, int position) {
        // The item id is taken from the list for the same position, so listeners get consistent
        // position and id.
        list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
        AppHost.settle();
    }

    static void click(Fragment fragment, int id) {
        fragment.getView().findViewById(id).performClick();
        AppHost.settle();
    }

    static void back(AppCompatActivity home) {
        home.onBackPressed();
        AppHost.settle();
    }

    static View withText(View view, String text) {
        // A view that isn't VISIBLE is skipped along with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Only an exact, untrimmed match of the whole text counts.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            // The search is depth-first in child order and returns the first match found.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * The size of the picture an image view shows once Picasso has read it from storage, or null
     * when the view keeps its placeholder.
     */
    static String picture(View parent, int id) throws InterruptedException {
        ImageView view = (ImageView) parent.findViewById(id);
        // Picasso reads and decodes on its own threads and hands its results over in batches.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Drawable drawable = view.getDrawable();
            // The class is matched by simple name, so any drawable other than Picasso's own (such
            // as the placeholder) keeps the loop waiting.
            if (drawable != null && drawable.getClass().getSimpleName().equals("PicassoDrawable")) {
                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                // The result is width, "x" and height; a 450-pixel-wide folder, for example,
                // yields "45x30".
                return bitmap.getWidth() + "x" + bitmap.getHeight();
            }
            Thread.sleep(10);
        }
        return null;
    }
}
