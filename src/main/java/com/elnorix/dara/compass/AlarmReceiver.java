/*
 * Handles both device boot and fired alarms. On boot it reads the events for alarm id 1 from
 * EventDatabase and schedules an alarm for each one through AlarmScheduler, with the note as
 * content and a day-count text as title. Any other intent counts as a fired alarm and is shown as
 * a notification that opens MainActivity.
 */
package com.elnorix.dara.compass;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.List;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        EventDatabase eventDatabase = new EventDatabase(context);
        // A null intent does nothing at all.
        if (intent != null)
            if (intent.getAction() != null && intent.getAction().equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED)) {
                int alarmID = 1;
                List<NoteEvent> list = eventDatabase.getEvents(alarmID);
                for (int i = 0; i < list.size(); i++) {
                    Class<?> receiverClass = AlarmReceiver.class;
                    NoteEvent event = list.get(i);
                    String content = event.getNote();
                    // The title's day count is measured from the moment of boot to the event date.
                    long days = DateUtils.daysBetween(Calendar.getInstance(), event.getDate());
                    String title = formatDaysText(days, context);
                    AlarmScheduler.scheduleAlarm(context, receiverClass, event.getDate().getTime(), content, title);
                }
            } else {
                // Title and content are read from the intent's "title" and "content" extras; a
                // missing extra gives null.
                String title = intent.getStringExtra("title");
                String content = intent.getStringExtra("content");
                AlarmScheduler.showNotification(context, MainActivity.class, title, content);
            }
    }

    // Builds a text such as "10 (1 weeks 3) until" for the given day difference.
    private String formatDaysText(long day_difference, Context context) {
        String text = "";
        // Wording rules: until for future days, today for zero, since for past days, with weeks
        // and remaining days from 7 days on.
        if (day_difference > 0) {
            if (day_difference < 7) {
                text = day_difference + " " + context.getString(R.string.until);
            } else {
                int daystoshow = (int) day_difference;
                text = day_difference + context.getString(R.string.openbr) + daystoshow / 7 + " " + context.getString(R.string.weeks) +
                        ((daystoshow % 7 == 0) ? (context.getString(R.string.close) + context.getString(R.string.un)) : " " + daystoshow % 7 + context.getString(R.string.closebr) + context.getString(R.string.un));
            }
        } else if (day_difference == 0) {
            text = context.getString(R.string.today);
        } else {
            long dd = Math.abs(day_difference);
            if (dd < 7) {
                text = dd + " " + context.getString(R.string.since);
            } else {
                int daystoshow = (int) dd;
                text = dd + context.getString(R.string.openbr) + daystoshow / 7 + " " + context.getString(R.string.weeks) +
                        ((daystoshow % 7 == 0) ? (context.getString(R.string.close) + context.getString(R.string.sin)) : " " + daystoshow % 7 + context.getString(R.string.closebr) + context.getString(R.string.sin));
            }
        }
        return text;
    }
}
