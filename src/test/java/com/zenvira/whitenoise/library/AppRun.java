package com.zenvira.whitenoise.library;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Test support: the engine started as the app starts it, and waits on its background work. */
public final class AppRun {

    private AppRun() {
    }

    /** The engine after its first run, once it has sent INIT_COMPLETE. */
    public static WhiteNoiseEngine engine() {
        Context app = RuntimeEnvironment.getApplication();
        boolean[] complete = {false};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                complete[0] = true;
            }
        }, new IntentFilter("INIT_COMPLETE"));
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(app);
        idleUntil(() -> complete[0]);
        return engine;
    }

    /** Counts, from now on, the non-zero bytes the app writes to any AudioTrack. */
    public static long[] loudBytes() {
        long[] count = {0};
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            for (byte b : data) {
                if (b != 0) {
                    count[0]++;
                }
            }
        });
        return count;
    }

    /** Runs the main looper for the given time, letting the app's worker threads go on. */
    public static void idleFor(long millis) {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Runs the main looper, letting the app's worker threads go on, until the condition holds. */
    public static void idleUntil(BooleanSupplier condition) {
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            idleFor(100);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }
}
