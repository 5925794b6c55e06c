/*
 * Checks the app's launch path: the launcher intent resolves to the splash, and after the main
 * looper runs ten simulated seconds the splash has started MainActivity and is finishing.
 */
package com.zenvira.whitenoise.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherSplashHandsOnToMainActivityOnceTheEngineIsReady() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof WhiteNoiseApp);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainSplashActivity.class.getName(), launch.getComponent().getClassName());

        // setup() takes the splash through create, start and resume, as a real launch would.
        MainSplashActivity splash = Robolectric.buildActivity(MainSplashActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        Intent next = shadowOf(app).getNextStartedActivity();
        // The expected name is built from the package name, so MainActivity must sit in the
        // package named like the app.
        assertEquals(app.getPackageName() + ".MainActivity", next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
