/*
 * Opens each drawer entry from the home screen and checks the screen it brings up. Fragment
 * entries are checked through StartApp.shown and closed with a back press before the next one, so
 * each click starts from the same state. The sleep entry starts an activity, so it is checked
 * through the recorded start instead.
 */
package com.zenvira.whitenoise.pro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.zenvira.whitenoise.app.catalog.CatalogTabTopFragment;
import com.zenvira.whitenoise.app.settings.SettingsFragment;
import com.zenvira.whitenoise.app.sleep.SleepActivity;
import com.zenvira.whitenoise.app.stats.StatsFragment;
import com.zenvira.whitenoise.app.timers.TimerListFragment;
import com.zenvira.whitenoise.library.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import app.res.BlockIds;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    @Test
    public void drawerEntriesOpenTheirScreens() {
        FragmentActivity main = (FragmentActivity) StartApp.launch();
        ViewGroup drawer = main.findViewById(BlockIds.navigationList);

        choose(main, drawer, "CATALOG", CatalogTabTopFragment.class);
        choose(main, drawer, "TIMERS", TimerListFragment.class);
        choose(main, drawer, "STATS", StatsFragment.class);
        choose(main, drawer, "SETTINGS", SettingsFragment.class);

        row(main, drawer, "SLEEP").performClick();
        assertEquals(SleepActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    private static void choose(FragmentActivity main, ViewGroup drawer, String key, Class<?> screen) {
        row(main, drawer, key).performClick();
        // Each wait is bounded by AppRun.idleUntil, so a screen that never appears fails as a
        // timeout rather than hanging the test.
        AppRun.idleUntil(() -> screen.isInstance(StartApp.shown(main)));
        main.getOnBackPressedDispatcher().onBackPressed();
        // Waiting for the screen to go keeps the next click from landing while the back transition
        // is still running.
        AppRun.idleUntil(() -> !screen.isInstance(StartApp.shown(main)));
    }

    /** The drawer's rows stand in the order of the drawerTypes array. */
    private static View row(FragmentActivity main, ViewGroup drawer, String key) {
        List<String> types = Arrays.asList(main.getResources().getStringArray(R.array.drawerTypes));
        // A key missing from the array gives index -1, for which getChildAt returns null and the
        // click then fails.
        return drawer.getChildAt(types.indexOf(key));
    }
}
