/*
 * Checks how the app starts. One test launches the app for the first time and expects the Login
 * screen, the two countries from the server stored, and a non-empty picture file for each country.
 * The other test answers `Splash`'s permission request by denying every permission, confirms the
 * dialog that follows, and expects `Splash` to finish.
 */
package com.ixtator.fadu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;

import com.ixtator.fadu.activities.Login;
import com.ixtator.fadu.activities.Splash;
import com.ixtator.fadu.classes.Country;
import com.ixtator.fadu.helpers.DatabaseHelper;
import com.ixtator.fadu.helpers.FileHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {

    @Test
    public void firstRunStoresTheServersCountriesWithTheirPicturesAndShowsLogin() throws Exception {
        Activity shown = AppHost.launch();

        assertTrue(shown.toString(), shown instanceof Login);
        List<Country> countries = DatabaseHelper.getHelper(shown).getCountryDataDao().queryForAll();
        assertEquals(2, countries.size());
        for (Country country : countries) {
            // The picture is looked up by the country code plus ".jpg" in the RESOURCES storage.
            File picture = FileHelper.getStorageFile(shown, "RESOURCES", FileHelper.getFileName(country.getCode() + ".jpg"));
            assertTrue(picture.getPath(), picture.length() > 0);
        }
    }

    @Test
    public void confirmingThatThePermissionsAreDeniedClosesTheApp() throws Exception {
        // `Splash` is built directly here rather than through `AppHost.launch`, so the server is
        // made sure of first.
        TestServer.ensureRunning();
        Activity splash = Robolectric.buildActivity(Splash.class).setup().get();
        AppHost.settle();
        // Robolectric records the permission request as an activity started for a result, and its
        // intent carries the permission names.
        Intent request = shadowOf(splash).getNextStartedActivityForResult().intent;
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // The results array is parallel to the names, with one denial for each name.
        int[] denied = new int[names.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        shadowOf(splash).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, denied));
        AppHost.settle();

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.settle();

        assertTrue(splash.isFinishing());
    }
}
