/*
 * Sets three options in settings (a ten-minute snooze, clock type 1 and detailed stats off) and
 * checks what each changes. Half a minute of play must record one play and no sleep-log event. An
 * alarm fired through its scheduled intent must start SleepActivity with the chosen clock font.
 * Snoozing must schedule the next alarm about ten minutes ahead. choose feeds a value the way the
 * list dialog would; alarmFor finds the scheduled alarm whose intent data names an event.
 */
package com.zenvira.whitenoise.app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.ListPreference;
import androidx.preference.SwitchPreferenceCompat;

import com.zenvira.whitenoise.app.sleep.SleepActivity;
import com.zenvira.whitenoise.library.AppRun;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.database.DBUtils;
import com.zenvira.whitenoise.library.database.WhiteNoiseDB;
import com.zenvira.whitenoise.library.database.model.SoundScene;
import com.zenvira.whitenoise.library.events.Event;
import com.zenvira.whitenoise.pro.R;
import com.zenvira.whitenoise.pro.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Arrays;
import java.util.Calendar;

import app.res.BlockIds;
import plist.DataMap;

@RunWith(RobolectricTestRunner.class)
public class SettingsEffectTest {

    @Test
    public void snoozeClockTypeAndDetailedStatsChosenInSettingsReachTheAlarmSleepScreenAndStats() {
        FragmentActivity main = (FragmentActivity) StartApp.launch();
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(main);
        Application app = RuntimeEnvironment.getApplication();

        ViewGroup drawer = main.findViewById(BlockIds.navigationList);
        // The settings row is found by where "SETTINGS" sits in the drawerTypes array.
        int row = Arrays.asList(main.getResources().getStringArray(R.array.drawerTypes)).indexOf("SETTINGS");
        drawer.getChildAt(row).performClick();
        AppRun.idleUntil(() -> StartApp.shown(main) instanceof SettingsFragment);
        SettingsFragment settings = (SettingsFragment) StartApp.shown(main);

        choose(settings.findPreference("alarm_snooze_time_str"), "10");
        choose(settings.findPreference("clockType_str"), "1");
        SwitchPreferenceCompat detailed = settings.findPreference("stats_detailed");
        // Two clicks toggle the switch there and back, sending both changes through its listener.
        // The assertion requires it to end off.
        detailed.performClick();
        detailed.performClick();
        assertFalse(detailed.isChecked());
        main.getOnBackPressedDispatcher().onBackPressed();
        AppRun.idleUntil(() -> !(StartApp.shown(main) instanceof SettingsFragment));

        // Basic stats: half a minute of play counts one minute, but no dated sleep-log entry.
        main.findViewById(BlockIds.playPauseButton).performClick();
        AppRun.idleUntil(engine::isPlaying);
        SoundScene played = engine.getPlayingScene();
        // Waits on the stats engine's running time, first to 15 seconds and then to 30.
        AppRun.idleUntil(() -> engine.getStatsEngine().getRunningTimeSeconds() >= 15);
        AppRun.idleUntil(() -> engine.getStatsEngine().getRunningTimeSeconds() >= 30);
        main.findViewById(BlockIds.playPauseButton).performClick();
        AppRun.idleUntil(() -> !WhiteNoiseDB.sharedInstance().getStatsById(played.uid).isEmpty());
        // Thirty seconds of play must count as exactly one play for that scene.
        assertEquals(1, WhiteNoiseDB.sharedInstance().getStatsById(played.uid).get(0).plays);
        // With detailed stats off, no dated event is written.
        assertNull(WhiteNoiseDB.sharedInstance().getOldestEvent());

        Calendar at = Calendar.getInstance();
        // The alarm is two hours from now. Past 22:00 the hour wraps into the next day, for
        // example 23:10 becomes 01:10.
        at.add(Calendar.HOUR_OF_DAY, 2);
        Event alarm = new Event(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE), "Sound Alarm", 1, 30, 3600);
        DataMap extras = alarm.getEventExtras();
        extras.putInt("eventAction", 3);
        extras.putInt("eventFade", 30);
        extras.putInt("eventAlarmType", 0);
        // The alarm must play the scene that was just played.
        extras.putString("eventSoundId", played.uid);
        alarm.setAddToScheduler(true);
        engine.addEvent(alarm);
        // scheduleEvent registers the alarm with AlarmManager, which alarmFor relies on to find
        // it.
        engine.scheduleEvent(alarm);
        WhiteNoiseDB.sharedInstance().putTimer(DBUtils.convertTimer(alarm));
        // A copy of the alarm's saved intent is broadcast with a fire date of now, so the alarm
        // fires without waiting the two hours.
        Intent fired = new Intent(shadowOf(alarmFor(alarm).operation).getSavedIntent());
        app.sendBroadcast(fired.putExtra(Event.KEY_FIRE_DATE, System.currentTimeMillis()));
        AppRun.idleUntil(engine::isAlarmPlaying);

        Intent started;
        // Other started activities are skipped. If the queue empties first, started is null and
        // the loop throws.
        do {
            started = shadowOf(app).getNextStartedActivity();
        } while (!SleepActivity.class.getName().equals(started.getComponent().getClassName()));
        SleepActivity screen = Robolectric.buildActivity(SleepActivity.class, started).setup().get();
        TextView clock = screen.findViewById(BlockIds.clock_text);
        // Clock type 1 must give the clock text this font family.
        assertEquals("fonts/ds-digii.ttf", shadowOf(clock.getTypeface()).getFontDescription().getFamilyName());

        screen.findViewById(BlockIds.snoozeButton).performClick();
        AppRun.idleUntil(() -> !engine.isPlaying());
        // After snooze, the first scheduled timer event must be the snooze event.
        Event snooze = engine.getScheduledTimerEvents().get(0);
        assertTrue(snooze.isSnoozeEvent());
        long tenMinutes = System.currentTimeMillis() + 10 * 60_000L;
        // The trigger time may miss now plus ten minutes by at most one minute. For example, from
        // 12:00:00 it must fall between 12:09:00 and 12:11:00.
        assertTrue(Math.abs(alarmFor(snooze).getTriggerAtMs() - tenMinutes) <= 60_000L);
    }

    /** As the list's dialog hands over the chosen entry. */
    private static void choose(ListPreference list, String value) {
        // callChangeListener returns the listener's verdict. It must accept the value before
        // setValue stores it.
        assertTrue(list.callChangeListener(value));
        list.setValue(value);
    }

    private static ScheduledAlarm alarmFor(Event event) {
        AlarmManager manager = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        for (ScheduledAlarm a : shadowOf(manager).getScheduledAlarms()) {
            String data = String.valueOf(shadowOf(a.operation).getSavedIntent().getData());
            // The alarm's intent data must end in "/<event uid>/<INTENT_TAG_FIRE>". An
            // AssertionError follows when no scheduled alarm matches.
            if (data.endsWith("/" + event.getUid() + "/" + Event.INTENT_TAG_FIRE)) {
                return a;
            }
        }
        throw new AssertionError("no alarm for " + event.getUid());
    }
}
