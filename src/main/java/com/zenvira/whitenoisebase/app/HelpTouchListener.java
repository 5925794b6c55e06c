package com.zenvira.whitenoisebase.app;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * The pager's touches cancel a pending hint, as the activity's own touches do, and go to the
 * gesture detector; the pager still handles them itself.
 */
public class HelpTouchListener implements View.OnTouchListener {

    private final HelpActivity activity;
    private final GestureDetector detector;

    public HelpTouchListener(HelpActivity activity, GestureDetector detector) {
        this.activity = activity;
        this.detector = detector;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        activity.onTouchEvent(event);
        detector.onTouchEvent(event);
        return false;
    }
}
