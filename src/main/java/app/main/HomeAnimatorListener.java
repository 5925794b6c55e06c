/*
 * Sends each animation frame to HomeFragment.forwardRotation, passing the fragment stored at
 * construction and the running animator.
 */
package app.main;

import android.animation.ValueAnimator;

import com.zenvira.whitenoise.app.home.HomeFragment;

public final class HomeAnimatorListener implements ValueAnimator.AnimatorUpdateListener {
    public final HomeFragment fragment;

    public HomeAnimatorListener(HomeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        HomeFragment.forwardRotation(fragment, animation);
    }
}
