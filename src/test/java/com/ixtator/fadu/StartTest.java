package com.ixtator.fadu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.ixtator.fadu.activities.Login;
import com.ixtator.fadu.classes.Country;
import com.ixtator.fadu.helpers.DatabaseHelper;
import com.ixtator.fadu.helpers.FileHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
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
            File picture = FileHelper.getStorageFile(shown, "RESOURCES", FileHelper.getFileName(country.getCode() + ".jpg"));
            assertTrue(picture.getPath(), picture.length() > 0);
        }
    }
}
