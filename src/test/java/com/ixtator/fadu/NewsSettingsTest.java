/*
 * Robolectric tests of the settings tab: the news list and its badges, saving an itinerary shared
 * through news, push messages in the foreground and background, the contact and problem-report
 * forms, and the info, invite and credits buttons. They work against a running TestServer. newUser
 * registers a fresh user, shareItinerary posts an itinerary that reaches that user as news, and
 * stored reads the server's state file to check what a form sent. The home field holds the current
 * activity, and the helpers setting, newsList, row, tabBadge and openSetting all read it, so each
 * test assigns it first. Names, e-mails and texts take System.nanoTime so entries from earlier
 * runs in the server state are never matched.
 */
package com.ixtator.fadu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.ixtator.fadu.classes.Attraction;
import com.ixtator.fadu.classes.Country;
import com.ixtator.fadu.classes.Event;
import com.ixtator.fadu.classes.Itinerary;
import com.ixtator.fadu.classes.ItineraryItem;
import com.ixtator.fadu.classes.Landscape;
import com.ixtator.fadu.classes.News;
import com.ixtator.fadu.fragments.Content_Setting;
import com.ixtator.fadu.fragments.Countries_list;
import com.ixtator.fadu.fragments.Settings_Contact;
import com.ixtator.fadu.fragments.Settings_Report_Problem;
import com.ixtator.fadu.fragments.Settings_news;
import com.ixtator.fadu.helpers.DatabaseHelper;
import com.ixtator.fadu.helpers.DownloadsHelper;
import com.ixtator.fadu.helpers.HttpHelper;
import com.ixtator.fadu.helpers.StringHelper;
import com.ixtator.fadu.services.FirebaseMessaging;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import okhttp3.OkHttpClient;


@RunWith(RobolectricTestRunner.class)
public class NewsSettingsTest extends AppTest {

    /**
     * Reassigned whenever a step leads to a new Home, since the helpers look views up in it.
     */
    private AppCompatActivity home;

    @Test
    public void newsSharedWithTheUserComeOnHomeAndAreMarkedReadOnLeavingTheList() throws Exception {
        String email = newUser();
        String name = shareItinerary(email);
        home = (AppCompatActivity) AppHost.login(email, "clave123");

        // The badge on tab 4, the page the settings live on, counts the one unread news item.
        assertEquals("1", tabBadge().getText().toString());
        assertEquals(View.VISIBLE, tabBadge().getVisibility());
        ((ViewPager) home.findViewById(R.id.viewpager)).setCurrentItem(4);
        AppHost.settle();
        TextView newsBadge = (TextView) home.findViewById(R.id.icon_badge_notifications);
        assertEquals("1", newsBadge.getText().toString());
        assertEquals(View.VISIBLE, newsBadge.getVisibility());
        openNews();
        assertEquals(1, newsList().getCount());
        View row = row(0);
        TextView title = (TextView) row.findViewById(R.id.settings_news_list_item_title);
        assertEquals("Itinerario compartido: " + name, title.getText().toString());
        // Unread news is drawn in bold.
        assertTrue(bold(title));
        assertTrue(AppHost.visibleTexts(row).contains("Mirá esta ruta"));
        assertEquals(View.VISIBLE, row.findViewById(R.id.settings_news_list_itinerary_save).getVisibility());

        // Leaving the news list marks everything read: the unread count drops to 0 and both badges
        // become GONE.
        home.onBackPressed();
        AppHost.settle();
        assertTrue(setting() instanceof Content_Setting);
        assertEquals(0, News.getUnreadedNews(home));
        assertEquals(View.GONE, home.findViewById(R.id.icon_badge_notifications).getVisibility());
        assertEquals(View.GONE, tabBadge().getVisibility());
        home.findViewById(R.id.fragment_settings_notifications_btn).performClick();
        AppHost.settle();
        // Opening the list again shows the same row no longer bold.
        assertFalse(bold((TextView) row(0).findViewById(R.id.settings_news_list_item_title)));
    }

