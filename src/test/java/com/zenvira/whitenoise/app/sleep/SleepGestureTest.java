/*
 * Opens the sleep screen from the home screen's ACTION_SLEEP button and builds the activity from
 * the started intent. A left swipe must turn to the next clock page and store colour index 7. A
 * downward drag must dim the window to a brightness of 0.05 and darken the overlay. Back must
 * finish the screen, and after destroy the brightness returns to -1. swipe sends a four-part
 * gesture through the activity's dispatchTouchEvent.
 */
package com.zenvira.whitenoise.app.sleep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvira.whitenoise.library.AppRun;
import com.zenvira.whitenoise.pro.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.res.BlockIds;
import settings.SettingsStore;

@RunWith(RobolectricTestRunner.class)
public class SleepGestureTest {

    @Test
    public void homeSleepButtonOpensTheClockWhoseSwipeTurnsThePageAndDragDimsUntilBack() {
        Activity main = StartApp.launch();
        main.getWindow().getDecorView().findViewWithTag("ACTION_SLEEP").performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(SleepActivity.class.getName(), started.getComponent().getClassName());
        // visible() attaches the window, so dispatched touches reach the views.
        ActivityController<SleepActivity> controller = Robolectric.buildActivity(SleepActivity.class, started).setup().visible();
        SleepActivity screen = controller.get();
        ViewGroup clocks = screen.findViewById(BlockIds.clock_container);
        // Waits until the clock text has been filled in before any gesture.
        AppRun.idleUntil(() -> ((TextView) clocks.findViewById(BlockIds.clock_text)).getText().length() > 0);

        // A swipe to the left brings in the next clock page, in the last colour of the list.
        swipe(screen, 260, 150, 100, 152);
        // After the page turn the container settles back to a single clock.
        AppRun.idleUntil(() -> clocks.getChildCount() == 1);
        assertEquals(7, SettingsStore.getInstance(screen).getIntForKey("clock_color_index", -1));
        assertEquals(0xff80cff0, ((TextView) clocks.findViewById(BlockIds.clock_text)).getCurrentTextColor());

        // Dragging down dims the screen: the window goes to its floor and the overlay darkens.
        swipe(screen, 160, 60, 160, 260);
        assertEquals(0.05f, screen.getWindow().getAttributes().screenBrightness, 0.001f);
        int dim = ((ColorDrawable) screen.findViewById(BlockIds.dim_overlay).getBackground()).getAlpha();
        assertTrue(String.valueOf(dim), dim > 0);
        assertFalse(screen.isFinishing());

        // Back goes through as both a key down and a key up.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(screen.isFinishing());
        assertFalse(SleepActivity.isActive);
        controller.pause().stop().destroy();
        // -1 is the window's "no override" brightness, so destroying the screen hands brightness
        // back to the system.
        assertEquals(-1f, screen.getWindow().getAttributes().screenBrightness, 0f);
    }

    /** A finger put down, moved in three steps and lifted, as the window delivers it. */
    private static void swipe(Activity screen, float fromX, float fromY, float toX, float toY) {
        long down = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        for (int i = 1; i <= 3; i++) {
            // Points at thirds of the way. For example, x from 260 to 100 gives about 206.7, 153.3
            // and 100.
            float x = fromX + (toX - fromX) * i / 3, y = fromY + (toY - fromY) * i / 3;
            // Moves go 50 ms apart, and the up follows at 200 ms.
            screen.dispatchTouchEvent(MotionEvent.obtain(down, down + 50L * i, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        screen.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP, toX, toY, 0));
    }
}
