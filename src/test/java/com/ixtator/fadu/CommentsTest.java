/*
 * Robolectric tests that drive the app's article, comment and rating screens the way a user would
 * and check both the screen and the test server. Each test logs in through AppHost and downloads
 * Argentina (guide), walks to an article by tapping list rows (open), then types and saves
 * (write). Every step calls AppHost.settle so requests and fragment changes finish before the next
 * lookup. The server is read and fed over HTTP without the app, so assertions compare the app
 * against what the server really holds. Going offline nulls the active network; restartOnline
 * reconnects and starts a new Home, where kept comments and ratings are uploaded.
 */
package com.ixtator.fadu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtator.fadu.activities.Home;
import com.ixtator.fadu.classes.Article.ArticleType;
import com.ixtator.fadu.classes.Attraction;
import com.ixtator.fadu.classes.Country;
import com.ixtator.fadu.classes.CustomRatingBar;
import com.ixtator.fadu.classes.PendingComment;
import com.ixtator.fadu.classes.PendingRating;
import com.ixtator.fadu.fragments.Add_comment;
import com.ixtator.fadu.fragments.Comments_list;
import com.ixtator.fadu.helpers.CountryFragmentsHelper;
import com.ixtator.fadu.helpers.DataHelper;
import com.ixtator.fadu.helpers.DatabaseHelper;
import com.ixtator.fadu.helpers.DownloadsHelper;
import com.ixtator.fadu.helpers.HttpHelper;
import com.ixtator.fadu.helpers.SharedPreferenceHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Comments and ratings (issue 10): reading an article's comments, adding one (sent at once, or
 * kept while offline and sent on the next online start) and rating a work.
 */
@RunWith(RobolectricTestRunner.class)
public class CommentsTest extends AppTest {

    /**
     * Base URL for the direct get_comments reads; the other server calls go through
     * TestServer.post.
     */
    private static final String SERVER = "http://127.0.0.1:" + TestServer.PORT;

    /** Each kind of article: its type, how the server keys it, the key, and its screen's views. */
    private static final Object[][] KINDS = {
            {"COUNTRY", "country_code", "AR", R.id.fragment_country_view_comments, R.id.fragment_country_view_see_comments, R.id.fragment_country_view_comment},
            {"CITY", "article_id", "101", R.id.fragment_city_view_comments, R.id.fragment_city_view_see_comments, R.id.fragment_city_view_comment},
            {"ATTRACTION", "article_id", "301", R.id.fragment_attraction_view_comments, R.id.fragment_attraction_view_see_comments, R.id.fragment_attraction_view_comment},
            {"AUTHOR", "article_id", "11", R.id.fragment_author_view_comments, R.id.fragment_author_view_see_comments, R.id.fragment_author_view_comment},
            {"LANDSCAPE", "article_id", "31", R.id.fragment_landscape_view_comments, R.id.fragment_landscape_view_see_comments, R.id.fragment_landscape_view_comment},
            {"EVENT", "article_id", "41", R.id.fragment_event_view_comments, R.id.fragment_event_view_see_comments, R.id.fragment_event_view_comment}};

    /**
     * The server keeps comments across tests, so the expected count is read after this test's own
     * comment is posted rather than assumed.
     */
    @Test
    public void eachKindOfArticleCountsTheServersCommentsAndListsThem() throws Exception {
        Activity home = guide("turista@fadu.test", "turista123");
        // The row must show the date as dd/MM/yyyy, although serverComment sends it as yyyy-MM-dd
        // HH:mm:ss, so this also checks that the app reformats it.
        String today = new SimpleDateFormat("dd/MM/yyyy").format(new Date());

        for (Object[] kind : KINDS) {
            String type = (String) kind[0];
            // System.nanoTime makes each text unique, so the contains check below cannot match a
            // comment left by another kind, test or run.
            String text = "Lectura " + type + " " + System.nanoTime();
            serverComment(type, (String) kind[1], (String) kind[2], text);
            int count = serverComments(type, (String) kind[1], (String) kind[2]).length();

            open(home, type);
            // kind[3] is the article's header view: with, say, 4 comments on the server it must
            // read "Comentarios (4)".
            assertEquals(type, "Comentarios (" + count + ")", textOf(home, (Integer) kind[3]));
            // kind[4] is the see-comments button, which must open Comments_list for commentRows
            // below.
            tap(home, (Integer) kind[4]);

            List<List<String>> rows = commentRows(home);
            assertEquals(type, count, rows.size());
            // list returns a List<Object>, and List.equals compares elements in order, so it can
            // match a List<String> row.
            assertTrue(type + " " + rows, rows.contains(list("Marta Gómez", today, text)));
            // The user is no traveller: the list offers no way to add one.
            assertEquals(View.GONE, home.findViewById(R.id.fragment_comments_list_add_commnt).getVisibility());
        }
    }

