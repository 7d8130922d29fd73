/*
 * Schedules a one-shot wake-up alarm that broadcasts to cls with the note's title and content, and
 * posts the notification that opens cls. The two methods share only the channel id and are not
 * called from each other. scheduleAlarm keys its pending intent by trigger time and content, while
 * showNotification keys the notification by title and content, so posting the same pair again
 * replaces the earlier notification.
 */
package com.elnorix.dara.compass;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.util.Date;
import java.util.Objects;

/**
 * Note reminders: an alarm that reaches a receiver with "title" and "content" extras, and the
 * notification shown when it fires.
 */
class AlarmScheduler {

    /**
     * The channel created in showNotification and the builder must use this same id; on API 26 and
     * up a notification is only shown in a channel that exists.
     */
    private static final String CHANNEL_ID = "notes";

    /**
     * One alarm per time and content: scheduling the same note again replaces its alarm.
     */
    public static void scheduleAlarm(Context context, Class<?> cls, Date date, String content, String title) {
        Intent intent = new Intent(context, cls);
        intent.putExtra("title", title);
        intent.putExtra("content", content);
        // The request code is the hash of the trigger time and the content, so a second call with
        // the same date and content matches the same PendingIntent. FLAG_UPDATE_CURRENT then swaps
        // in the new extras, such as a changed title. A different time or content gives a separate
        // alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, Objects.hash(date.getTime(), content), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // set() is inexact from API 19, so the alarm may fire somewhat after date, and a date
        // already past fires at once.
        alarmManager.set(AlarmManager.RTC_WAKEUP, date.getTime(), pendingIntent);
    }

    /**
     * A notification that opens cls when tapped and then goes away.
     */
    public static void showNotification(Context context, Class<?> cls, String title, String content) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26; creating a channel with an id that already exists keeps
        // that channel, so doing it before every notification is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // Request code 0 with an intent that never changes means every notification shares one
        // PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, cls),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.compass)
                .setContentTitle(title)
                .setContentText(content)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        // The id is the hash of title and content, so the same pair replaces its notification and
        // a different pair adds a new one.
        notificationManager.notify(Objects.hash(title, content), builder.build());
    }
}
