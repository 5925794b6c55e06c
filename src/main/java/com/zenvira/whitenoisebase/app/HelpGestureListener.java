/*
 * Decides, for each fling the help screen's detector reports, whether help should close; any other
 * fling returns false so it is not consumed.
 */
package com.zenvira.whitenoisebase.app;

import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import com.zenvira.whitenoise.pro.R;

/**
 * A fling on to the next page while the last page shows closes help.
 */
public class HelpGestureListener extends GestureDetector.SimpleOnGestureListener {

    private final HelpActivity activity;

    public HelpGestureListener(HelpActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        ViewPager pager = activity.findViewById(R.id.Help_ViewPager);
        // A negative velocityX is a leftward swipe, toward a later page; with 5 pages the last
        // index is 4, so only a leftward fling on page 4 closes help.
        if (velocityX < 0 && pager.getCurrentItem() == pager.getAdapter().getCount() - 1) {
            activity.closeHelp();
            return true;
        }
        return false;
    }
}
