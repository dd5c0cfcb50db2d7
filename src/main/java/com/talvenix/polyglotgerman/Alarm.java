/*
 * Keeps one repeating weekly alarm per weekday, each with its own PendingIntent told apart by the
 * request code day, so schedule replaces and cancel removes only that day's alarm. Schedule keeps
 * each day's on/off flag and time in the default shared preferences. When an alarm fires,
 * onReceive picks a random phrase of the day and posts it as a notification that opens Main.
 */
package com.talvenix.polyglotgerman;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.braladex.polyglotgerman.lite.R;

import java.util.Calendar;

/**
 * Weekly reminders, one per weekday (day 1..7 is Monday..Sunday). When one fires, this receiver
 * shows the phrase of the day.
 */
public class Alarm extends BroadcastReceiver {
    private static final String CHANNEL = "day_phrase";

    /** Per weekday position 0..6 of R.array.weekDays: on or off, and the time; kept in preferences. */
    static class Schedule {
        private static SharedPreferences preferences() {
            return PreferenceManager.getDefaultSharedPreferences(Program.getAppContext());
        }

        static boolean isEnabled(int day) {
            return preferences().getBoolean("alarm_enabled_" + day, false);
        }

        static void setEnabled(int day, boolean enabled) {
            preferences().edit().putBoolean("alarm_enabled_" + day, enabled).apply();
        }

        /** {hours, minutes}; 19:00 until another time is stored. */
        static int[] getTime(int day) {
            return new int[] {preferences().getInt("alarm_hour_" + day, 19), preferences().getInt("alarm_minute_" + day, 0)};
        }
    }

    static void schedule(Context context, int day, int hour, int minute) {
        Calendar time = Calendar.getInstance();
        // Maps day 1..7 (Monday..Sunday) to Calendar's numbering, which has Sunday as 1: Monday 1
        // gives 2, Saturday 6 gives 7, Sunday 7 gives 7 % 7 + 1 = 1.
        time.set(Calendar.DAY_OF_WEEK, day % 7 + 1);
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, minute);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        // A time earlier than now in this week, or exactly now, moves one week ahead, so the first
        // trigger lies in the future.
        if (time.getTimeInMillis() <= System.currentTimeMillis())
            time.add(Calendar.WEEK_OF_YEAR, 1);
        // RTC_WAKEUP fires at wall-clock time even when the device sleeps, then repeats every
        // seven days.
        context.getSystemService(AlarmManager.class).setRepeating(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY * 7, pendingIntent(context, day));
    }

    static void cancel(Context context, int day) {
        context.getSystemService(AlarmManager.class).cancel(pendingIntent(context, day));
    }

    private static PendingIntent pendingIntent(Context context, int day) {
        // The Intent is the same for every day, so the request code day alone keeps the seven
        // PendingIntents apart; FLAG_UPDATE_CURRENT reuses an existing one.
        return PendingIntent.getBroadcast(context, day, new Intent(context, Alarm.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        DayPhrases.Phrase phrase = DayPhrases.pickRandomPhrase(context);
        // With no phrase to show, no notification is posted.
        if (phrase == null)
            return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Runs on every alarm; a repeated call with the same channel id updates that channel and
        // adds no new one.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, DayPhrases.mainPhrase, NotificationManager.IMPORTANCE_DEFAULT));
        PendingIntent open = PendingIntent.getActivity(context, 0, new Intent(context, Main.class), PendingIntent.FLAG_IMMUTABLE);
        // The fixed id 1 makes each new phrase replace the previous notification rather than stack
        // beside it.
        manager.notify(1, new Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.alarm_on)
                .setContentTitle(DayPhrases.mainPhrase)
                .setContentText(phrase.getText())
                .setStyle(new Notification.BigTextStyle().bigText(phrase.getText()))
                .setContentIntent(open)
                .setAutoCancel(true)
                .build());
    }
}
