/*
 * Sends touch events to HomeFragment.forwardGestureTouch and returns its result. That result tells
 * Android whether the event was consumed and whether later events of the gesture should arrive.
 */
package app.main;

import android.view.MotionEvent;
import android.view.View;

import com.zenvira.whitenoise.app.home.HomeFragment;

public final class HomeSwipeTouchListener implements View.OnTouchListener {
    public final HomeFragment fragment;

    public HomeSwipeTouchListener(HomeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        return HomeFragment.forwardGestureTouch(fragment, view, event);
    }
}
