/*
 * Runs a sound alarm from end to end. An event two hours ahead is added, scheduled and stored, and
 * its EVENT_FIRE alarm is found among AlarmManager's scheduled alarms and delivered by hand. The
 * alarm sound must then play and SleepActivity must open with its alarm controls shown. Snoozing
 * stops playback and schedules a snooze event about five minutes ahead. The alarm is then
 * scheduled again, fired again and dismissed through AlarmReceiver, after which it is no longer
 * scheduled and has no alarm. alarmFor matches alarms by the data of their saved intent, and fire
 * rewrites the fire date so that delivery counts as due.
 */
package com.zenvira.whitenoise.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.zenvira.whitenoise.app.sleep.SleepActivity;
import com.zenvira.whitenoise.library.AppRun;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.database.DBUtils;
import com.zenvira.whitenoise.library.database.WhiteNoiseDB;
import com.zenvira.whitenoise.library.events.Event;
import com.zenvira.whitenoise.library.events.EventReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Calendar;

import app.res.BlockIds;
import plist.DataMap;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

    /**
     * Uid of the scene the alarm must play, checked against the playing scene once the alarm
     * fires.
     */
    private static final String ALARM_SOUND = "182fe2e0d4477d8cbcdacd14d3cdf758";

    @Test
    public void clockAlarmFiresThroughAlarmManagerOpensTheAlarmScreenSnoozesAndDismisses() {
        Application app = RuntimeEnvironment.getApplication();
        WhiteNoiseEngine engine = AppRun.engine();

        // As the timer editor saves a sound alarm two hours ahead with a 30 s fade.
        Calendar at = Calendar.getInstance();
        // Calendar.add carries past midnight into the next day; for example, 23:10 becomes 01:10,
        // and the event gets only hour 1 and minute 10.
        at.add(Calendar.HOUR_OF_DAY, 2);
        Event alarm = new Event(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE), "Sound Alarm", 1, 30, 3600);
        DataMap extras = alarm.getEventExtras();
        extras.putInt("eventAction", 3);
        extras.putInt("eventFade", 30);
        extras.putInt("eventAlarmType", 0);
        extras.putString("eventSoundId", ALARM_SOUND);
        alarm.setAddToScheduler(true);
        engine.addEvent(alarm);
        engine.scheduleEvent(alarm);
        // Also stores the timer in the database, as the timer editor does.
        WhiteNoiseDB.sharedInstance().putTimer(DBUtils.convertTimer(alarm));

        ScheduledAlarm fire = alarmFor(alarm);
        // The scheduled trigger must equal the event's own fire date, worked out from the hour and
        // minute above.
        assertEquals(alarm.getFireDateMillis(), fire.getTriggerAtMs());
        assertEquals(EventReceiver.class.getName(), shadowOf(fire.operation).getSavedIntent().getComponent().getClassName());
        // Robolectric never fires scheduled alarms by itself, so fire broadcasts the saved intent.
        fire(fire);
        AppRun.idleUntil(engine::isAlarmPlaying);
        assertEquals(ALARM_SOUND, engine.getPlayingScene().uid);

        // The fired alarm starts SleepActivity; Robolectric only records that intent, so the test
        // builds the activity from it.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(SleepActivity.class.getName(), started.getComponent().getClassName());
        SleepActivity screen = Robolectric.buildActivity(SleepActivity.class, started).setup().get();
        assertEquals(View.VISIBLE, screen.findViewById(BlockIds.alarmControls).getVisibility());

        screen.findViewById(BlockIds.snoozeButton).performClick();
        AppRun.idleUntil(() -> !engine.isPlaying());
        // After the snooze, the first scheduled timer event must be the snooze event.
        Event snooze = engine.getScheduledTimerEvents().get(0);
        assertTrue(snooze.isSnoozeEvent());
        // Five minutes from now, with a minute of tolerance to cover the time the idle loops take.
        long fiveMinutes = System.currentTimeMillis() + 5 * 60_000L;
        assertTrue(Math.abs(alarmFor(snooze).getTriggerAtMs() - fiveMinutes) <= 60_000L);

        // Switched on again in the timer list, it fires again and the notification dismisses it.
        alarm.setAddToScheduler(true);
        // Switches the event back on as the timer list would, which schedules a new EVENT_FIRE
        // alarm.
        engine.scheduleEvent(alarm);
        fire(alarmFor(alarm));
        AppRun.idleUntil(engine::isAlarmPlaying);
        // The dismiss broadcast is addressed explicitly to AlarmReceiver, as a notification action
        // would address it.
        app.sendBroadcast(new Intent("ALARM_NOTIFICATION_DISMISS").setClass(app, AlarmReceiver.class));
        AppRun.idleUntil(() -> !engine.isPlaying());
        // Dismissing unschedules the event and cancels its alarm, so alarmFor must find nothing.
        assertFalse(engine.isEventScheduled(alarm));
        assertNull(alarmFor(alarm));
    }

    /** The scheduled EVENT_FIRE alarm of the event, or null. */
    private static ScheduledAlarm alarmFor(Event event) {
        AlarmManager manager = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        for (ScheduledAlarm a : shadowOf(manager).getScheduledAlarms()) {
            // String.valueOf turns a missing data Uri into the text null, which never matches,
            // rather than throwing.
            String data = String.valueOf(shadowOf(a.operation).getSavedIntent().getData());
            // Data ending in /uid/ followed by the fire tag marks this event's fire alarm; the
            // first match wins.
            if (data.endsWith("/" + event.getUid() + "/" + Event.INTENT_TAG_FIRE)) {
                return a;
            }
        }
        return null;
    }

    /** Delivers the alarm's intent as AlarmManager would, its fire date moved to now so its pre-fire time has passed. */
    private static void fire(ScheduledAlarm alarm) {
        assertNotNull(alarm);
        // Copies the saved intent so that the extra added next leaves the pending intent's own
        // copy unchanged.
        Intent fired = new Intent(shadowOf(alarm.operation).getSavedIntent());
        RuntimeEnvironment.getApplication().sendBroadcast(fired.putExtra(Event.KEY_FIRE_DATE, System.currentTimeMillis()));
    }
}
