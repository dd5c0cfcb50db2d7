/*
 * Robolectric tests for the Settings screen and Main's weekday alarm list. The first opens
 * Settings and checks its six preference rows. It then checks that only a theme change restarts
 * Main, and that the restarted Main picks up the dark theme colour. The second turns on Sunday's
 * switch and checks the weekly alarm it schedules. It fires that alarm and matches the
 * notification against the dayphrases XML, then turns the switch off again. AppState.reset() runs
 * before each test, so alarm and switch state from one test is not seen by the next.
 */
package com.talvenix.polyglotgerman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import androidx.appcompat.widget.SwitchCompat;

import com.braladex.polyglotgerman.lite.R;
import com.braladex.polyglotgerman.lite.Settings;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import util.ThemeUtils;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppState.reset();
    }

    @Test
    public void settingsShowsPreferencesAndThemeChangeReopensMainDark() {
        Settings settings = Robolectric.buildActivity(Settings.class, new Intent(app, Settings.class)).setup().get();
        String[] keys = {"pref_key_theme", "autoCheckTestResult", "autoSwitchToNextTest", "speak_word",
                "speak_sentence", "speak_word_in_words"};
        for (String key : keys)
            assertNotNull(key, settings.findPreference(key));
        // The adapter count equals the key count, so the list shows exactly these six rows and
        // nothing extra.
        assertEquals(keys.length, settings.getListView().getAdapter().getCount());
        // Read before the theme preference changes; it is compared with the light value below.
        int light = ThemeUtils.getThemeColor(settings, R.attr.theme_color_content);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(settings);
        preferences.edit().putBoolean("speak_word", true).commit();
        // getNextStartedActivity pops the queued intent, so this null check proves that non-theme
        // changes start nothing. It also makes sure the intent read next comes from the theme
        // change alone.
        assertNull(shadowOf(settings).getNextStartedActivity());
        preferences.edit().putString("pref_key_theme", "dark").commit();
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(Main.class.getName(), next.getComponent().getClassName());
        // CLEAR_TOP is tested as a bit because other flags may be set alongside it.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        // Main is built from the very intent Settings started, so its theme comes from the stored
        // "dark" value.
        Main main = Robolectric.buildActivity(Main.class, next).setup().get();
        int dark = ThemeUtils.getThemeColor(main, R.attr.theme_color_content);
        assertEquals(0xff212121, light);
        assertEquals(0xffeeeeee, dark);
    }

    @Test
    public void weekdaySwitchSchedulesWeeklyReminderThatShowsPhraseOfTheDay() throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        ListView alarms = main.findViewById(R.id.alarms);
        // Sunday, the last row: day 7 must wrap to Calendar.SUNDAY
        SwitchCompat sunday = alarms.getAdapter().getView(6, null, alarms).findViewById(R.id.check);
        sunday.performClick();
        // The schedule uses the same zero-based day index as the list row: 6 for Sunday.
        assertTrue(Alarm.Schedule.isEnabled(6));

        ShadowAlarmManager alarmManager = shadowOf(app.getSystemService(AlarmManager.class));
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarmManager.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        ShadowAlarmManager.ScheduledAlarm alarm = scheduled.get(0);
        // 7 * 24 * 3600 = 604800 seconds, and * 1000L gives 604,800,000 ms as a long, which is one
        // week.
        assertEquals(7 * 24 * 3600 * 1000L, alarm.getIntervalMs());
        long now = System.currentTimeMillis();
        // The first trigger lies strictly after now and no more than one week ahead, so it is the
        // next Sunday's slot.
        assertTrue(alarm.getTriggerAtMs() > now && alarm.getTriggerAtMs() <= now + 7 * 24 * 3600 * 1000L);
        Calendar trigger = Calendar.getInstance();
        trigger.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(Calendar.SUNDAY, trigger.get(Calendar.DAY_OF_WEEK));
        // The reminder time is 19:00 exactly.
        assertEquals(19, trigger.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, trigger.get(Calendar.MINUTE));

        // the alarm fires: the receiver shows the phrase of the day
        alarm.operation.send();
        // Draining the main looper lets the broadcast receiver run before the posted notifications
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<Notification> shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, shown.size());
        List<String> phrases = new ArrayList<>();
        String mainPhrase = null;
        // Builds the expected texts from the same XML resource. The "phrases" start tag supplies
        // the title, and every other start tag gives one "de", CRLF, "rus" pair.
        XmlResourceParser xml = app.getResources().getXml(R.xml.dayphrases);
        for (int event = xml.getEventType(); event != XmlResourceParser.END_DOCUMENT; event = xml.next()) {
            if (event == XmlResourceParser.START_TAG && "phrases".equals(xml.getName()))
                mainPhrase = xml.getAttributeValue(null, "main_phrase");
            else if (event == XmlResourceParser.START_TAG)
                phrases.add(xml.getAttributeValue(null, "de") + "\r\n" + xml.getAttributeValue(null, "rus"));
        }
        assertEquals(mainPhrase, shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        // The text must equal one of the pairs; which one is not fixed here.
        assertTrue(phrases.contains(shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString()));

        // A second click turns Sunday off and must cancel the scheduled alarm as well.
        sunday.performClick();
        assertFalse(Alarm.Schedule.isEnabled(6));
        assertTrue(alarmManager.getScheduledAlarms().isEmpty());
    }
}
