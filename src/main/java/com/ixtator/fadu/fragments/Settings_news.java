/*
 * Shows every stored news item, newest first, and marks all of them read when the screen stops.
 * Creating the view and stopping both send the same broadcast action. This tells any receiver
 * registered for that action both before and after the read flags change.
 */
package com.ixtator.fadu.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.ixtator.fadu.R;
import com.ixtator.fadu.adapters.NewsAdapter;
import com.ixtator.fadu.classes.News;
import com.ixtator.fadu.helpers.DatabaseHelper;

import java.sql.SQLException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Settings_news extends Fragment{

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_settings_news, container, false);
        DatabaseHelper dbHelper = null;



        dbHelper = DatabaseHelper.getHelper(getActivity().getApplicationContext());
        RuntimeExceptionDao<News, Integer> newsDao = dbHelper.getNewsDataDao();

        // Loads all rows, with no filter or limit, each time the view is created.
        List<News> news = newsDao.queryForAll();
        // Newest first
        Collections.sort(news, new Comparator<News>() {
            @Override
            public int compare(News n1, News n2) {
                // Comparing n2 to n1 reverses the natural date order, so an item dated later sorts
                // before one dated earlier.
                return n2.getDate().compareTo(n1.getDate());
            }
        });
        NewsAdapter adapter = new NewsAdapter(getActivity(), news);
        ListView newsList = (ListView) view.findViewById(R.id.fragment_settings_news_list);
        newsList.setAdapter(adapter);

        TextView empty = (TextView)view.findViewById(R.id.empty);
        // With no news, the list hides itself and shows this text view instead.
        newsList.setEmptyView(empty);

        // Sent while the news items are still unread in the database, since the read flags change
        // only in onStop.
        Intent local = new Intent();
        local.setAction("com.ixtator.fadu.notification_action");
        getActivity().sendBroadcast(local);

        return view;
    }

    @Override
    public void onStop() {
        super.onStop();
        DatabaseHelper dbHelper = null;
        dbHelper = DatabaseHelper.getHelper(getActivity().getApplicationContext());
        RuntimeExceptionDao<News, Integer> newsDao = dbHelper.getNewsDataDao();

        // Mark every news item as read
        UpdateBuilder<News, Integer> updater = newsDao.updateBuilder();
        try {
            // With no where clause, the update also reaches rows added after the list was loaded.
            updater.updateColumnValue("readed", true);
            updater.update();
            // Sent only after the update succeeds. A SQLException skips it and is only logged.
            Intent local = new Intent();
            local.setAction("com.ixtator.fadu.notification_action");
            getActivity().sendBroadcast(local);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
