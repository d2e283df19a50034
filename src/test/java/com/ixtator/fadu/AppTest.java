package com.ixtator.fadu;

import com.ixtator.fadu.classes.Singleton_badge;
import com.ixtator.fadu.classes.Singleton_download;
import com.ixtator.fadu.helpers.CountryFragmentsHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Before;

/**
 * Each test runs on a new device: what the app keeps for its whole process (the shared database
 * helper, the cached country screens, the badge counts and the download trackers) starts afresh,
 * and the requests a test started end before the next test begins.
 */
public abstract class AppTest {

    @Before
    public void newDevice() {
        OpenHelperManager.setHelper(null);
        CountryFragmentsHelper.getInstance().clear();
        Singleton_badge.getInstance().setCount_outdated(0);
        Singleton_badge.getInstance().setCount_news(0);
        Singleton_download.getInstance().remove("AR");
        Singleton_download.getInstance().remove("PE");
    }

    @After
    public void requestsEnd() {
        AppHost.settle();
    }
}