    @Test
    public void offlineEachKindOfArticleSaysItsCommentsNeedInternet() throws Exception {
        Activity home = guide("turista@fadu.test", "turista123");
        // The network goes before any article is opened, so every screen is built already offline.
        offline(home);

        for (Object[] kind : KINDS) {
            open(home, (String) kind[0]);
            assertEquals((String) kind[0], "Comentarios (No se pueden mostrar sin acceso a internet)", textOf(home, (Integer) kind[3]));
            // Offline, the button that opens the list is hidden as well.
            assertEquals((String) kind[0], View.GONE, home.findViewById((Integer) kind[4]).getVisibility());
        }
    }

    @Test
    public void aCommentAddedOnlineIsSavedOnTheServerAndTheArticleShowsAgain() throws Exception {
        Activity home = guide("alumna@fadu.test", "alumna123");

        for (Object[] kind : KINDS) {
            String type = (String) kind[0];
            String text = "Nuevo " + type + " " + System.nanoTime();
            open(home, type);
            // The article's fragment instance is kept so the check below proves the same instance
            // returns after saving; Fragment equality is identity.
            Fragment article = shown(home);
            // kind[5] is the article's add-comment button, which opens Add_comment.
            tap(home, (Integer) kind[5]);
            write(home, text);

            assertEquals(type, "Comentario guardado correctamente", ShadowToast.getTextOfLatestToast());
            assertEquals(type, article, shown(home));
            // Read straight from the server, so the toast alone cannot pass the test.
            assertTrue(type, serverComments(type, (String) kind[1], (String) kind[2]).toString().contains(text));
        }
    }

