/*
 * Turns each incoming Firebase Cloud Messaging message into a system notification that opens
 * MainActivity. onMessageReceived passes the notification part and the data map to
 * createNotification. That method copies any non-empty app, tube, mail and goo data values into
 * the intent as extras and posts the notification. Failures while building are reported to
 * Firebase Crash, and that message then shows nothing.
 */
package com.selbeto.downloadkeek.other;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.selbeto.downloadkeek.R;
import com.selbeto.downloadkeek.fragment.MainActivity;
import com.selbeto.downloadkeek.utils.Utils;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MessagingService extends FirebaseMessagingService {

    private static final String TAG = "DOWNLOAD_RECEIVER";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try {
            RemoteMessage.Notification notification = remoteMessage.getNotification();
            Map<String, String> data = remoteMessage.getData();
            createNotification(notification, data);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void createNotification(RemoteMessage.Notification notification, Map<String, String> data) {
        // Request code of the content intent depends on the last extra that was set
        int NOTIFICATION_ID = 32560;
        String GOTO_APP;
        String GOTO_UTUBE;
        String GOTO_MAIL;
        String GOTO_LINK_SHORT;

        try {

            Context context = getBaseContext();

            GOTO_APP = data.get("app");
            GOTO_UTUBE = data.get("tube");
            GOTO_MAIL = data.get("mail");
            GOTO_LINK_SHORT = data.get("goo");

            Intent i = new Intent(context, MainActivity.class);
            // CLEAR_TOP closes any activities above an existing MainActivity in the task instead
            // of stacking another one on top.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            if (!Utils.isEmpty(GOTO_APP)) {
                i.putExtra("app", GOTO_APP);
                NOTIFICATION_ID = 32561;
            }

            if (!Utils.isEmpty(GOTO_UTUBE)) {
                i.putExtra("tube", GOTO_UTUBE);
                NOTIFICATION_ID = 32562;
            }

            if (!Utils.isEmpty(GOTO_MAIL)) {
                i.putExtra("mail", GOTO_MAIL);
                NOTIFICATION_ID = 32563;
            }

            if (!Utils.isEmpty(GOTO_LINK_SHORT)) {
                i.putExtra("goo", GOTO_LINK_SHORT);
                NOTIFICATION_ID = 32564;
            }

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            // FLAG_UPDATE_CURRENT replaces the extras of an earlier pending intent with the same
            // request code, so a tap carries the newest extras. A message without a notification
            // part makes notification null, and that case ends in the catch below.
            builder
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setTicker(notification.getTitle())
                    .setContentTitle(notification.getTitle())
                    .setContentText(notification.getBody())
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(PendingIntent.getActivity(context, NOTIFICATION_ID, i, PendingIntent.FLAG_UPDATE_CURRENT))
                    .setAutoCancel(true)
                    .setOnlyAlertOnce(false)
                    .setDefaults(Notification.DEFAULT_SOUND);

            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The id is always 0, so each new message replaces the notification still being shown.
            notificationManager.notify(0, builder.build());

        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "NOTIFICATION");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
    }
}
