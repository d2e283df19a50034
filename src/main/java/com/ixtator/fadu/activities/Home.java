/*
 * Acts as the main tabbed screen. When the "logged_in" preference is false it hands over to the
 * login action and stops; otherwise it builds a five-page pager whose tab icons and settings badge
 * are kept in step by a page listener and two broadcast receivers. With a network available,
 * onCreate registers the Firebase token with the server, checks traveller status over HTTP, and
 * starts update, pending upload and rating refresh work. A MapsWithMe response in the intent is
 * turned into an article launch, and a "fragmentToGo" extra picks the starting tab. Receivers
 * registered at the end of onCreate are unregistered in onDestroy.
 */
package com.ixtator.fadu.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.mapswithme.maps.api.DownloadMapsWithMeDialog;
import com.mapswithme.maps.api.MWMPoint;
import com.mapswithme.maps.api.MWMResponse;
import com.mapswithme.maps.api.MapsWithMeApi;
import com.ixtator.fadu.R;
import com.ixtator.fadu.adapters.TabsAdapter;
import com.ixtator.fadu.classes.BadgeTabLayout;
import com.ixtator.fadu.classes.Country;
import com.ixtator.fadu.classes.CustomPageViewer;
import com.ixtator.fadu.classes.News;
import com.ixtator.fadu.classes.Singleton_badge;
import com.ixtator.fadu.classes.Singleton_download;
import com.ixtator.fadu.fragments.Advanced_search;
import com.ixtator.fadu.fragments.Cities_list;
import com.ixtator.fadu.fragments.Favorites;
import com.ixtator.fadu.fragments.Guide;
import com.ixtator.fadu.fragments.Itineraries;
import com.ixtator.fadu.fragments.Settings;
import com.ixtator.fadu.helpers.DataHelper;
import com.ixtator.fadu.helpers.DatabaseHelper;
import com.ixtator.fadu.helpers.DownloadsHelper;
import com.ixtator.fadu.helpers.FileHelper;
import com.ixtator.fadu.helpers.HttpHelper;
import com.ixtator.fadu.helpers.MessagesHelper;
import com.ixtator.fadu.helpers.NetworkUtil;
import com.ixtator.fadu.helpers.SharedPreferenceHelper;
import com.ixtator.fadu.helpers.StringHelper;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

public class Home extends AppCompatActivity   {

    /**
     * Set by the first back press on an empty back stack and cleared 2000 ms later; a second press
     * while it is true finishes the activity.
     */
    private Boolean exit = false;
    private ViewPager viewPager;
    private BadgeTabLayout tabLayout;

    /**
     * Assigned only by the two register methods at the end of onCreate, so both stay null when
     * onCreate returns early for login.
     */
    BroadcastReceiver notificationUIReciver;
    BroadcastReceiver downloadsUIReciver;
    /**
     * Holds the last transaction used to redraw the cities list after a download completes.
     */
    public FragmentTransaction ft;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The default is false, so a first run with no stored value goes to login.
        Boolean logged_in = SharedPreferenceHelper.getSharedPreferenceBoolean(getApplicationContext(), "logged_in", false);

        if(!logged_in){
            Intent intent = new Intent("com.ixtator.fadu.activities.Login");
            startActivity(intent);
            // The return skips layout, pager and receiver setup, which is why onDestroy has to
            // cope with null receivers.
            finish();
            return;
        }

        setContentView(R.layout.activity_home);
        // The cast requires the layout's viewpager view to be a CustomPageViewer, or a
        // ClassCastException is thrown.
        viewPager = (CustomPageViewer) findViewById(R.id.viewpager);
        setupViewPager(viewPager);


        tabLayout = (BadgeTabLayout) findViewById(R.id.tabs);
        // Runs after setupViewPager so the pager already has its adapter; setupTabIcons then
        // addresses tabs 0 to 4.
        tabLayout.setupWithViewPager(viewPager);
        setupTabIcons();


