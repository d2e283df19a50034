/*
 * Handles incoming Firebase Cloud Messaging messages. A News item stamped with the message's sent
 * time is filled from the data payload and saved through the News DAO. The app then either fetches
 * pending notifications, when it is in the foreground, or posts a system notification that opens
 * Home on the news section. Both halves share the one News object, so an empty payload leaves the
 * notification with a freshly constructed News's title and message.
 */
package com.ixtator.fadu.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.ixtator.fadu.R;
import com.ixtator.fadu.activities.Home;
import com.ixtator.fadu.classes.News;
import com.ixtator.fadu.helpers.DatabaseHelper;
import com.ixtator.fadu.helpers.DeviceHelper;
import com.ixtator.fadu.helpers.DownloadsHelper;
import com.ixtator.fadu.helpers.StringHelper;

import java.util.Date;
import java.util.Map;

public class FirebaseMessaging extends FirebaseMessagingService {

    private static final String TAG = "FCM Service";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        long sentTime = remoteMessage.getSentTime();
        // getSentTime is in milliseconds since the epoch, which is what the Date constructor
        // expects.
        News news = new News(new Date(sentTime));

        if (remoteMessage.getData() != null && !remoteMessage.getData().isEmpty()) {

            Map<String, String> data = remoteMessage.getData();

            Log.d(TAG, "Message Data: " + data.toString());

            String notification_title = data.get("notification_title");
            String notification_body = data.get("notification_body");
            // Integer.valueOf throws NumberFormatException when "notification_id" is absent or not
            // numeric, ending the handler before anything is saved or shown.
            Integer notification_id = Integer.valueOf(data.get("notification_id"));

            news.setTitle(notification_title);
            news.setMessage(notification_body);
            // The payload id is the DAO key, so createOrUpdate replaces an earlier row with the
            // same id rather than adding a second one.
            news.setId(notification_id);

            // A non-empty "message" entry takes precedence over the notification body.
            if (data.containsKey("message") && !StringHelper.isNullOrEmpty(data.get("message"))) {
                news.setMessage(data.get("message"));
            }

            DatabaseHelper dbHelper = DatabaseHelper.getHelper(getApplicationContext());
            RuntimeExceptionDao<News, Integer> newsDao = dbHelper.getNewsDataDao();
            newsDao.createOrUpdate(news);

        }

        // Check if we're currently in the app.
        if (DeviceHelper.isAppOnForeground(getApplicationContext(), "com.ixtator.fadu")) {
            // Fetch the currently pending notifications.
            DownloadsHelper downloadsHelper = new DownloadsHelper(getApplicationContext());
            // No system notification is posted here; the downloads helper handles pending items
            // instead.
            downloadsHelper.getPendingNotifications();
        } else {
            // Show a system notification that opens the news section.
            Intent notificationIntent = new Intent(getApplicationContext(), Home.class);

            // The "fragmentToGo" extra selects the section Home opens.
            notificationIntent.putExtra("fragmentToGo", "Settings_news");
            // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
            // PendingIntent whose extras are replaced by the latest.
            PendingIntent pending = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder b = new NotificationCompat.Builder(getApplicationContext());

            // The later setDefaults call replaces DEFAULT_ALL, leaving only sound and lights.
            b.setAutoCancel(true).setDefaults(Notification.DEFAULT_ALL).
                    setWhen(System.currentTimeMillis())
                    .setSmallIcon(R.drawable.white_isotype)
                    .setColor(Color.argb(0, 81, 168, 177))
                    .setContentTitle(news.getTitle())
                    .setContentText(news.getMessage())
                    .setStyle(new android.support.v4.app.NotificationCompat.BigTextStyle().bigText(news.getMessage()))
                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
                    .setContentIntent(pending);

            NotificationManager notificationManager = (NotificationManager)
                    getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

            // The id is whole seconds since the epoch, e.g. 1,700,000,000,500 ms gives
            // 1,700,000,000, so two messages in the same second share an id and the second
            // replaces the first.
            int id = (int) (System.currentTimeMillis() / 1000);
            notificationManager.notify(id, b.build());
        }
    }
}
