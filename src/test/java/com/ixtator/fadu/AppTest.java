package com.ixtator.fadu;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.Before;

/**
 * Each test runs on a new device: the database helper the app shares is let go between tests.
 */
public abstract class AppTest {

    @Before
    public void newDevice() {
        OpenHelperManager.setHelper(null);
    }
}
