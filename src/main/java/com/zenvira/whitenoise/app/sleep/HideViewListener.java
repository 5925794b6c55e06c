/*
 * Animator listener that sets the given view group to GONE once its animation ends, so the
 * faded-out alarm controls stop taking layout space and receiving touches. Start, cancel and
 * repeat events do nothing, so while the fade runs the group stays visible.
 */
package com.zenvira.whitenoise.app.sleep;

import android.animation.Animator;
import android.view.ViewGroup;

class HideViewListener implements Animator.AnimatorListener {

    final SleepActivity activity;
    final ViewGroup group;

    HideViewListener(SleepActivity activity, ViewGroup group) {
        this.activity = activity;
        this.group = group;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        group.setVisibility(ViewGroup.GONE);
    }

    /**
     * The isReverse overload does the same as the one-argument form, so the result is the same
     * whichever of the two the platform calls.
     */
    @Override
    public void onAnimationEnd(Animator animation, boolean isReverse) {
        group.setVisibility(ViewGroup.GONE);
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }

    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    public void onAnimationStart(Animator animation, boolean isReverse) {

    }
}
