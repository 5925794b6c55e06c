/*
 * Schedules an alarm three hours ahead on the shared engine, opens the sleep screen, and checks
 * three things: the clock shows the current time in the device's hour style, the alarm controls
 * are hidden, and the event line carries the alarm's short description.
 */
package com.zenvira.whitenoise.app.sleep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.library.AppRun;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.events.Event;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import app.res.BlockIds;

@RunWith(RobolectricTestRunner.class)
public class SleepScreenTest {

    @Test
    public void sleepScreenShowsTheClockAndTheNextAlarm() {
        Application app = RuntimeEnvironment.getApplication();
        WhiteNoiseEngine engine = AppRun.engine();
        Calendar at = Calendar.getInstance();
        // Adding to HOUR_OF_DAY rolls the date over, so an 11 PM start gives hour 2, not 26.
        at.add(Calendar.HOUR_OF_DAY, 3);
        Event alarm = new Event(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE), "Sound Alarm", 1, 30, 3600);
        alarm.getEventExtras().putInt("eventAction", 3);
        engine.addEvent(alarm);
        engine.scheduleEvent(alarm);

        SleepActivity screen = Robolectric.buildActivity(SleepActivity.class, new Intent(app, SleepActivity.class)).setup().get();
        TextView clock = screen.findViewById(BlockIds.clock_text);
        AppRun.idleUntil(() -> clock.getText().length() > 0);

        boolean is24 = Utils.is24HourTime(app);
        SimpleDateFormat format = new SimpleDateFormat(is24 ? "HH:mm" : "h:mm", Locale.US);
        String shown = clock.getText().toString();
        // The previous minute is accepted too, because the minute can roll over between drawing
        // and checking: at 10:00:00.2 a clock drawn at 9:59 still passes.
        assertTrue(shown, shown.equals(format.format(new Date()))
                || shown.equals(format.format(new Date(System.currentTimeMillis() - 60_000L))));
        assertEquals(View.GONE, screen.findViewById(BlockIds.alarmControls).getVisibility());
        // Both sides use the same is24 flag, so the expected text follows whichever hour style the
        // device reports.
        assertEquals(alarm.getShortDescription(is24), ((TextView) screen.findViewById(BlockIds.event_text)).getText().toString());
    }
}