    @Test
    public void savingTheItineraryOfANewsKeepsStubsOfNotDownloadedArticlesThatSearchShowsAsNotDownloaded() throws Exception {
        String email = newUser();
        String name = shareItinerary(email);
        home = (AppCompatActivity) AppHost.login(email, "clave123");
        // Downloads Argentina only. The other items of the shared itinerary stay in a country that
        // is not downloaded.
        new DownloadsHelper(home).getCountry("AR");
        AppHost.settle();
        // Home is fetched again through AppHost.follow after the download, and later steps use
        // that activity.
        home = (AppCompatActivity) AppHost.follow(home);
        openNews();

        row(0).findViewById(R.id.settings_news_list_itinerary_save).performClick();
        AppHost.settle();

        assertEquals("Itinerario guardado exitosamente.", ShadowToast.getTextOfLatestToast());
        DatabaseHelper db = DatabaseHelper.getHelper(home);
        List<Itinerary> itineraries = db.getItineraryDataDao().queryForEq("name", name);
        assertEquals(1, itineraries.size());
        List<String> items = new ArrayList<>();
        for (ItineraryItem item : itineraries.get(0).getArticlesReference()) {
            // Each item becomes "position TYPE id", so a single list comparison checks order,
            // kinds and ids.
            items.add(item.getPosition() + " " + item.getType() + " " + item.getArticle_id());
        }
        assertEquals(Arrays.asList("1 ATTRACTION 301", "2 ATTRACTION 402", "3 LANDSCAPE 32", "4 EVENT 42"), items);
        assertTrue(db.getNewsDataDao().queryForAll().get(0).isItinerarySaved());
        // Work 301 is in downloaded Argentina, so it is stored with its city. The Peruvian items
        // are stubs with no city, linked only to the Peru country row.
        assertNotNull(db.getAttractionDataDao().queryForId(301).getCity());
        Attraction hotel = db.getAttractionDataDao().queryForId(402);
        Event inti = db.getEventDataDao().queryForId(42);
        Landscape valle = db.getLandscapeDataDao().queryForId(32);
        assertEquals("Hotel Bolívar", hotel.getName());
        assertNull(hotel.getCity());
        assertNull(inti.getCity());
        Country peru = db.getCountryDataDao().queryForEq("short_name", "Perú").get(0);
        assertEquals(peru.getId(), hotel.getCountry().getId());
        assertEquals(peru.getId(), inti.getCountry().getId());
        assertEquals(Collections.singletonList("Perú"), names(valle.getCountries(home)));
        // Saving a landscape stub also marks its country as having landscapes.
        assertTrue(peru.hasLandscapes());

        ((ViewPager) home.findViewById(R.id.viewpager)).setCurrentItem(0);
        AppHost.settle();
        // Each pair is a search text and the expected toast. The landscape's message is plural and
        // ends with a space after the country list.
        for (String[] search : new String[][]{{"Bolívar", "Este artículo pertenece a un país no descargado: Perú"},
                {"Inti Raymi", "Este artículo pertenece a un país no descargado: Perú"},
                {"Valle Sagrado", "Este artículo pertenece a países no descargados: Perú "}}) {
            ((SearchView) home.findViewById(R.id.buscador)).setQuery(search[0], true);
            AppHost.settle();
            ListView results = (ListView) home.findViewById(R.id.searchResultsList);
            assertEquals(1, results.getCount());
            // Clicks the single result with a freshly built row view, as a tap on it would.
            results.performItemClick(results.getAdapter().getView(0, null, results), 0, 0);
            AppHost.settle();
            assertEquals(search[1], ShadowToast.getTextOfLatestToast());
            home.onBackPressed();
            AppHost.settle();
            // Going back from the toast leaves the guide on the countries list, ready for the next
            // search.
            assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.fragment_guide) instanceof Countries_list);
        }
    }

    @Test
    public void savingTheItineraryOfANewsKeepsStubsOfArticlesOfACountryNotStoredHere() throws Exception {
        String email = newUser();
        // All three items belong to a country with no local row. The items are still saved, just
        // with no country at all.
        String name = shareItinerary(email, new JSONArray().put(item(501, "ATTRACTION", "Palacio de La Moneda", "Chile", 1))
                .put(item(51, "LANDSCAPE", "Torres del Paine", "Chile", 2)).put(item(52, "EVENT", "Fiestas Patrias", "Chile", 3)));
        home = (AppCompatActivity) AppHost.login(email, "clave123");
        openNews();

        row(0).findViewById(R.id.settings_news_list_itinerary_save).performClick();
        AppHost.settle();

        assertEquals("Itinerario guardado exitosamente.", ShadowToast.getTextOfLatestToast());
        DatabaseHelper db = DatabaseHelper.getHelper(home);
        assertEquals(3, db.getItineraryDataDao().queryForEq("name", name).get(0).getArticles().size());
        // Without a local country row, the attraction's country stays null and the landscape's
        // country list stays empty.
        assertNull(db.getAttractionDataDao().queryForId(501).getCountry());
        assertTrue(db.getLandscapeDataDao().queryForId(51).getCountries(home).isEmpty());
        assertTrue(db.getNewsDataDao().queryForAll().get(0).isItinerarySaved());
    }

    @Test
    public void pushInTheForegroundIsStoredAsNewsAndFetchesThePendingOnes() throws Exception {
        String email = newUser();
        home = (AppCompatActivity) AppHost.login(email, "clave123");
        // The itinerary is shared after login, so this news is still on the server when the push
        // arrives. The push makes the app fetch it, which gives a badge of 2.
        String name = shareItinerary(email);

        deliver(push("900001", "Aviso de viaje").putExtra("message", "Salida a las 9 desde la plaza"));

        News pushed = DatabaseHelper.getHelper(home).getNewsDataDao().queryForId(900001);
        assertEquals("Aviso de viaje", pushed.getTitle());
        assertEquals("Salida a las 9 desde la plaza", pushed.getMessage());
        // A stored push starts unread.
        assertFalse(pushed.isReaded());
        assertEquals("2", tabBadge().getText().toString());
        openNews();
        assertEquals("Itinerario compartido: " + name, ((News) newsList().getItemAtPosition(0)).getTitle());
        // The fetched shared itinerary comes first in the list and the push second.
        assertEquals("Aviso de viaje", ((News) newsList().getItemAtPosition(1)).getTitle());
    }

    @Test
    public void pushInTheBackgroundShowsANotificationThatOpensTheNews() throws Exception {
        String email = newUser();
        home = (AppCompatActivity) AppHost.login(email, "clave123");
        ActivityManager.RunningAppProcessInfo process =
                new ActivityManager.RunningAppProcessInfo(home.getPackageName(), 1, new String[]{home.getPackageName()});
        // IMPORTANCE_CACHED makes the app's own process look like it is in the background, so the
        // service shows a notification instead of only storing news.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) home.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));

        deliver(push("900002", "Nueva ciudad"));

        List<Notification> shown = shadowOf((NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Nueva ciudad", shown.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Cuerpo del aviso", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Starting the notification's saved intent mimics tapping it. The app opens on page 4 with
        // the news list.
        home = (AppCompatActivity) AppHost.start(shadowOf(shown.get(0).contentIntent).getSavedIntent());
        AppHost.settle();
        assertEquals(4, ((ViewPager) home.findViewById(R.id.viewpager)).getCurrentItem());
        assertTrue(setting() instanceof Settings_news);
        assertEquals("Nueva ciudad", ((News) newsList().getItemAtPosition(0)).getTitle());
        home.onBackPressed();
        AppHost.settle();
        // Back from news opened this way returns to the main settings page.
        assertTrue(setting() instanceof Content_Setting);
    }

    @Test
    public void contactNeedsSubjectAndContentAndReachesTheServer() throws Exception {
        home = (AppCompatActivity) AppHost.login("turista@fadu.test", "turista123");
        openSetting(R.id.fragment_settings_contact_btn);
        // The timestamp makes the content unique, so stored() finds exactly this entry.
        String content = "¿Habrá guía de Montevideo? " + System.nanoTime();
        ((EditText) home.findViewById(R.id.contact_content)).setText(content);
        home.findViewById(R.id.contact_send_btn).performClick();
        AppHost.settle();
        // With only the content filled in, the form refuses to send.
        assertEquals("Por favor ingrese todos los campos", ShadowToast.getTextOfLatestToast());

        ((EditText) home.findViewById(R.id.contact_subject)).setText("Consulta");
        home.findViewById(R.id.contact_send_btn).performClick();
        AppHost.settle();

        assertEquals("¡Gracias! tu mensaje fue enviado", ShadowToast.getTextOfLatestToast());
        assertTrue(setting() instanceof Content_Setting);
        JSONObject sent = stored("contacts", "content", content);
        assertEquals("Consulta", sent.getString("subject"));
        // The server stores the sender as a JSON string, so it is parsed a second time.
        assertEquals("turista@fadu.test", new JSONObject(sent.getString("user")).getString("email"));
    }

    @Test
    public void contactAndProblemReportThatTheServerRefusesSaySoAndStayOpen() throws Exception {
        home = (AppCompatActivity) AppHost.login("turista@fadu.test", "turista123");
        // HttpHelper.client is static and shared by every test, so the original is kept and
        // restored in finally.
        OkHttpClient client = HttpHelper.client;
        // The server answers 404, as for an address it does not know.
        HttpHelper.client = client.newBuilder().addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                .url(chain.request().url().newBuilder().encodedPath("/nada").build()).build())).build();
        try {
            openSetting(R.id.fragment_settings_contact_btn);
            ((EditText) home.findViewById(R.id.contact_subject)).setText("Consulta");
            ((EditText) home.findViewById(R.id.contact_content)).setText("¿Habrá guía de Montevideo?");
            home.findViewById(R.id.contact_send_btn).performClick();
            AppHost.settle();
            assertEquals("Algo ha fallado, por favor inténtelo mas tarde", ShadowToast.getTextOfLatestToast());
            // After a failure the form stays open with its contents, so the user can retry.
            assertTrue(setting() instanceof Settings_Contact);

            // Back from the contact form leads to the main settings page, where the report button
            // is.
            home.onBackPressed();
            openSetting(R.id.fragment_settings_report_btn);
            ((EditText) home.findViewById(R.id.report_problem_description)).setText("La descarga no termina");
            home.findViewById(R.id.report_problem_send).performClick();
            AppHost.settle();
            assertEquals("Algo ha fallado, por favor inténtelo mas tarde", ShadowToast.getTextOfLatestToast());
            assertTrue(setting() instanceof Settings_Report_Problem);
        } finally {
            HttpHelper.client = client;
        }
    }

    @Test
    public void problemReportIsBlockedOfflineNeedsADescriptionAndSendsItsType() throws Exception {
        home = (AppCompatActivity) AppHost.login("turista@fadu.test", "turista123");
        ((ViewPager) home.findViewById(R.id.viewpager)).setCurrentItem(4);
        AppHost.settle();
        ConnectivityManager connectivity = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = connectivity.getActiveNetworkInfo();
        // A null active network counts as offline. The saved info is restored below before
        // anything is sent.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        home.findViewById(R.id.fragment_settings_report_btn).performClick();
        AppHost.settle();
        assertEquals("Necesita estar conectado a internet para reportar un problema", ShadowToast.getTextOfLatestToast());
        // Offline, the report screen never opens.
        assertTrue(setting() instanceof Content_Setting);
        shadowOf(connectivity).setActiveNetworkInfo(online);

        openSetting(R.id.fragment_settings_report_btn);
        home.findViewById(R.id.report_problem_send).performClick();
        AppHost.settle();
        // Without a description nothing is sent.
        assertEquals("Por favor ingrese una descripción", ShadowToast.getTextOfLatestToast());
        String untyped = "Sin tipo " + System.nanoTime();
        ((EditText) home.findViewById(R.id.report_problem_description)).setText(untyped);
        home.findViewById(R.id.report_problem_send).performClick();
        AppHost.settle();
        // If no type is chosen, the type goes to the server as an empty string.
        assertEquals("", stored("issues", "description", untyped).getString("type"));

        openSetting(R.id.fragment_settings_report_btn);
        home.findViewById(R.id.report_problem_types).performClick();
        AppHost.settle();
        // Item 3 of the type dialog is "Problema con las descargas", and that text replaces the
        // button's label.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        AppHost.settle();
        assertEquals("Problema con las descargas", ((TextView) home.findViewById(R.id.report_problem_types)).getText().toString());
        String description = "La descarga de Perú no termina " + System.nanoTime();
        ((EditText) home.findViewById(R.id.report_problem_description)).setText(description);
        home.findViewById(R.id.report_problem_send).performClick();
        AppHost.settle();

        assertEquals("¡Gracias! tu mensaje fue enviado", ShadowToast.getTextOfLatestToast());
        assertTrue(setting() instanceof Content_Setting);
        JSONObject issue = stored("issues", "description", description);
        assertEquals("Problema con las descargas", issue.getString("type"));
        assertEquals("turista@fadu.test", new JSONObject(issue.getString("user")).getString("email"));
    }

    @Test
    public void settingsShowTravellerInfoAndPrivacyPolicyAndOfferInviteAndCredits() throws Exception {
        home = (AppCompatActivity) AppHost.login("turista@fadu.test", "turista123");
        openSetting(R.id.fragment_settings_traveler_info_btn);
        // The first visible text of each info page is its title.
        assertEquals("Información del viajero", AppHost.visibleTexts(setting().getView()).get(0));
        home.onBackPressed();
        AppHost.settle();
        home.findViewById(R.id.fragment_settings_pp_btn).performClick();
        AppHost.settle();
        assertEquals("Política de privacidad", AppHost.visibleTexts(setting().getView()).get(0));
        home.onBackPressed();
        AppHost.settle();

        home.findViewById(R.id.fragment_settings_invite_btn).performClick();
        // The invite button starts a chooser that wraps a plain-text ACTION_SEND with the app's
        // link.
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertTrue(chooser.getStringExtra(Intent.EXTRA_TITLE).startsWith("Recomienda "));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("http://www.travelguide.example", share.getStringExtra(Intent.EXTRA_TEXT));

        home.findViewById(R.id.fragment_settings_credits_btn).performClick();
        Intent credits = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, credits.getAction());
        assertEquals("http://travelguide.example/credits", credits.getDataString());
    }

    // ---- private helpers -------------------------------------------------------------------

    /** Registers a new user on the server (password clave123) and returns the e-mail. */
    private static String newUser() throws Exception {
        // Makes sure the server is up before anything is posted to it.
        TestServer.ensureRunning();
        String email = "lectora" + System.nanoTime() + "@fadu.test";
        TestServer.post("/register", new JSONObject().put("name", "Ana").put("lastname", "Sosa").put("email", email)
                .put("pass", StringHelper.md5("clave123")).put("country", "Uruguay").put("birth_date", "01/01/90"));
        return email;
    }

    /** The teacher shares an itinerary with the given user; returns its name. */
    private static String shareItinerary(String email) throws Exception {
        return shareItinerary(email, new JSONArray()
                .put(item(301, "ATTRACTION", "Biblioteca Nacional Mariano Moreno", "Argentina", 1))
                .put(item(402, "ATTRACTION", "Hotel Bolívar", "Perú", 2))
                .put(item(32, "LANDSCAPE", "Valle Sagrado de los Incas", "Perú", 3))
                .put(item(42, "EVENT", "Inti Raymi", "Perú", 4)));
    }

    /** The teacher shares an itinerary with these items with the given user; returns its name. */
    private static String shareItinerary(String email, JSONArray items) throws Exception {
        String name = "Ruta " + System.nanoTime();
        // The itinerary is shared by user_id "1". The items go inside itinerary_content, and a
        // reply code other than 200 fails the test.
        JSONObject reply = new JSONObject(TestServer.post("/share_itinerary", new JSONObject().put("itinerary_name", name).put("user_id", "1")
                .put("recipient", email).put("message", "Mirá esta ruta")
                .put("itinerary_content", new JSONObject().put("name", name).put("items", items))));
        assertEquals(200, reply.getInt("code"));
        return name;
    }

    private static JSONObject item(int id, String type, String name, String country, int position) throws Exception {
        // Field names as the share request carries them. The article_position value decides the
        // order in which items are saved.
        return new JSONObject().put("article_id", id).put("article_type", type).put("article_name", name)
                .put("article_country", country).put("article_position", position);
    }


    /** The entry of the server's stored list whose field has the value. */
    private static JSONObject stored(String list, String field, String value) throws Exception {
        // The state file is read again on every call, relative to the working directory, so the
        // newest entries the server wrote are seen.
        JSONObject state = new JSONObject(new String(Files.readAllBytes(new File("stubs/server/state/state.json").toPath()), "UTF-8"));
        JSONArray entries = state.getJSONArray(list);
        for (int i = 0; i < entries.length(); i++) {
            // optString gives "" for a missing field, so entries without the field never match a
            // non-empty value.
            if (value.equals(entries.getJSONObject(i).optString(field))) {
                return entries.getJSONObject(i);
            }
        }
        // Failing here means the form's request never reached the server's stored list.
        throw new AssertionError("no " + list + " entry with " + field + " " + value);
    }

    /** A push message as the push service delivers it, sent on 1 January 2020. */
    private static Intent push(String id, String title) {
        // The extras use the key names the app's FirebaseMessaging service reads. The body is
        // fixed, and the background test checks it in the notification.
        return new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("notification_id", id)
                .putExtra("notification_title", title).putExtra("notification_body", "Cuerpo del aviso")
                .putExtra("google.sent_time", 1577880000000L);
    }

    /** Delivers the message to the app's service and waits until its worker thread and the app are idle. */
    private static void deliver(Intent message) throws Exception {
        // startCommand only queues the intent on the IntentService's own worker looper, so nothing
        // has been handled yet when it returns.
        FirebaseMessaging service = Robolectric.buildService(FirebaseMessaging.class, message).create().startCommand(0, 1).get();
        // The worker looper is private, so it is read by reflection in order to run the queued
        // intent on it.
        Field looper = IntentService.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        shadowOf((Looper) looper.get(service)).idle();
        // Settling afterwards runs whatever the worker posted back to the main thread.
        AppHost.settle();
    }

    private void openSetting(int button) {
        ((ViewPager) home.findViewById(R.id.viewpager)).setCurrentItem(4);
        AppHost.settle();
        home.findViewById(button).performClick();
        AppHost.settle();
    }

    private void openNews() {
        openSetting(R.id.fragment_settings_notifications_btn);
        assertTrue(setting() instanceof Settings_news);
    }

    private Fragment setting() {
        // The fragment_setting container holds whichever settings page is currently shown.
        return home.getSupportFragmentManager().findFragmentById(R.id.fragment_setting);
    }

    private ListView newsList() {
        return (ListView) home.findViewById(R.id.fragment_settings_news_list);
    }

    private View row(int position) {
        // Builds the row straight from the adapter, with no recycled view, so its texts and style
        // reflect the current data.
        return newsList().getAdapter().getView(position, null, newsList());
    }

    private TextView tabBadge() {
        TabLayout tabs = (TabLayout) home.findViewById(R.id.tabs);
        // The badge is a TextView inside tab 4's custom view.
        return (TextView) tabs.getTabAt(4).getCustomView().findViewById(R.id.tab_badge_count);
    }

    /** Bold as set: a typeface of bold style, or the plain one drawn bold when no bold face exists. */
    private static boolean bold(TextView text) {
        // For example, a typeface whose style has the BOLD bit counts as bold, and so does a plain
        // typeface with fake bold set on the paint.
        return (text.getTypeface() != null && (text.getTypeface().getStyle() & Typeface.BOLD) != 0)
                || text.getPaint().isFakeBoldText();
    }

    private static List<String> names(List<Country> countries) {
        List<String> names = new ArrayList<>();
        for (Country country : countries) {
            // Short names are kept in the order of the given list, so a comparison with a
            // one-element list checks both the name and the count.
            names.add(country.getShort_name());
        }
        return names;
    }
}
