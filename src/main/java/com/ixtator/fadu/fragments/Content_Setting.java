/*
 * Builds the settings screen, where each option row either swaps a child screen into the
 * R.id.fragment_setting container, starts an outside activity, or signs the user out. Logout
 * clears the stored login state and badge counts, then posts the stored Firebase token to the
 * server. The server's reply reaches get_topics_response, which unsubscribes from each topic it
 * lists. Two badges show the unread news count and the outdated download count, and onResume
 * refreshes only the news badge.
 */
package com.ixtator.fadu.fragments;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.ixtator.fadu.R;
import com.ixtator.fadu.classes.Country;
import com.ixtator.fadu.classes.News;
import com.ixtator.fadu.classes.Singleton_badge;
import com.ixtator.fadu.helpers.HttpHelper;
import com.ixtator.fadu.helpers.MessagesHelper;
import com.ixtator.fadu.helpers.NetworkUtil;
import com.ixtator.fadu.helpers.SharedPreferenceHelper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Content_Setting extends Fragment {
    /**
     * Holds the transaction of the latest navigation click; each handler starts a new one, so
     * nothing carries over between clicks.
     */
    public FragmentTransaction ft;
    BroadcastReceiver updateUIReciver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.content_settings, container, false);

        Button logout = (Button)view.findViewById(R.id.logout);

        logout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                try {
                    //Handle logout
                    SharedPreferenceHelper.removeSharedPreference(view.getContext(),"logged_in");
                    SharedPreferenceHelper.removeSharedPreference(view.getContext(),"user");
                    // Only the sent-token flag is dropped here; the FirebaseToken entry stays,
                    // because the token is read a few steps below for the topics request.
                    SharedPreferenceHelper.removeSharedPreference(view.getContext(),getResources().getString(R.string.FirebaseTokenSent));

                    // Resets the shared news and outdated-download counters to zero, so the badges
                    // start empty for the next login.
                    Singleton_badge.getInstance().setCount_news(0);
                    Singleton_badge.getInstance().setCount_outdated(0);

                    JSONObject json = new JSONObject();
                    // An empty string is sent as the token if none was stored.
                    String token = SharedPreferenceHelper.getSharedPreferenceString(getContext(), getResources().getString(R.string.FirebaseToken), "");
                    json.put("token", token);

                    // The reply is handled by get_topics_response; the login screen is started
                    // right after the request is issued, without waiting for that reply.
                    HttpHelper.post(getString(R.string.get_token_topics), json.toString(), "login", get_topics_response);
                    //Send to login activity
                    Intent intent = new Intent("com.ixtator.fadu.activities.Login");
                    // The target activity is resolved by this action string rather than by class.
                    startActivity(intent);

                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                }
            }
        });

        TextView info = (TextView)view.findViewById(R.id.fragment_settings_traveler_info_btn);
        info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Replacing the settings container and adding to the back stack lets Back return
                // to this menu; the other navigation handlers repeat these same steps.
                ft = getFragmentManager().beginTransaction();

                ft.replace(R.id.fragment_setting, new Settings_Traveler_info());

                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.addToBackStack(null);
                ft.commit();
            }
        });

        TextView invite = (TextView)view.findViewById(R.id.fragment_settings_invite_btn);
        invite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String shareBody = "http://www.travelguide.example";
                // Shares plain text through a system chooser, so the user picks the receiving app.
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                startActivity(Intent.createChooser(sharingIntent, "Recomienda Nómada"));
            }
        });

        TextView pp = (TextView)view.findViewById(R.id.fragment_settings_pp_btn);
        pp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ft = getFragmentManager().beginTransaction();

                ft.replace(R.id.fragment_setting, new Settings_Privacy_Policy());

                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.addToBackStack(null);
                ft.commit();
            }
        });

        TextView notes = (TextView)view.findViewById(R.id.fragment_settings_notes_btn);
        notes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A notes list already attached under that id is reused; otherwise a new one is
                // created.
                Notes_list nl = (Notes_list)getFragmentManager().findFragmentById(R.id.fragment_notes_list);

                if (nl == null)
                    nl = Notes_list.newInstance();

                ft = getFragmentManager().beginTransaction();

                ft.replace(R.id.fragment_setting, nl);

                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.addToBackStack(null);
                ft.commit();
            }
        });

        TextView credits = (TextView)view.findViewById(R.id.fragment_settings_credits_btn);
        credits.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the credits page in whichever app handles web links.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://travelguide.example/credits"));
                startActivity(browserIntent);
            }
        });
        TextView problem = (TextView)view.findViewById(R.id.fragment_settings_report_btn);
        problem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a connection the report screen is not opened, and a toast is shown
                // instead.
                int status = NetworkUtil.getConnectivityStatus(getContext());
                if (status == NetworkUtil.TYPE_NOT_CONNECTED)
                    MessagesHelper.toastMainThread(getActivity(),"Necesita estar conectado a internet para reportar un problema");
                else
                    {
                    ft = getFragmentManager().beginTransaction();

                    ft.replace(R.id.fragment_setting, new Settings_Report_Problem());

                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    ft.addToBackStack(null);
                    ft.commit();
                }
            }
        });

        TextView contact = (TextView)view.findViewById(R.id.fragment_settings_contact_btn);
        contact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ft = getFragmentManager().beginTransaction();

                ft.replace(R.id.fragment_setting, new Settings_Contact());

                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.addToBackStack(null);
                ft.commit();
            }
        });

        TextView downloads = (TextView)view.findViewById(R.id.fragment_settings_downloads_btn);
        downloads.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ft = getFragmentManager().beginTransaction();

                ft.replace(R.id.fragment_setting, new Settings_Downloads());

                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.addToBackStack(null);
                ft.commit();
            }
        });

        TextView news = (TextView)view.findViewById(R.id.fragment_settings_notifications_btn);
        news.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ft = getFragmentManager().beginTransaction();

                ft.replace(R.id.fragment_setting, new Settings_news());

                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.addToBackStack(null);
                ft.commit();
            }
        });

        //SHOW COUNT OF PENDING READ
        TextView badge = (TextView) view.findViewById(R.id.icon_badge_notifications);
        // The badge is shown first and then hidden for zero or negative counts; with 3 unread it
        // reads "3", and with 0 it is gone.
        Integer unreadedNews = News.getUnreadedNews(getActivity());
        badge.setVisibility(View.VISIBLE);
        badge.setText(unreadedNews.toString());
        if(unreadedNews <= 0)
            badge.setVisibility(View.GONE);

        //SHOW COUNT OF OUTDATED DOWNLOADS
        TextView badge2 = (TextView) view.findViewById(R.id.icon_badge_downloads);
        // This count is set only when the view is built; onResume does not refresh it.
        Integer outdated = Country.getOutdated(getActivity());
        badge2.setVisibility(View.VISIBLE);
        badge2.setText(outdated.toString());
        if(outdated <= 0)
            badge2.setVisibility(View.GONE);


        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        //SHOW COUNT OF PENDING READ
        TextView badge = (TextView) getView().findViewById(R.id.icon_badge_notifications);
        // Repeats the news badge logic, so a count that changed while this screen was hidden shows
        // when it returns.
        Integer unreadedNews = News.getUnreadedNews(getActivity());
        badge.setVisibility(View.VISIBLE);
        badge.setText(unreadedNews.toString());
        if(unreadedNews <= 0)
            badge.setVisibility(View.GONE);
    }

    //Unsubscribe from the topics returned by the server
    Callback get_topics_response = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            // On a network failure the error is only logged and no topics are unsubscribed.
            Log.d("Exception", e.toString());
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // Unsubscribes from every entry of the data array only when the reply's code field is
            // the string "200"; any other code does nothing.
            try {
                //Read Json string
                String body = response.body().string();
                //Convert to json objects
                JSONObject res = new JSONObject(body);
                if (res.getString("code").equals("200"))
                {
                    // optJSONArray yields null when data is missing or is not an array; the loop
                    // then throws, and the catch below logs it.
                    JSONArray topics = res.optJSONArray("data");
                    for (int i = 0; i < topics.length(); i++) {
                        String topic = topics.getString(i);
                        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
                        Log.d("** Firebase **", "unsuscribed to " + topic);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                //Close stream
                response.body().close();
            }
        }
    };

    /**
     * Creates the fragment with no arguments.
     */
    public static Content_Setting newInstance() {
        return new Content_Setting();
    }
}
