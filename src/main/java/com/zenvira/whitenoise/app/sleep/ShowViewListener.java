/*
 * Animator listener that sets the given view group to VISIBLE as soon as its animation starts, so
 * the fade-in can be seen from its first frame. End, cancel and repeat events do nothing, so once
 * shown the group stays visible.
 */
package com.zenvira.whitenoise.app.sleep;

import android.animation.Animator;
import android.view.ViewGroup;

class ShowViewListener implements Animator.AnimatorListener {

    final SleepActivity activity;
    final ViewGroup group;

    ShowViewListener(SleepActivity activity, ViewGroup group) {
        this.activity = activity;
        this.group = group;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        group.setVisibility(ViewGroup.VISIBLE);


    }

    /**
     * The isReverse overload repeats the one-argument behaviour, so either form the platform calls
     * gives the same result.
     */
    @Override
    public void onAnimationStart(Animator animation, boolean isReverse) {
        group.setVisibility(ViewGroup.VISIBLE);
    }

    @Override
    public void onAnimationEnd(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animation, boolean isReverse) {

    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }
}
