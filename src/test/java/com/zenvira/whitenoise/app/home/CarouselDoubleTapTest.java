/*
 * Opens the mixes section from the navigation drawer, double-taps the centre of the scene pager,
 * and checks that the mix editor opens for the mix that is playing. The touch helper builds a
 * single-pointer event at the centre of a view, dispatches it and recycles it.
 */
package com.zenvira.whitenoise.app.home;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.zenvira.whitenoise.app.mixes.MixPadFragment;
import com.zenvira.whitenoise.library.AppRun;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.pro.R;
import com.zenvira.whitenoise.pro.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import app.res.BlockIds;

@RunWith(RobolectricTestRunner.class)
public class CarouselDoubleTapTest {

    @Test
    public void doubleTapOnAMixInTheCarouselOpensTheMixEditor() {
        FragmentActivity main = (FragmentActivity) StartApp.launch();
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(main);
        ViewGroup drawer = main.findViewById(BlockIds.navigationList);
        // The drawer row is found by where "MIXES" sits in the drawerTypes string array, so this
        // relies on the drawer's children being in that array's order.
        drawer.getChildAt(Arrays.asList(main.getResources().getStringArray(R.array.drawerTypes)).indexOf("MIXES")).performClick();
        AppRun.idleUntil(() -> "mixes".equals(engine.getPlayItem().group().uid));
        AppRun.idleFor(500);

        View pager = main.findViewById(BlockIds.scenePager);
        long time = SystemClock.uptimeMillis();
        // Each tap is held 50 ms and the second starts 100 ms after the first: downs at time and
        // time + 100, ups at time + 50 and time + 150.
        for (long at : new long[]{time, time + 100}) {
            touch(pager, at, MotionEvent.ACTION_DOWN);
            touch(pager, at + 50, MotionEvent.ACTION_UP);
        }
        AppRun.idleUntil(() -> StartApp.shown(main) instanceof MixPadFragment);
        // The editor must have been handed the uid of the scene the engine is playing as its
        // "mix_uid" argument.
        assertEquals(engine.getPlayItem().scene().uid, StartApp.shown(main).requireArguments().getString("mix_uid"));
    }

    private static void touch(View view, long at, int action) {
        MotionEvent event = MotionEvent.obtain(at, at, action, view.getWidth() / 2f, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        // recycle hands the event back to the pool, so nothing may touch it after this line.
        event.recycle();
    }
}
