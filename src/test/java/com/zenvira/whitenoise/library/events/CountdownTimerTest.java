package com.zenvira.whitenoise.library.events;

import static org.junit.Assert.assertEquals;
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
        assertTrue(engine.hasScheduledSoundTimerEvents());

        AppRun.idleUntil(() -> engine.getMaxFadeFactor() < 1.0f);
        assertTrue(engine.isPlaying());

        AppRun.idleUntil(() -> !engine.isPlaying());
        AppRun.idleUntil(() -> !engine.hasScheduledTimerEvents());
        assertEquals(1.0f, engine.getMaxFadeFactor(), 0.0f);
    }
}
