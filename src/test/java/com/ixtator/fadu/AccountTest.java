/*
 * Drives the account screens end to end under Robolectric. Each test starts from Login through
 * AppHost, types into the views and clicks, calls AppHost.settle before reading a toast or stored
 * state, and uses AppHost.follow to get the screen shown next. Results are checked in three
 * places: the app's preference file through SharedPreferenceHelper, the topics the local
 * FirebaseMessaging holds, and the topics TestServer reports for the push token. The tests rely on
 * the accounts the server already knows, with their passwords, and one test swaps the shared
 * HttpHelper.client and then puts it back.
 */
package com.ixtator.fadu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.support.design.widget.TabLayout;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.firebase.messaging.FirebaseMessaging;
import com.ixtator.fadu.activities.ForgotPassword;
import com.ixtator.fadu.activities.Home;
import com.ixtator.fadu.activities.Login;
import com.ixtator.fadu.activities.Register;
import com.ixtator.fadu.helpers.HttpHelper;
import com.ixtator.fadu.helpers.SharedPreferenceHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import okhttp3.OkHttpClient;


@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTest {

    /**
     * Topics any logged-in device ends up in, whatever its user; a user who is not a traveller
     * must hold exactly these.
     */
    private static final Set<String> EVERY_DEVICE = new HashSet<>(Arrays.asList("fadu_todos", "fadu_android"));
    /**
     * Topic the traveller account joins on top of EVERY_DEVICE and must leave on logout.
     */
    private static final String GROUP_TOPIC = "viaje_estudios_2025";

    @Test
    public void registeringANewAccountLogsItInAndOpensHome() throws Exception {
        // A fresh address on each run, so the server has never seen it and registration cannot end
        // in usr_exists.
        String email = "ana." + UUID.randomUUID() + "@fadu.test";
        Activity register = openRegister();

        fillRegister(register, email);
        // DatePicker months start at zero, so 1995, 4, 17 is 17 May 1995, which the stored user
        // shows as 05/17/95.
        pickBirthDate(register, 1995, 4, 17);
        ((CheckBox) register.findViewById(R.id.register_legal_checkbox)).setChecked(true);
        register.findViewById(R.id.register_register).performClick();
        AppHost.settle();
        Activity shown = AppHost.follow(register);

        assertTrue(shown.toString(), shown instanceof Home);
        // The registered user is kept as a JSON string under user, and a new account gets neither
        // teacher nor traveller rights.
        JSONObject user = new JSONObject(pref("user"));
        assertEquals(email, user.getString("email"));
        assertEquals("05/17/95", user.getString("birth_date"));
        assertTrue(flag("logged_in"));
        assertFalse(flag("is_teacher"));
        assertFalse(flag("is_traveller"));
    }

    @Test
    public void registerAsksForEveryFieldAndTheTermsAndRefusesAKnownEmail() throws Exception {
        Activity register = openRegister();
        // This address is already known to the server, so the third click below reaches the
        // usr_exists answer.
        fillRegister(register, "turista@fadu.test");

        // With the birth date still empty, the click is refused before any request is made, which
        // is why this toast is read without settle.
        register.findViewById(R.id.register_register).performClick();
        assertEquals(text(R.string.required_fields), ShadowToast.getTextOfLatestToast());

        // Once a date is filled, the refusal moves to the unchecked terms box: the fields are
        // checked before the terms.
        pickBirthDate(register, 1990, 10, 2);
        register.findViewById(R.id.register_register).performClick();
        assertEquals(text(R.string.legal_required), ShadowToast.getTextOfLatestToast());

        ((CheckBox) register.findViewById(R.id.register_legal_checkbox)).setChecked(true);
        register.findViewById(R.id.register_register).performClick();
        // Only this third click sends a request, so settle must run before the toast is read.
        AppHost.settle();
        assertEquals(text(R.string.usr_exists), ShadowToast.getTextOfLatestToast());
        // A refused registration stays on Register and leaves the session logged out.
        assertTrue(AppHost.follow(register) instanceof Register);
        assertFalse(flag("logged_in"));
    }

    @Test
    public void loggingInStoresTheUserWithTheirRightsAndOpensHome() throws Exception {
        // The teacher account comes back with both rights, stored as the is_teacher and
        // is_traveller flags.
        Activity shown = AppHost.login("docente@fadu.test", "docente123");

        assertTrue(shown.toString(), shown instanceof Home);
        assertEquals("docente@fadu.test", new JSONObject(pref("user")).getString("email"));
        assertTrue(flag("logged_in"));
        assertTrue(flag("is_teacher"));
        assertTrue(flag("is_traveller"));
    }

    @Test
    public void loginAsksForBothFieldsAValidEmailAndTheRightPassword() throws Exception {
        Activity login = AppHost.launch();

        // The first two tries fail in local checks and are read without settle: an empty email
        // gives required_fields, and docente@fadu gives invalid_email.
        logIn(login, "", "docente123");
        assertEquals(text(R.string.required_fields), ShadowToast.getTextOfLatestToast());
        logIn(login, "docente@fadu", "docente123");
        assertEquals(text(R.string.invalid_email), ShadowToast.getTextOfLatestToast());
        // A well-formed address with the wrong password goes to the server, so its answer is read
        // only after settle.
        logIn(login, "docente@fadu.test", "docente321");
        AppHost.settle();
        assertEquals(text(R.string.usr_pass_incorrect), ShadowToast.getTextOfLatestToast());

        assertTrue(AppHost.follow(login) instanceof Login);
        assertFalse(flag("logged_in"));
    }

    @Test
    public void loggingOutClearsTheSessionLeavesTheTopicsAndShowsLogin() throws Exception {
        Activity home = AppHost.login("alumna@fadu.test", "alumna123");
        // Checked first, so the empty set after logout shows that topics were left, not that none
        // were ever joined.
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains(GROUP_TOPIC));

        Activity shown = logOut(home);

        assertTrue(shown.toString(), shown instanceof Login);
        assertFalse(flag("logged_in"));
        assertNull(pref("user"));
        // The preference key is the text of the FirebaseTokenSent resource; false after logout
        // means the token has to be sent again on the next login.
        assertFalse(flag(text(R.string.FirebaseTokenSent)));
        assertEquals(new HashSet<String>(), FirebaseMessaging.getInstance().getTopics());
    }

    @Test
    public void forgottenPasswordForAKnownEmailIsSentAndLoginShown() throws Exception {
        Activity forgot = openForgotPassword();

        ((EditText) forgot.findViewById(R.id.forgot_email)).setText("turista@fadu.test");
        // A known address: the app reports the mail as sent and moves back to Login.
        forgot.findViewById(R.id.forgot_send).performClick();
        AppHost.settle();

        assertEquals(text(R.string.forgot_sent), ShadowToast.getTextOfLatestToast());
        Activity shown = AppHost.follow(forgot);
        assertTrue(shown.toString(), shown instanceof Login);
    }

    @Test
    public void forgottenPasswordAsksForAnEmailAndRefusesAnUnknownOne() throws Exception {
        Activity forgot = openForgotPassword();

        // With the field empty, the app answers with required_fields.
        forgot.findViewById(R.id.forgot_send).performClick();
        AppHost.settle();
        assertEquals(text(R.string.required_fields), ShadowToast.getTextOfLatestToast());

        ((EditText) forgot.findViewById(R.id.forgot_email)).setText("nadie." + UUID.randomUUID() + "@fadu.test");
        // A random address the server cannot know is answered with usr_dont_exists, and the screen
        // stays on ForgotPassword.
        forgot.findViewById(R.id.forgot_send).performClick();
        AppHost.settle();
        assertEquals(text(R.string.usr_dont_exists), ShadowToast.getTextOfLatestToast());
        assertTrue(AppHost.follow(forgot) instanceof ForgotPassword);
    }

    @Test
    public void aRequestThatFailsClosesTheProgressAndSaysSoOnForgotPasswordAndRegister() throws Exception {
        Activity forgot = openForgotPassword();
        OkHttpClient client = HttpHelper.client;
        // Every call made through this client throws SocketTimeoutException, an IOException, so
        // OkHttp hands it to the callback's onFailure without reaching the server.
        HttpHelper.client = client.newBuilder().addInterceptor(chain -> {
            throw new SocketTimeoutException("timeout");
        }).build();
        try {
            ((EditText) forgot.findViewById(R.id.forgot_email)).setText("turista@fadu.test");
            forgot.findViewById(R.id.forgot_send).performClick();
            AppHost.settle();
            // The latest dialog is the progress dialog shown while the request ran; the failure
            // must close it and show generic_error.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertEquals(text(R.string.generic_error), ShadowToast.getTextOfLatestToast());

            // Going back to Login and on to Register repeats the same failure check for the
            // register request, with the failing client still in place.
            forgot.findViewById(R.id.forgot_go_back).performClick();
            Activity login = AppHost.follow(forgot);
            login.findViewById(R.id.login_register).performClick();
            Activity register = AppHost.follow(login);
            fillRegister(register, "ana." + UUID.randomUUID() + "@fadu.test");
            pickBirthDate(register, 1995, 4, 17);
            ((CheckBox) register.findViewById(R.id.register_legal_checkbox)).setChecked(true);
            register.findViewById(R.id.register_register).performClick();
            AppHost.settle();
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertEquals(text(R.string.generic_error), ShadowToast.getTextOfLatestToast());
        } finally {
            // Runs even when an assertion fails: HttpHelper.client is static, so later tests in
            // the same process would otherwise fail every request.
            HttpHelper.client = client;
        }
    }

    @Test
    public void homeOnlineSendsThePushTokenAndJoinsTheTopicsOfATraveller() throws Exception {
        AppHost.login("alumna@fadu.test", "alumna123");

        // A traveller joins the shared topics and the group topic, and the server must hold the
        // same set for this device's token.
        Set<String> expected = new HashSet<>(EVERY_DEVICE);
        expected.add(GROUP_TOPIC);
        assertEquals(expected, FirebaseMessaging.getInstance().getTopics());
        // FirebaseTokenSent is true once the token has reached the server.
        assertTrue(flag(text(R.string.FirebaseTokenSent)));
        assertEquals(expected, serverTopicsOf(pref(text(R.string.FirebaseToken))));
        assertTrue(flag("is_traveller"));
        // Logging in as a traveller also stores a value above zero under traveller_last_updated.
        assertTrue(SharedPreferenceHelper.getSharedPreferenceLong(AppHost.app(), "traveller_last_updated", 0) > 0);
    }

    @Test
    public void anotherUserLoggingInOnTheSameDeviceTakesTheTokenWithoutTheFormerRights() throws Exception {
        // The device token outlives the logout, so the second user has to take it over.
        Activity login = logOut(AppHost.login("alumna@fadu.test", "alumna123"));

        logIn(login, "turista@fadu.test", "turista123");
        AppHost.settle();
        Activity shown = AppHost.follow(login);

        assertTrue(shown.toString(), shown instanceof Home);
        // The second user is not a traveller, so locally and on the server only EVERY_DEVICE
        // remains: the former user's group topic is not carried over.
        assertFalse(flag("is_traveller"));
        assertEquals(EVERY_DEVICE, FirebaseMessaging.getInstance().getTopics());
        assertEquals(EVERY_DEVICE, serverTopicsOf(pref(text(R.string.FirebaseToken))));
    }

    private static Activity openRegister() throws Exception {
        Activity login = AppHost.launch();
        login.findViewById(R.id.login_register).performClick();
        // Returns the Register screen that the login_register click opened.
        return AppHost.follow(login);
    }

    private static Activity openForgotPassword() throws Exception {
        Activity login = AppHost.launch();
        login.findViewById(R.id.login_forgot_pass).performClick();
        return AppHost.follow(login);
    }

    private static void fillRegister(Activity register, String email) {
        ((EditText) register.findViewById(R.id.register_name)).setText("Ana");
        ((EditText) register.findViewById(R.id.register_lastname)).setText("Suárez");
        ((EditText) register.findViewById(R.id.register_email)).setText(email);
        ((EditText) register.findViewById(R.id.register_pass)).setText("ana12345");
        ((EditText) register.findViewById(R.id.register_country)).setText("Uruguay");
    }

    /** Focusing the birth date field opens the date picker; the user picks a date and accepts. */
    private static void pickBirthDate(Activity register, int year, int month, int day) {
        register.findViewById(R.id.register_birth_date).requestFocus();
        // Focusing opened the picker just now, so it is the latest dialog; the cast fails if
        // focusing opened none.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        // The date reaches the screen only when the positive button is pressed; updateDate alone
        // only moves the picker.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();
    }

    private static void logIn(Activity login, String email, String password) {
        ((EditText) login.findViewById(R.id.login_email)).setText(email);
        ((EditText) login.findViewById(R.id.login_pass)).setText(password);
        // Only clicks; the caller decides whether to settle, since local checks answer without a
        // request.
        login.findViewById(R.id.login_login).performClick();
    }

    /** Taps the Settings tab, then the logout button; returns the screen shown after. */
    private static Activity logOut(Activity home) {
        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(4).select();
        // Lets the tab's fragment transactions run, so the logout button exists before it is
        // looked up.
        AppHost.settle();
        home.findViewById(R.id.logout).performClick();
        AppHost.settle();
        // Returns the screen that logout moved to.
        return AppHost.follow(home);
    }

    /** The topics the server holds for a push token (its get_token_topics endpoint). */
    private static Set<String> serverTopicsOf(String token) throws Exception {
        // Posts the token as JSON and reads the data array of the answer as topic names; a set
        // drops order and duplicates.
        JSONArray data = new JSONObject(TestServer.post("/get_token_topics", new JSONObject().put("token", token))).getJSONArray("data");
        Set<String> topics = new HashSet<>();
        for (int i = 0; i < data.length(); i++) {
            topics.add(data.getString(i));
        }
        return topics;
    }

    private static String text(int id) {
        return AppHost.app().getString(id);
    }

    /**
     * A null default lets assertNull tell a removed key from a stored one.
     */
    private static String pref(String key) {
        return SharedPreferenceHelper.getSharedPreferenceString(AppHost.app(), key, null);
    }

    /**
     * A missing key reads as false, so assertFalse holds both after the key is cleared and after
     * an explicit false.
     */
    private static boolean flag(String key) {
        return SharedPreferenceHelper.getSharedPreferenceBoolean(AppHost.app(), key, false);
    }
}
