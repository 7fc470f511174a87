package com.weldaza.fma.util;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.weldaza.hardcorepilates.R;

import java.util.Date;

/**
 * Local reminders of booked classes: an alarm some minutes before the given time, which posts a
 * notification. A reminder is known by the class id, so cancelling names the same id.
 */
public final class ReminderHelper {

    private static final String EXTRA_TITLE = "ReminderHelper.EXTRA_TITLE";
    private static final String EXTRA_ID = "ReminderHelper.EXTRA_ID";

    private ReminderHelper() {
    }

    /**
     * Sets the alarm for minutesBefore before the time; a time already past sets nothing.
     */
    public static void scheduleReminder(Context context, int id, int minutesBefore, String title, Date time) {
        long at = time.getTime() - minutesBefore * 60000L;
        if (at <= System.currentTimeMillis()) {
            return;
        }
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarms.set(AlarmManager.RTC_WAKEUP, at, pendingIntent(context, id, title));
    }

    public static void cancelReminder(Context context, int id, int minutesBefore, String title, Date time) {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarms.cancel(pendingIntent(context, id, title));
    }

    private static PendingIntent pendingIntent(Context context, int id, String title) {
        Intent intent = new Intent(context, ReminderReceiver.class)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_ID, id);
        return PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Posts the reminder's notification when its alarm goes off.
     */
    public static class ReminderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notifications.notify(intent.getIntExtra(EXTRA_ID, 0), new NotificationCompat.Builder(context, "reminders")
                    .setSmallIcon(android.R.drawable.ic_popup_reminder)
                    .setContentTitle(intent.getStringExtra(EXTRA_TITLE))
                    .setContentText(context.getString(R.string.reminder_class_starting_soon))
                    .setAutoCancel(true)
                    .build());
        }
    }
}
