package com.ixtator.fadu;

import static com.ixtator.fadu.ItinerariesTest.attraction;
import static com.ixtator.fadu.ItinerariesTest.db;
import static com.ixtator.fadu.ItinerariesTest.event;
import static com.ixtator.fadu.ItinerariesTest.homeWithArgentina;
import static com.ixtator.fadu.ItinerariesTest.landscape;
import static com.ixtator.fadu.ItinerariesTest.openTab;
import static com.ixtator.fadu.ItinerariesTest.positionOf;
import static com.ixtator.fadu.ItinerariesTest.tapRow;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtator.fadu.activities.Article;
import com.ixtator.fadu.activities.Home;
import com.ixtator.fadu.classes.Attraction;
import com.ixtator.fadu.classes.AttractionAuthor;
import com.ixtator.fadu.classes.Itinerary;
import com.ixtator.fadu.fragments.Attraction_view;
import com.ixtator.fadu.fragments.Event_view;
import com.ixtator.fadu.fragments.Landscape_view;
import com.mapswithme.maps.api.DownloadMapsWithMeDialog;
import com.mapswithme.maps.api.MapsWithMeApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MapsTest extends AppTest {

    /**
     * Compared verbatim with the app's toast, so it must match its text character for character,
     * including the spelling.
     */
    private static final String NOT_DOWNLOADED = "Algunas obras no aparecerán en el mapa poque no se han descargado";
    /**
     * Ids take the form "id@type:KIND". assertRequest sorts before comparing, so the order here
     * carries no meaning.
     */
    private static final String[] BUENOS_AIRES_WORKS = {"302@type:ATTRACTION", "301@type:ATTRACTION"};

    @Test
    public void eachMapButtonOfTheGuideSendsItsPointsToTheMapsApp() throws Exception {
        // The maps app has to be registered before Home starts, otherwise Home offers the download
        // dialog instead of sending requests, as the last test shows.
        installMapsApp();
        Activity home = homeWithArgentina("turista@fadu.test", "turista123");
        View guide = home.findViewById(R.id.fragment_guide);

        // Zoom 0 can only pass if the extra is really sent, because assertRequest reads it with a
        // default of -1.
        guide.findViewById(R.id.geolocalization).performClick();
        assertRequest("Obras cerca", new String[] {"301@type:ATTRACTION", "302@type:ATTRACTION", "303@type:ATTRACTION"}, 0);

        tapRow(guide.findViewById(R.id.countriesList), 0);
        String[] argentinaWorks = {"302@type:ATTRACTION", "301@type:ATTRACTION", "303@type:ATTRACTION"};
        guide.findViewById(R.id.cities_list_attractions_list_map).performClick();
        assertRequest("Argentina", argentinaWorks, 0);
        // After the country row, both the cities-list map button and the country-view map button
        // send the same three Argentine works under the title "Argentina".
        tapRow(guide.findViewById(R.id.citiesList), 0);
        guide.findViewById(R.id.country_view_attractions_list_map).performClick();
        assertRequest("Argentina", argentinaWorks, 0);
        guide.findViewById(R.id.country_view_landscapes_button).performClick();
        // Settling lets the fragment transaction finish, so the landscapes list's map button
        // exists before it is looked up.
        AppHost.settle();
        guide.findViewById(R.id.landscapes_list_landscapes_map).performClick();
        assertRequest("Argentina", new String[] {"31@type:LANDSCAPE", "33@type:LANDSCAPE"}, 0);
        ListView landscapes = guide.findViewById(R.id.landscapesList);
        tapRow(landscapes, positionOf(landscapes, "Quebrada de Humahuaca"));
        guide.findViewById(R.id.landscape_view_location).performClick();
        // A single landscape is sent with zoom 10, while every list in this test is sent with 0.
        // Its coordinates are compared with delta 0, so they must be exact.
        Intent single = assertRequest("Quebrada de Humahuaca", new String[] {"31@type:LANDSCAPE"}, 10);
        assertArrayEquals(new double[] {-23.2}, single.getDoubleArrayExtra(MapsWithMeApi.EXTRA_POINT_LATS), 0);
        assertArrayEquals(new double[] {-65.35}, single.getDoubleArrayExtra(MapsWithMeApi.EXTRA_POINT_LONS), 0);
        // Three presses undo the country view, the landscapes list and the landscape view opened
        // since the cities list, so the cities list can be tapped again.
        back(home, 3);

        ListView cities = guide.findViewById(R.id.citiesList);
        // positionOf finds the row by its text, so the step does not depend on the list's sort
        // order.
        tapRow(cities, positionOf(cities, "Buenos Aires"));
        guide.findViewById(R.id.attractions_list_city_attractions_map).performClick();
        assertRequest("Buenos Aires", BUENOS_AIRES_WORKS, 0);
        tapRow(guide.findViewById(R.id.attractions_list_attractions), 0);
        guide.findViewById(R.id.city_view_attractions_map).performClick();
        assertRequest("Buenos Aires", BUENOS_AIRES_WORKS, 0);
        guide.findViewById(R.id.fragment_city_view_events_btn).performClick();
        AppHost.settle();
        guide.findViewById(R.id.fragment_events_list_map).performClick();
        assertRequest("EVENTOS", new String[] {"41@type:EVENT"}, 0);
        tapRow(guide.findViewById(R.id.eventList), 0);
        guide.findViewById(R.id.fragment_event_view_map).performClick();
        // A single event is sent with zoom 13.
        assertRequest("La Noche de los Museos", new String[] {"41@type:EVENT"}, 13);
        // Three presses undo the city view, the events list and the event view, which leaves the
        // Buenos Aires works list showing for the next step.
        back(home, 3);

        // Clorindo Testa is also given the cathedral, so that he has the works list an author needs two works for.
        db(home).getAttractionAuthorDataDao().create(new AttractionAuthor(attraction(home, 303), db(home).getAuthorDataDao().queryForId(11)));
        ListView works = guide.findViewById(R.id.attractions_list_attractions);
        tapRow(works, positionOf(works, "Biblioteca Nacional Mariano Moreno"));
        guide.findViewById(R.id.attraction_view_location_icon).performClick();
        // A single work is sent with zoom 16.
        single = assertRequest("Biblioteca Nacional Mariano Moreno", new String[] {"301@type:ATTRACTION"}, 16);
        assertArrayEquals(new double[] {-34.5841}, single.getDoubleArrayExtra(MapsWithMeApi.EXTRA_POINT_LATS), 0);
        // The architect's name is a ClickableSpan inside the text, so it is tapped through tapLink
        // rather than performClick.
        tapLink(guide.findViewById(R.id.fragment_attraction_view_attraction_arquitect), "Clorindo Testa");
        guide.findViewById(R.id.author_view_attractions_btn).performClick();
        AppHost.settle();
        guide.findViewById(R.id.fragment_autor_attractions_view_map).performClick();
        // Work 303 appears here only because of the author link created above.
        assertRequest("Clorindo Testa", new String[] {"301@type:ATTRACTION", "303@type:ATTRACTION"}, 0);
    }

    @Test
    public void anItineraryIsShownWithThePointsOfItsDownloadedArticles() throws Exception {
        installMapsApp();
        Activity home = homeWithArgentina("turista@fadu.test", "turista123");
        // Items are added as event, attraction, landscape. That order is what the request must
        // keep.
        Itinerary itinerary = new Itinerary("Fin de semana");
        db(home).getItineraryDataDao().create(itinerary);
        event(home, 41).addToItinerary(home, itinerary.getId());
        attraction(home, 302).addToItinerary(home, itinerary.getId());
        landscape(home, 33).addToItinerary(home, itinerary.getId());
        View tab = openTab(home, 1);
        tapRow(tab.findViewById(R.id.fragment_itineraries_list_list), 0);

        tab.findViewById(R.id.itinerary_items_on_map).performClick();
        String[] inOrder = {"41@type:EVENT", "302@type:ATTRACTION", "33@type:LANDSCAPE"};
        Intent request = assertRequest("Fin de semana", inOrder, 0);
        // Unlike assertRequest, this checks that ids, latitudes and names follow the itinerary's
        // order, index by index.
        assertArrayEquals(inOrder, request.getStringArrayExtra(MapsWithMeApi.EXTRA_POINT_IDS));
        assertArrayEquals(new double[] {-34.6037, -34.6072, -32.6532}, request.getDoubleArrayExtra(MapsWithMeApi.EXTRA_POINT_LATS), 0);
        assertArrayEquals(new String[] {"La Noche de los Museos", "Banco de la Nación Argentina, Casa Central", "Cordillera de los Andes"},
                request.getStringArrayExtra(MapsWithMeApi.EXTRA_POINT_NAMES));
        // assertFalse also passes when no toast was shown at all.
        assertFalse(NOT_DOWNLOADED.equals(ShadowToast.getTextOfLatestToast()));

        // A work of a country not downloaded (as a shared itinerary leaves it) has no place yet.
        Attraction shared = new Attraction(401, "Palacio Arzobispal de Lima", db(home).getCountryDataDao().queryForEq("code", "PE").get(0));
        db(home).getAttractionDataDao().create(shared);
        attraction(home, 401).addToItinerary(home, itinerary.getId());
        // Going back and tapping the itinerary again reloads it with the newly added work.
        home.onBackPressed();
        AppHost.settle();
        tapRow(tab.findViewById(R.id.fragment_itineraries_list_list), 0);
        tab.findViewById(R.id.itinerary_items_on_map).performClick();
        // The Peruvian work is left out: still three points, and the toast names the missing ones.
        assertRequest("Fin de semana", new String[] {"41@type:EVENT", "302@type:ATTRACTION", "33@type:LANDSCAPE"}, 0);
        assertEquals(NOT_DOWNLOADED, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPointPickedInTheMapsAppOpensItsWorkLandscapeOrEvent() throws Exception {
        installMapsApp();
        Activity home = homeWithArgentina("turista@fadu.test", "turista123");
        // One itinerary per article: the user shows it on the map and picks its point there.
        attraction(home, 302).addToItinerary(home, newItinerary(home, "Banco de la Nación Argentina, Casa Central"));
        landscape(home, 33).addToItinerary(home, newItinerary(home, "Cordillera de los Andes"));
        event(home, 41).addToItinerary(home, newItinerary(home, "La Noche de los Museos"));

        // Each pickOnMap call ends on a freshly started Home, which the next call must use.
        home = pickOnMap(home, "Banco de la Nación Argentina, Casa Central", "302@type:ATTRACTION", Attraction_view.class);
        home = pickOnMap(home, "Cordillera de los Andes", "33@type:LANDSCAPE", Landscape_view.class);
        pickOnMap(home, "La Noche de los Museos", "41@type:EVENT", Event_view.class);
    }

    /**
     * The DAO's create fills in the id, which is read back only after the insert.
     */
    private static int newItinerary(Activity home, String name) {
        Itinerary itinerary = new Itinerary(name);
        db(home).getItineraryDataDao().create(itinerary);
        return itinerary.getId();
    }

    /** Shows the itinerary of that name on the map, picks its point there and checks the article shown; returns a new Home. */
    private static Activity pickOnMap(Activity home, String name, String pointId, Class<?> viewType) {
        // Tab 1 holds the itineraries list.
        View tab = openTab(home, 1);
        ListView itineraries = tab.findViewById(R.id.fragment_itineraries_list_list);
        tapRow(itineraries, positionOf(itineraries, name));
        tab.findViewById(R.id.itinerary_items_on_map).performClick();
        // Each itinerary here holds a single article, so the request carries exactly one point.
        Intent request = assertRequest(name, new String[] {pointId}, 0);

        // The maps app answers through this PendingIntent, which the request carries.
        PendingIntent back = request.getParcelableExtra(MapsWithMeApi.EXTRA_PENDING_INTENT);
        try {
            // The reply plays the maps app: the picked point's first latitude and longitude from
            // the request, plus its name and id.
            back.send(AppHost.app(), 0, new Intent()
                    .putExtra(MapsWithMeApi.EXTRA_POINT_LAT, request.getDoubleArrayExtra(MapsWithMeApi.EXTRA_POINT_LATS)[0])
                    .putExtra(MapsWithMeApi.EXTRA_POINT_LON, request.getDoubleArrayExtra(MapsWithMeApi.EXTRA_POINT_LONS)[0])
                    .putExtra(MapsWithMeApi.EXTRA_POINT_NAME, name)
                    .putExtra(MapsWithMeApi.EXTRA_POINT_ID, pointId));
        } catch (PendingIntent.CanceledException e) {
            // A cancelled PendingIntent fails the test instead of leaving a checked exception.
            throw new AssertionError(e);
        }
        Activity shown = AppHost.follow(home);

        // Passing the activity's toString as the message shows in a failure which screen came up
        // instead.
        assertTrue(shown.toString(), shown instanceof Article);
        Fragment view = ((Article) shown).getSupportFragmentManager().findFragmentById(R.id.activity_article);
        // The exact class is required, so a subclass of the expected view would not pass.
        assertEquals(viewType, view.getClass());
        // The article's name among its visible texts shows it is the picked article, not just the
        // right kind of screen.
        assertTrue(AppHost.visibleTexts(view.getView()).contains(name));
        // A new Home is started so the next pick begins from the main screen.
        return AppHost.follow(AppHost.start(new Intent(AppHost.app(), Home.class)));
    }

    @Test
    public void withoutTheMapsAppHomeAndTheMapButtonsOfferToInstallIt() throws Exception {
        Activity home = homeWithArgentina("turista@fadu.test", "turista123");
        // With no maps app registered, starting Home alone already shows the download offer.
        assertTrue(String.valueOf(ShadowDialog.getLatestDialog()), ShadowDialog.getLatestDialog() instanceof DownloadMapsWithMeDialog);
        ShadowDialog.getLatestDialog().dismiss();

        View guide = home.findViewById(R.id.fragment_guide);
        guide.findViewById(R.id.geolocalization).performClick();
        AppHost.settle();

        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(offer), offer instanceof DownloadMapsWithMeDialog && offer.isShowing());
        // The map button opens the offer again and starts no activity, so no request leaves the
        // app.
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
    }

    // ---- the maps app, played here -------------------------------------------------------------

    /** Installs an app that takes the maps request. */
    static void installMapsApp() {
        // The component stands in for the maps app's request activity. Only its registration
        // matters, not any code behind it.
        ComponentName maps = new ComponentName("com.mapswithme.maps.pro", "com.mapswithme.maps.api.RequestActivity");
        shadowOf(AppHost.app().getPackageManager()).addActivityIfNotPresent(maps);
        IntentFilter filter = new IntentFilter(MapsWithMeApi.ACTION_REQUEST);
        // Implicit intents sent with startActivity carry CATEGORY_DEFAULT, so without this
        // category the filter would not match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(AppHost.app().getPackageManager()).addIntentFilterForActivity(maps, filter);
    }

    /** Takes the request the app just sent to the maps app and checks its title, point ids (in any order) and zoom. */
    static Intent assertRequest(String title, String[] ids, double zoom) {
        // Settling first lets any pending work of the app start the activity before it is read.
        AppHost.settle();
        // getNextStartedActivity takes the intent off the shadow's queue, so each request can be
        // checked only once.
        Intent request = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(MapsWithMeApi.ACTION_REQUEST, request.getAction());
        assertEquals(title, request.getStringExtra(MapsWithMeApi.EXTRA_TITLE));
        // Both arrays are cloned before sorting so neither the intent's nor the caller's order
        // changes. For example, {"302…","301…"} and {"301…","302…"} both sort to the same array
        // and match.
        String[] sent = request.getStringArrayExtra(MapsWithMeApi.EXTRA_POINT_IDS).clone();
        String[] expected = ids.clone();
        Arrays.sort(sent);
        Arrays.sort(expected);
        assertArrayEquals(expected, sent);
        // One latitude is expected per id.
        assertEquals(ids.length, request.getDoubleArrayExtra(MapsWithMeApi.EXTRA_POINT_LATS).length);
        // The default of -1 makes a missing zoom extra fail even when 0 is expected.
        assertEquals(zoom, request.getDoubleExtra(MapsWithMeApi.EXTRA_ZOOM_LEVEL, -1), 0);
        // These extras make the maps app show a back button and send a picked point back through
        // the PendingIntent, which pickOnMap relies on.
        assertTrue(request.getStringExtra(MapsWithMeApi.EXTRA_CUSTOM_BUTTON_NAME).startsWith("Mas info en "));
        assertTrue(request.getBooleanExtra(MapsWithMeApi.EXTRA_RETURN_ON_BALLOON_CLICK, false));
        assertTrue(request.getParcelableExtra(MapsWithMeApi.EXTRA_PENDING_INTENT) instanceof PendingIntent);
        return request;
    }

    // ---- the user's hands ------------------------------------------------------------------------

    static void back(Activity home, int times) {
        for (int i = 0; i < times; i++) {
            // Settling after each press lets the fragment pop finish before the next one.
            home.onBackPressed();
            AppHost.settle();
        }
    }

    /** Taps the link over that text. */
    static void tapLink(TextView view, String text) {
        Spanned spanned = (Spanned) view.getText();
        // Finds the first occurrence of the text. The span search below covers exactly that range.
        int start = spanned.toString().indexOf(text);
        ClickableSpan[] links = spanned.getSpans(start, start + text.length(), ClickableSpan.class);
        // Only the first span over the range is clicked, then the app is settled so the new screen
        // is in place.
        links[0].onClick(view);
        AppHost.settle();
    }
}