        if(NetworkUtil.getConnectivityStatus(getApplicationContext()) != NetworkUtil.TYPE_NOT_CONNECTED){
            //setup firebase
            if(!SharedPreferenceHelper.checkSharedPreference(getApplicationContext(), getResources().getString(R.string.FirebaseToken))){
                // Fetched and saved only while the preference key is absent, so later launches
                // reuse the stored token.
                String token = FirebaseInstanceId.getInstance().getToken();
                SharedPreferenceHelper.setSharedPreferenceString(getApplicationContext(), getResources().getString(R.string.FirebaseToken), token);
            }

            if(!SharedPreferenceHelper.getSharedPreferenceBoolean(getApplicationContext(), getResources().getString(R.string.FirebaseTokenSent), false)){
                // The sent flag is set only by send_token_response on a "200" code, so the upload
                // is retried on every connected launch until it succeeds.
                sendTokenToServer();
            }

            //delete images from previous versions
            if(!SharedPreferenceHelper.getSharedPreferenceBoolean(getApplicationContext(), getResources().getString(R.string.ImagesFromPreviousVersion), false)){
                // The flag is set only when deletion reports success, so a failed deletion is
                // tried again on the next connected launch.
                boolean deleted = deletePreviousImages();
                if(deleted)
                    SharedPreferenceHelper.setSharedPreferenceBoolean(getApplicationContext(), getResources().getString(R.string.ImagesFromPreviousVersion), true);
            }


            long now = new Date().getTime();

            //verify if teacher is traveller
            getIfTraveller();

            if(!MapsWithMeApi.isMapsWithMeInstalled(getApplicationContext())){

                // Shown on every connected launch for as long as MapsWithMe is not installed.
                new DownloadMapsWithMeDialog(this).show();
            }

            DataHelper.checkUpdate(this, tabLayout);
            DataHelper.uploadPending(getApplicationContext());


            // 259200000 ms is 3 × 24 × 3600 × 1000, i.e. three days. With a stored time T, ratings
            // refresh once now exceeds T + 259200000; the default 0 puts the sum far in the past,
            // so refresh runs when no time is stored.
            long last_updated_plus_three_days = SharedPreferenceHelper.getSharedPreferenceLong(getApplicationContext(), "rating_last_updated", 0) + 259200000;
            if(last_updated_plus_three_days < now){
                DataHelper.refreshRatings(getApplicationContext());
            }
        }


