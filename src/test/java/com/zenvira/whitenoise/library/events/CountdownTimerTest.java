/*
 * Checks a sound-stop timer against a playing sound: the fade starts before the stop, then
 * playback ends, the timer leaves the schedule and the fade factor returns to full. It then checks
 * that the scheduler keeps a due event first when a later one is scheduled after it.
 */
package com.zenvira.whitenoise.library.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zenvira.whitenoise.library.AppRun;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CountdownTimerTest {

    @Test
    public void soundStopsCountdownFadesThePlayingSoundThenStopsIt() {
        WhiteNoiseEngine engine = AppRun.engine();
        engine.playSound();
        AppRun.idleUntil(engine::isPlaying);

        // As the timer editor saves "sound stops" in 4 s with a 2 s fade.
        Event timer = new Event(4, "Sound Stops", 1, 2, 0);
        timer.getEventExtras().putInt("eventAction", 1);
        timer.getEventExtras().putInt("eventFade", 2);
        timer.setAddToScheduler(true);
        engine.addEvent(timer);
        engine.scheduleEvent(timer);
        // The scheduling shows at once, without idling the looper.
        assertTrue(engine.hasScheduledSoundTimerEvents());

        // A max fade factor under 1 while the sound still plays shows that the fade runs ahead of
        // the stop.
        AppRun.idleUntil(() -> engine.getMaxFadeFactor() < 1.0f);
        assertTrue(engine.isPlaying());

        AppRun.idleUntil(() -> !engine.isPlaying());
        AppRun.idleUntil(() -> !engine.hasScheduledTimerEvents());
        // Compared with zero tolerance, so after the stop the factor must be back at exactly 1.
        assertEquals(1.0f, engine.getMaxFadeFactor(), 0.0f);

        // A timer due now stays the next event when a later one is added after it.
        Event due = new Event(1, "Sound Stops", 1, 0, 0);
        Event later = new Event(60, "Sound Stops", 1, 0, 0);
        engine.scheduleEvent(due);
        AppRun.idleFor(100);
        engine.scheduleEvent(later);
        assertSame(due, engine.getEventScheduler().getNextEvent());
    }
}