    @Test
    public void aCommentThatCannotReachTheServerSaysSoAndStaysToBeSentAgain() throws Exception {
        Activity home = guide("alumna@fadu.test", "alumna123");
        open(home, "ATTRACTION");
        tap(home, R.id.fragment_attraction_view_comment);
        // The shared client is kept so the finally block can put it back; otherwise later tests
        // and AppTest's closing settle would also use the broken client.
        OkHttpClient client = HttpHelper.client;
        // Online, but the server cannot be reached.
        HttpHelper.client = client.newBuilder().addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                .url(chain.request().url().newBuilder().port(1).build()).build())).build();
        // The interceptor rewrites each request to port 1 on the same host, where the connection
        // fails, so the app takes its failure path while the device still looks online. write
        // settles before the finally block, so the failed call ends under the swapped client.
        try {
            write(home, "Sin servidor");
        } finally {
            HttpHelper.client = client;
        }
        assertEquals("Ocurrió un error al guardar el comentario", ShadowToast.getTextOfLatestToast());
        // Unlike a refusal by the server, an unreachable server leaves the user on Add_comment
        // with the typed text still in the field, ready to be sent again.
        assertTrue(shown(home) instanceof Add_comment);
        assertEquals("Sin servidor", textOf(home, R.id.fragment_add_comment_text));
    }

    @Test
    public void aCommentAddedOfflineIsKeptAndSentOnTheNextOnlineStart() throws Exception {
        Activity home = guide("alumna@fadu.test", "alumna123");
        offline(home);
        String onCountry = "Sin conexión país " + System.nanoTime();
        String onCity = "Sin conexión ciudad " + System.nanoTime();

        // The country comment is written first, so it is the first pending row checked below.
        open(home, "COUNTRY");
        Fragment country = shown(home);
        tap(home, R.id.fragment_country_view_comment);
        write(home, onCountry);
        assertEquals("Comentario guardado correctamente, se sincronizará cuando exista conexión a internet",
                ShadowToast.getTextOfLatestToast());
        // Saving offline also returns to the article the user came from.
        assertEquals(country, shown(home));
        open(home, "CITY");
        tap(home, R.id.fragment_city_view_comment);
        write(home, onCity);

        // Each pending comment is keyed as in KINDS: a country by its code with no article id, a
        // city by its article id 101 with no code.
        List<PendingComment> pending = DatabaseHelper.getHelper(home).getPendingCommentsDataDao().queryForAll();
        assertEquals(2, pending.size());
        assertEquals(list(onCountry, ArticleType.COUNTRY, "AR", null),
                list(pending.get(0).getText(), pending.get(0).getType(), pending.get(0).getCountry_code(), pending.get(0).getArticle_id()));
        assertEquals(list(onCity, ArticleType.CITY, null, 101),
                list(pending.get(1).getText(), pending.get(1).getType(), pending.get(1).getCountry_code(), pending.get(1).getArticle_id()));
        // Offline nothing reaches the server; the kept row is the only copy until the restart.
        assertFalse(serverComments("COUNTRY", "country_code", "AR").toString().contains(onCountry));

        // Only a new start of Home, now online, sends the kept comments.
        home = restartOnline(home);

        // The pending table is empty once the server has taken both comments.
        assertEquals(0, DatabaseHelper.getHelper(home).getPendingCommentsDataDao().countOf());
        open(home, "COUNTRY");
        tap(home, R.id.fragment_country_view_see_comments);
        // Seen through the app's own list, not only the server, so the upload and the later read
        // agree.
        assertTrue(commentRows(home).toString(), commentRows(home).toString().contains(onCountry));
        assertTrue(serverComments("CITY", "article_id", "101").toString().contains(onCity));
    }

    @Test
    public void aCommentTheServerRefusesIsReportedAndTheArticleShowsAgain() throws Exception {
        Activity home = guide("alumna@fadu.test", "alumna123");
        // Counted before, so the assertion below shows the refused empty comment added nothing.
        int before = serverComments("CITY", "article_id", "101").length();

        open(home, "CITY");
        Fragment city = shown(home);
        tap(home, R.id.fragment_city_view_comment);
        // An empty comment is still sent; the server refuses it, and the app reports the error.
        write(home, "");

        assertEquals("Ocurrió un error al guardar el comentario", ShadowToast.getTextOfLatestToast());
        // After a refusal the app goes back to the article, unlike the unreachable case, which
        // stays on Add_comment.
        assertEquals(city, shown(home));
        assertEquals(before, serverComments("CITY", "article_id", "101").length());
    }

    @Test
    public void onAWorkTheListOfCommentsLetsATravellerAddOne() throws Exception {
        Activity home = guide("alumna@fadu.test", "alumna123");
        String text = "Desde la lista " + System.nanoTime();

        open(home, "ATTRACTION");
        assertEquals(View.VISIBLE, home.findViewById(R.id.fragment_attraction_view_comment).getVisibility());
        tap(home, R.id.fragment_attraction_view_see_comments);
        Fragment list = shown(home);
        // The add button inside the comment list opens Add_comment on top of the list.
        tap(home, R.id.fragment_comments_list_add_commnt);
        assertTrue(String.valueOf(shown(home)), shown(home) instanceof Add_comment);
        write(home, text);

        assertEquals("Comentario guardado correctamente", ShadowToast.getTextOfLatestToast());
        // After saving, the list's own fragment instance is shown again, not the article.
        assertEquals(list, shown(home));
        assertTrue(serverComments("ATTRACTION", "article_id", "301").toString().contains(text));
    }

    @Test
    public void onAWorkOnlyTravellersMayComment() throws Exception {
        Activity home = guide("turista@fadu.test", "turista123");

        open(home, "ATTRACTION");

        // The visitor account sees no comment button on a work, while the traveller account in the
        // other tests does.
        assertEquals(View.GONE, home.findViewById(R.id.fragment_attraction_view_comment).getVisibility());
    }

    @Test
    public void ratingAWorkOnlineStoresTheServersCountAndAverage() throws Exception {
        // A rating by user 2 is stored first, so the server's count and average are not just this
        // user's own rating.
        serverRating("2", 301, 1);
        Activity home = guide("alumna@fadu.test", "alumna123");
        open(home, "ATTRACTION");

        tap(home, R.id.fragment_attraction_view_attraction_rate);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        CustomRatingBar bar = dialog.findViewById(R.id.dialog_rate_rating);
        View send = dialog.findViewById(R.id.dialog_rate_send);
        // A new rating starts at zero stars, and send stays disabled until a star is tapped.
        assertEquals(0f, bar.getRating(), 0f);
        assertFalse(send.isEnabled());
        // Child 2 is the third star, so the rating sent is 3, as the stored personal rating shows
        // below.
        bar.getChildAt(2).performClick();
        assertTrue(send.isEnabled());
        send.performClick();
        // The click only starts the request; settling lets its reply be stored before the database
        // is read.
        AppHost.settle();

        assertEquals("Valoración guardada correctamente", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
        Attraction work = DatabaseHelper.getHelper(home).getAttractionDataDao().queryForId(301);
        JSONObject server = serverRating(301);
        assertEquals(3, (int) work.getPersonal_rating());
        // Count and average come from the server's ratings refresh for Argentina, so the stored
        // work must match what the server computed, not a value worked out on the device.
        assertEquals(server.getInt("ratings_count_travellers"), (int) work.getRatings_count());
        assertEquals(Float.parseFloat(server.getString("ratings_value_travellers")), work.getRatings_value(), 0f);

        tap(home, R.id.fragment_attraction_view_attraction_rate);
        CustomRatingBar again = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_rate_rating);
        // Opening the dialog again starts at the personal rating stored for the work, here 3
        // stars.
        assertEquals(3f, again.getRating(), 0f);
    }

    @Test
    public void aRatingAndACommentGivenOfflineAreKeptAndSentOnTheNextOnlineStart() throws Exception {
        // A prior rating by user 2 gives work 303 a server count and average before the offline
        // rating is added.
        serverRating("2", 303, 5);
        Activity home = guide("alumna@fadu.test", "alumna123");
        offline(home);

        // Work 303 lies in city 102, not in city 101 like the other works.
        open(home, "WORK_303");
        tap(home, R.id.fragment_attraction_view_attraction_rate);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((CustomRatingBar) dialog.findViewById(R.id.dialog_rate_rating)).getChildAt(1).performClick();
        dialog.findViewById(R.id.dialog_rate_send).performClick();
        AppHost.settle();

        assertEquals("Valoración guardada correctamente, se sincronizará cuando exista conexión a internet",
                ShadowToast.getTextOfLatestToast());
        List<PendingRating> pending = DatabaseHelper.getHelper(home).getPendingRatingDataDao().queryForAll();
        assertEquals(1, pending.size());
        assertEquals(list(303, 2), list(pending.get(0).getAttraction_id(), pending.get(0).getRating()));
        // A comment kept beside it has the same pending id (1) in its own table.
        tap(home, R.id.fragment_attraction_view_comment);
        write(home, "Sin conexión obra " + System.nanoTime());
        assertEquals(1, (int) DatabaseHelper.getHelper(home).getPendingCommentsDataDao().queryForAll().get(0).getId());
        // The ratings were refreshed a moment ago, so on this start only the upload's reply stores them.
        SharedPreferenceHelper.setSharedPreferenceLong(home, "rating_last_updated", System.currentTimeMillis());

        home = restartOnline(home);

        // Both tables are empty after the restart, so the rating and the comment, though both kept
        // with pending id 1, were each sent and cleared.
        assertEquals(0, DatabaseHelper.getHelper(home).getPendingRatingDataDao().countOf());
        assertEquals(0, DatabaseHelper.getHelper(home).getPendingCommentsDataDao().countOf());
        Attraction work = DatabaseHelper.getHelper(home).getAttractionDataDao().queryForId(303);
        JSONObject server = serverRating(303);
        // The refresh was marked recent, so these values can only come from the upload's reply.
        assertEquals(server.getInt("ratings_count_travellers"), (int) work.getRatings_count());
        assertEquals(Float.parseFloat(server.getString("ratings_value_travellers")), work.getRatings_value(), 0f);
    }

    @Test
    public void keptRatingsAreAllSentThoughTheFirstIsForAWorkNotStoredHere() throws Exception {
        // Ratings are written straight into the pending table; the one for work 401 comes first
        // and must not stop the one for 303.
        Activity home = guide("alumna@fadu.test", "alumna123");
        RuntimeExceptionDao<PendingRating, Integer> pending = DatabaseHelper.getHelper(home).getPendingRatingDataDao();
        pending.create(new PendingRating(401, new Date(), 4));
        pending.create(new PendingRating(303, new Date(), 2));

        // The upload is called directly, without a restart, so the ratings refresh does not run
        // alongside it.
        DataHelper.uploadPending(home);
        AppHost.settle();

        assertEquals(0, pending.countOf());
    }

    @Test
    public void theRatingsRefreshUpdatesTheWorksOfDownloadedCountries() throws Exception {
        // User 1 rates work 302 with 1 before Argentina is downloaded, then changes it to 5, so
        // the device holds an old average the refresh must replace.
        serverRating("1", 302, 1);
        Activity home = guide("turista@fadu.test", "turista123");
        serverRating("1", 302, 5);
        JSONObject server = serverRating(302);

        // A new start with no refresh time set to the recent past runs the ratings refresh for
        // downloaded countries.
        home = restartOnline(home);

        Attraction work = DatabaseHelper.getHelper(home).getAttractionDataDao().queryForId(302);
        assertEquals(server.getInt("ratings_count_travellers"), (int) work.getRatings_count());
        assertEquals(Float.parseFloat(server.getString("ratings_value_travellers")), work.getRatings_value(), 0f);
    }

    @Test
    public void theRatingsAreRefreshedOnceEveryThreeDays() throws Exception {
        // Same seeding as the previous test: the device downloads the average with rating 1, and
        // the server then moves to 5.
        serverRating("1", 302, 1);
        Activity home = guide("turista@fadu.test", "turista123");
        float downloaded = DatabaseHelper.getHelper(home).getAttractionDataDao().queryForId(302).getRatings_value();
        serverRating("1", 302, 5);
        // One hour in milliseconds, 3,600,000.
        long hour = 3600 * 1000L;

        // Marked as refreshed an hour ago, so this restart must leave the downloaded average as it
        // was.
        SharedPreferenceHelper.setSharedPreferenceLong(home, "rating_last_updated", System.currentTimeMillis() - hour);
        home = restartOnline(home);
        assertEquals(downloaded, DatabaseHelper.getHelper(home).getAttractionDataDao().queryForId(302).getRatings_value(), 0f);

        // 73 hours is just over three days (72 hours), so this restart refreshes and takes the
        // server's new average.
        SharedPreferenceHelper.setSharedPreferenceLong(home, "rating_last_updated", System.currentTimeMillis() - 73 * hour);
        home = restartOnline(home);
        assertEquals(Float.parseFloat(serverRating(302).getString("ratings_value_travellers")),
                DatabaseHelper.getHelper(home).getAttractionDataDao().queryForId(302).getRatings_value(), 0f);
    }

    // ---- the user's steps ------------------------------------------------------------------

    /** Logs in, downloads Argentina and returns Home on its Guide tab. */
    private static Activity guide(String email, String password) throws Exception {
        // login returns the screen the app ends on after logging in, and downloads need that Home
        // as their context.
        Activity home = AppHost.login(email, password);
        // The download only starts requests; settling waits for them, so every test begins with
        // Argentina stored.
        new DownloadsHelper(home).getCountry("AR");
        AppHost.settle();
        return home;
    }

    /** The device loses its connection. */
    private static void offline(Activity home) {
        ConnectivityManager cm = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info the app sees no connection; the server keeps running, so
        // only the app's offline path changes.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /** The connection is back and the user starts the app again: a new process and Home. */
    private Activity restartOnline(Activity home) {
        ConnectivityManager cm = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network is set so the new Home sees the device online.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The old Home is finished so only the new one is live.
        home.finish();
        // The cached country screens live for the whole process; clearing them lets the new Home
        // build fresh screens instead of ones made offline.
        CountryFragmentsHelper.getInstance().clear();
        // Home is started directly, without splash or login, so the stored session and data are
        // what the start-up sees.
        Activity next = AppHost.start(new Intent(AppHost.app(), Home.class));
        // Settling lets start-up uploads and the ratings refresh finish before the caller reads
        // the database.
        AppHost.settle();
        return next;
    }

    /** Types the comment and taps save. */
    private static void write(Activity home, String text) {
        ((EditText) home.findViewById(R.id.fragment_add_comment_text)).setText(text);
        // Saving runs the request or the offline save; tap settles so the toast and the next
        // screen are in place.
        tap(home, R.id.fragment_add_comment_save);
    }

    /** Opens the article of this kind from the Guide tab's list of countries. */
    private static void open(Activity home, String kind) {
        ((AppCompatActivity) home).getSupportFragmentManager().popBackStackImmediate(null, 1);
        // The previous line pops with a null name and flag 1 (inclusive), emptying the Guide back
        // stack so each open starts from the countries list.
        AppHost.settle();
        tapRow(home, R.id.countriesList, "AR");
        switch (kind) {
            case "COUNTRY":
                // For the country and the city, the first row of the next list opens their
                // article, so it is tapped by position.
                tapPosition(home, R.id.citiesList, 0);
                break;
            case "LANDSCAPE":
                tapPosition(home, R.id.citiesList, 0);
                tap(home, R.id.country_view_landscapes_button);
                tapRow(home, R.id.landscapesList, 31);
                break;
            case "CITY":
                tapRow(home, R.id.citiesList, 101);
                tapPosition(home, R.id.attractions_list_attractions, 0);
                break;
            case "EVENT":
                tapRow(home, R.id.citiesList, 101);
                tapPosition(home, R.id.attractions_list_attractions, 0);
                tap(home, R.id.fragment_city_view_events_btn);
                tapRow(home, R.id.eventList, 41);
                break;
            case "ATTRACTION":
                tapRow(home, R.id.citiesList, 101);
                // Works are found by id in the city's attractions list; 301 belongs to city 101.
                tapRow(home, R.id.attractions_list_attractions, 301);
                break;
            case "WORK_303":
                tapRow(home, R.id.citiesList, 102);
                tapRow(home, R.id.attractions_list_attractions, 303);
                break;
            case "AUTHOR":
                tapRow(home, R.id.citiesList, 101);
                tapRow(home, R.id.attractions_list_attractions, 301);
                TextView architects = (TextView) home.findViewById(R.id.fragment_attraction_view_attraction_arquitect);
                Spanned links = (Spanned) architects.getText();
                // Authors are reached through links in the architect text; the first link's
                // onClick is called directly, since a click on the TextView alone does not reach a
                // span.
                links.getSpans(0, links.length(), ClickableSpan.class)[0].onClick(architects);
                AppHost.settle();
                break;
        }
    }

    private static void tap(Activity home, int id) {
        // Every tap settles, so a view looked up next belongs to the screen the tap led to.
        home.findViewById(id).performClick();
        AppHost.settle();
    }

    private static void tapPosition(Activity home, int listId, int position) {
        ListView list = (ListView) home.findViewById(listId);
        // No row view is passed; the listener gets a null view, the position and the adapter's
        // item id.
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
        AppHost.settle();
    }

    /** Taps the row of the article with this id (or, for a country, this code). */
    private static void tapRow(Activity home, int listId, Object key) {
        ListView list = (ListView) home.findViewById(listId);
        // Scans every row the adapter holds and taps the first whose key matches; no match fails
        // with the list's resource name.
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            // key.equals is called on the caller's key, so a null key from keyOf simply does not
            // match.
            if (item != null && key.equals(keyOf(item))) {
                tapPosition(home, listId, i);
                return;
            }
        }
        throw new AssertionError("no row " + key + " in " + home.getResources().getResourceEntryName(listId));
    }

    private static Object keyOf(Object item) {
        // Countries are matched by code, such as "AR", and everything else by getId.
        if (item instanceof Country) {
            return ((Country) item).getCode();
        }
        try {
            // getId is found by reflection, so any item type with that method works; a boxed int
            // id like 101 equals an Integer key.
            return item.getClass().getMethod("getId").invoke(item);
        } catch (ReflectiveOperationException e) {
            // An item with no getId gets no key and can never be tapped by tapRow.
            return null;
        }
    }

    // ---- what the screen shows -------------------------------------------------------------

    /** The fragment shown in the Guide tab's container. */
    private static Fragment shown(Activity home) {
        // Only the Guide container is searched, so fragments of other tabs never count.
        return ((AppCompatActivity) home).getSupportFragmentManager().findFragmentById(R.id.fragment_guide);
    }

    private static String textOf(Activity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    /** The rows of the shown Comments_list, each as its texts (user, date, text). */
    private static List<List<String>> commentRows(Activity home) {
        // Fails at once, naming the shown fragment, if the list screen is not the one shown.
        assertTrue(String.valueOf(shown(home)), shown(home) instanceof Comments_list);
        ListView list = (ListView) home.findViewById(R.id.fragment_comments_list_listview);
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built by the adapter with no view to reuse, so rows off screen count
            // too; visibleTexts skips hidden views and empty texts.
            rows.add(AppHost.visibleTexts(list.getAdapter().getView(i, null, (ViewGroup) list)));
        }
        return rows;
    }

    /**
     * Unlike List.of, this list keeps nulls, which the pending comment checks need.
     */
    private static List<Object> list(Object... items) {
        List<Object> out = new ArrayList<>();
        for (Object item : items) {
            out.add(item);
        }
        return out;
    }

    // ---- the server, read and fed directly -------------------------------------------------

    private static String call(Request request) throws Exception {
        // The response is closed by try-with-resources once its body is read as a string.
        try (Response response = HttpHelper.client.newCall(request).execute()) {
            return response.body().string();
        }
    }

    private static JSONArray serverComments(String type, String field, String value) throws Exception {
        // Values are appended unencoded; the codes and ids used here are plain letters and digits.
        return new JSONArray(call(new Request.Builder()
                .url(SERVER + "/get_comments?" + field + "=" + value + "&type=" + type).build()));
    }

    /** Another user (the teacher) comments on the article. */
    private static void serverComment(String type, String field, String value, String text) throws Exception {
        // The comment is sent as user "1"'s pending item; the article id goes as a number and a
        // country code as a string.
        JSONObject item = new JSONObject().put("pending_id", 1).put("created_by", "1").put("type", "comment")
                .put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()))
                .put("article_type", type).put("text", text)
                .put(field, field.equals("article_id") ? (Object) Integer.valueOf(value) : value);
        // The server answers each pending item with a code, and 200 is required so a refused setup
        // fails here rather than later.
        JSONArray reply = new JSONArray(TestServer.post("/save_pending", new JSONObject().put("pending", new JSONArray().put(item))));
        assertEquals(200, reply.getJSONObject(0).getInt("code"));
    }

    /** Another user rates the work. */
    private static void serverRating(String userId, int work, int rating) throws Exception {
        // Ratings use the same save_pending path, keyed by the work's attraction id.
        JSONObject item = new JSONObject().put("pending_id", 1).put("created_by", userId).put("type", "rating")
                .put("attraction_id", work).put("rating", rating);
        JSONArray reply = new JSONArray(TestServer.post("/save_pending", new JSONObject().put("pending", new JSONArray().put(item))));
        assertEquals(200, reply.getJSONObject(0).getInt("code"));
    }

    /** The work's count and average as the server's ratings refresh gives them. */
    private static JSONObject serverRating(int work) throws Exception {
        // Asks for Argentina's ratings as the refresh does and takes the first country's list.
        JSONArray countries = new JSONArray(TestServer.post("/get_ratings", new JSONObject().put("countries", new JSONArray().put("AR"))));
        JSONArray ratings = countries.getJSONObject(0).getJSONArray("ratings");
        for (int i = 0; i < ratings.length(); i++) {
            if (ratings.getJSONObject(i).getInt("id") == work) {
                return ratings.getJSONObject(i);
            }
        }
        // Reached only when the work is missing from that list.
        throw new AssertionError("no work " + work);
    }
}
