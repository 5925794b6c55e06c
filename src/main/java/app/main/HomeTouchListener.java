/*
 * Sends touch events to HomeFragment.forwardRootTouch and returns its result, which tells Android
 * whether this listener consumed the event.
 */
package app.main;

import android.view.MotionEvent;
import android.view.View;

import com.zenvira.whitenoise.app.home.HomeFragment;

public final class HomeTouchListener implements View.OnTouchListener {
    public final HomeFragment fragment;

    public HomeTouchListener(HomeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        return HomeFragment.forwardRootTouch(fragment, view, event);
    }
}