        // These run whether or not there is a network. handleMapsMeIntent may finish Home straight
        // away and open an article instead.
        handleMapsMeIntent(getIntent());
        // Reads the launching intent; the returned value is ignored.
        handleNotificationIntent();
        registerNotificationBroadcastReceiver();
        registerDownloadBroadcastReceiver();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both are null when onCreate went to Login before registering them.
        if (notificationUIReciver != null) unregisterReceiver(notificationUIReciver);
        if (downloadsUIReciver != null) unregisterReceiver(downloadsUIReciver);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only the maps response is handled here; the "fragmentToGo" extra is not re-read, and
        // getIntent still returns the launching intent because setIntent is not called.
        handleMapsMeIntent(intent);
    }

    @Override
    public void onBackPressed() {

        // Fragments pushed inside a tab sit on this back stack, so super pops them before the
        // double-press exit logic applies.
        int backStackEntryCount = getSupportFragmentManager().getBackStackEntryCount();

        if(backStackEntryCount == 0){
            if (exit) {
                finish(); // finish activity
            } else {
                MessagesHelper.toastMainThread(this, "Pulsa otra vez para salir");
                exit = true;
                // Two presses within 2000 ms exit; after that delay the runnable resets the flag
                // and the next press only shows the toast again.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        exit = false;
                    }
                }, 2000);

            }

        }
        else {
            super.onBackPressed();
        }
    }

    ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener(){

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        // Pops the whole back stack (null name with the inclusive flag) so fragments pushed inside
        // one tab don't carry over to another. It then resets all five icons to inactive and marks
        // only the selected one active. For example, selecting position 2 shows search_active with
        // the other four inactive; a position outside 0–4 leaves all five inactive.
        @Override
        public void onPageSelected(int position) {
            //clean tabs button
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

            //empty all tabs icons
            tabLayout.with(0).icon(R.drawable.guide).build();
            tabLayout.with(1).icon(R.drawable.itinerary).build();
            tabLayout.with(2).icon(R.drawable.search).build();
            tabLayout.with(3).icon(R.drawable.favorite).build();
            tabLayout.with(4).icon(R.drawable.settings).build();


            switch (position)
            {
                case 0:
                    tabLayout.with(position).icon(R.drawable.guide_active).build();
                    break;
                case 1:
                    tabLayout.with(position).icon(R.drawable.itinerary_active).build();
                    break;
                case 2:
                    tabLayout.with(position).icon(R.drawable.search_active).build();
                    break;
                case 3:
                    tabLayout.with(position).icon(R.drawable.favorite_active).build();
                    break;
                case 4:
                    tabLayout.with(position).icon(R.drawable.settings_active).build();
                    break;
                default:
                    break;

            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * An offscreen limit of 2 keeps up to two pages on each side of the current one alive. Tab 0
     * starts active to match the pager's initial page. Tab 4's badge shows Singleton_badge's total
     * after the unread-news count is refreshed; the download receiver also feeds it the
     * outdated-country count.
     */
    private void setupTabIcons() {

        //set view pager sise
        viewPager.setOffscreenPageLimit(2);
        //initiate all tabs without badge

        tabLayout.with(0).noBadge().icon(R.drawable.guide_active).build();
        tabLayout.with(1).noBadge().icon(R.drawable.itinerary).build();
        tabLayout.with(2).noBadge().icon(R.drawable.search).build();
        tabLayout.with(3).noBadge().icon(R.drawable.favorite).build();
        Integer unreaded_news = News.getUnreadedNews(getApplicationContext());
        Singleton_badge.getInstance().setCount_news(unreaded_news);
        Integer n = Singleton_badge.getInstance().getTotal();
        tabLayout.with(4).hasBadge().badgeCount(n).icon(R.drawable.settings).build();

    }
    /**
     * The order of addFragment calls fixes positions 0–4. The icon code and
     * handleNotificationIntent (4 for settings, 1 for "Home") depend on that order, so reordering
     * the pages means updating them too.
     */
    private void setupViewPager(ViewPager viewPager) {
        TabsAdapter adapter = new TabsAdapter(getSupportFragmentManager());
        adapter.addFragment(new Guide());
        adapter.addFragment(new Itineraries());
        adapter.addFragment(new Advanced_search());
        adapter.addFragment(new Favorites());
        adapter.addFragment(new Settings());
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(pageListener);
    }

    /**
     * Needs both the stored token and the stored "user" JSON, and does nothing if either is empty.
     * It posts {"firebase_token", "user_id", "device":"android"}. If the user JSON lacks "id" the
     * exception is only printed, so the sent flag stays false and the next launch tries again.
     */
    private void sendTokenToServer(){

        String token = SharedPreferenceHelper.getSharedPreferenceString(getApplicationContext(), getResources().getString(R.string.FirebaseToken), "");
        String usr_str = SharedPreferenceHelper.getSharedPreferenceString(getApplicationContext(), "user", "");

        if(!StringHelper.isNullOrEmpty(token) && !StringHelper.isNullOrEmpty(usr_str)){
            try {
                JSONObject user = new JSONObject(usr_str);

                JSONObject json = new JSONObject();
                json.put("firebase_token", token);
                json.put("user_id", user.getString("id"));
                json.put("device", "android");

                HttpHelper.post(getString(R.string.register_token), json.toString(),null, send_token_response);
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
    }
    /**
     * Compares "code" as a string to "200". On a match it marks the token as sent, subscribes to
     * the all and Android topics, and also subscribes to a server-supplied "topic" when one is
     * non-empty. Any other code leaves the flag unset. The finally block closes the body on every
     * path.
     */
    Callback send_token_response = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            Log.d("Exception", e.toString());
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            try
            {
                String res_body = response.body().string();
                Log.d("*** Firebase ***", res_body);
                JSONObject res = new JSONObject(res_body);

                if(res.getString("code").equals("200")){

                    SharedPreferenceHelper.setSharedPreferenceBoolean(getApplicationContext(), getResources().getString(R.string.FirebaseTokenSent), true);
                    FirebaseMessaging.getInstance().subscribeToTopic(getString(R.string.FirebaseAllTopic));
                    FirebaseMessaging.getInstance().subscribeToTopic(getString(R.string.FirebaseAndroidTopic));

                    String topic = res.optString("topic");
                    if(!StringHelper.isNullOrEmpty(topic)){
                        FirebaseMessaging.getInstance().subscribeToTopic(topic);
                        Log.d("*** Firebase ***", "registered");
                    }

                }
            } catch(Exception e){
                e.printStackTrace();
            }
            finally {
                response.body().close();
            }
        }
    };

    /**
     * Skipped when no user is stored. The user's numeric "id" is formatted into the
     * get_if_traveller URL resource.
     */
    private void getIfTraveller(){
        String usr_str = SharedPreferenceHelper.getSharedPreferenceString(getApplicationContext(), "user", "");

        if(!StringHelper.isNullOrEmpty(usr_str)){
            try {
                Integer user_id = new JSONObject(usr_str).getInt("id");
                HttpHelper.get(getString(R.string.get_if_traveller, user_id), null, get_traveller_response);
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * optBoolean yields false when "is_traveller" is missing or not a boolean, so such a reply is
     * stored as not-traveller. The topic is subscribed only when the value is true, but the flag
     * and a timestamp are written either way.
     */
    Callback get_traveller_response = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            Log.d("Exception", e.toString());
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            try
            {
                String res_body = response.body().string();
                Log.d("* getting traveller *", res_body);
                JSONObject res = new JSONObject(res_body);

                Boolean is_traveller = res.optBoolean("is_traveller");

                if(is_traveller)
                {
                    String topic = res.optString("topic");
                    FirebaseMessaging.getInstance().subscribeToTopic(topic);
                }

                SharedPreferenceHelper.setSharedPreferenceBoolean(getApplicationContext(), "is_traveller", is_traveller);
                SharedPreferenceHelper.setSharedPreferenceLong(getApplicationContext(), "traveller_last_updated", new Date().getTime());
            } catch(Exception e){
                e.printStackTrace();
            }
            finally {
                response.body().close();
            }
        }
    };

    /**
     * Its result decides whether the previous-images flag is set in onCreate.
     */
    private boolean deletePreviousImages(){
        return FileHelper.deleteDirectory(getApplicationContext(), "images");
    }

    void handleMapsMeIntent(Intent intent)
    {
        final MWMResponse mwmResponse = MWMResponse.extractFromIntent(getApplicationContext(), intent);
        if (mwmResponse.hasPoint())
        {
            final MWMPoint point = mwmResponse.getPoint();
            // point id carries "<id>@type:<type>"
            String objectid = point.getId();
            String[] splitted = objectid.split("@type:");
            String id = splitted[0];
            String type = splitted[1];

            Intent i = new Intent("com.ixtator.fadu.activities.Article");
            i.putExtra("id", id);
            i.putExtra("type", type);
            startActivity(i);
            finish();
        }
    }

    /**
     * Uses prefix matches, so "Settings…" selects page 4 and "Home…" selects page 1; a null or
     * other extra leaves the pager on page 0. Always returns false.
     */
    private Boolean handleNotificationIntent(){
        String goToFragment = getIntent().getStringExtra("fragmentToGo");

        if (goToFragment != null && goToFragment.startsWith("Settings")) {
            viewPager.setCurrentItem(4);

        }
        if (goToFragment != null && goToFragment.startsWith("Home")) {
            viewPager.setCurrentItem(1);

        }

        return false;
    }

    /**
     * Each broadcast recounts unread news, stores the count in Singleton_badge and redraws tab 4's
     * total. If a notifications badge view is currently in the hierarchy, it shows the count (for
     * example "3") and is hidden when the count is 0 or less.
     */
    private void registerNotificationBroadcastReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.ixtator.fadu.notification_action");

        notificationUIReciver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                Integer unreaded_news = News.getUnreadedNews(getApplicationContext());
                Singleton_badge.getInstance().setCount_news(unreaded_news);
                Integer n = Singleton_badge.getInstance().getTotal();
                tabLayout.with(4).hasBadge().badgeCount(n).build();

                TextView badge = (TextView)findViewById(R.id.icon_badge_notifications);

                if(badge != null){
                    badge.setVisibility(View.VISIBLE);
                    badge.setText(unreaded_news.toString());
                    if(unreaded_news <= 0) {
                        badge.setVisibility(View.GONE);
                    }
                }

            }
        };
        // Registered for the activity's whole life until onDestroy, so broadcasts also arrive
        // while it is paused.
        registerReceiver(notificationUIReciver, filter);
    }

    /**
     * Expects the extras country_name, current_downloads and total_downloads; getInt gives 0 for a
     * missing key. Progress views are touched only when the visible view tagged "countryName"
     * shows the same country. Completion means current ≥ total.
     */
    private void registerDownloadBroadcastReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.ixtator.fadu.download_action");

        downloadsUIReciver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                View main_view = findViewById(R.id.activity_home);
                String country_name = intent.getExtras().getString("country_name");
                TextView countryName = (TextView)main_view.findViewWithTag("countryName");

                Integer current_downloads = intent.getExtras().getInt("current_downloads");
                Integer total_downloads = intent.getExtras().getInt("total_downloads");

                //update progress bar
                if(countryName != null && countryName.getVisibility() == View.VISIBLE && countryName.getText().equals(country_name)){

                    ProgressBar progressBar = (ProgressBar)main_view.findViewWithTag("progressBar");

                    if(progressBar != null && progressBar.getVisibility() == View.VISIBLE){
                        progressBar.setMax(total_downloads);
                        progressBar.setProgress(current_downloads);
                    }

                    TextView progressText = (TextView)main_view.findViewWithTag("download_text");
                    if(progressText != null && progressText.getVisibility() == View.VISIBLE){
                        // The integer cast truncates; for example, 2 of 3 gives 66 %.
                        progressText.setText((int)(((double)current_downloads/(double)total_downloads)*100) +" %");
                    }


                    //download complete
                    if(current_downloads >= total_downloads){
                        //toast
                        MessagesHelper.toastMainThread(Home.this, country_name+" descargado con éxito");

                        // Detaching and re-attaching recreates the cities list's view so it
                        // redraws with the new downloaded state. commitAllowingStateLoss lets this
                        // run even after the activity's state has been saved.
                        Fragment current_frag = getSupportFragmentManager().findFragmentByTag("cities_list");
                        if(current_frag != null && current_frag instanceof Cities_list){
                            ft =  getSupportFragmentManager().beginTransaction();
                            ft.detach(current_frag);
                            ft.attach(current_frag);
                            ft.commitAllowingStateLoss();
                        }


                    }


                }

                // Runs on completion whichever country the screen shows. It marks the first
                // Country whose short_name matches as downloaded and drops its code from
                // Singleton_download. It then recomputes the outdated count so tab 4's badge total
                // is updated.
                if(current_downloads >= total_downloads){

                    //update badges
                    DatabaseHelper dbHelper = DatabaseHelper.getHelper(getApplicationContext());
                    RuntimeExceptionDao<Country,Integer> countryDao = dbHelper.getCountryDataDao();
                    List<Country> country_matches = countryDao.queryForEq("short_name", country_name);

                    // With no match the database is left alone, but the badge is still
                    // recalculated.
                    if(country_matches.size() > 0){
                        Country country = country_matches.get(0);

                        country.set_downloaded(true);
                        countryDao.update(country);
                        Singleton_download.getInstance().remove(country.getCode());
                    }

                    Integer outdated_countries = Country.getOutdated(Home.this);
                    Singleton_badge.getInstance().setCount_outdated(outdated_countries);
                    Integer n = Singleton_badge.getInstance().getTotal();
                    tabLayout.with(4).hasBadge().badgeCount(n).build();

                    //toast
                    MessagesHelper.toastMainThread(Home.this, country_name+" descargado con éxito");
                }

            }
        };
        registerReceiver(downloadsUIReciver, filter);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, including the first one right after onCreate.
        DownloadsHelper downloadsHelper = new DownloadsHelper(getApplicationContext());
        downloadsHelper.getPendingNotifications();

    }
}
