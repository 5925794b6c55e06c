/*
 * On every animation frame, passes the animator and the layout params captured at construction to
 * HomeFragment.forwardMarginAnimation. Every frame of one animation therefore works on the same
 * params object.
 */
package app.main;

import android.animation.ValueAnimator;
import android.widget.RelativeLayout;

import com.zenvira.whitenoise.app.home.HomeFragment;

public final class HomeLayoutAnimatorListener implements ValueAnimator.AnimatorUpdateListener {
    public final HomeFragment fragment;
    public final RelativeLayout.LayoutParams params;

    public HomeLayoutAnimatorListener(HomeFragment fragment, RelativeLayout.LayoutParams params) {
        this.fragment = fragment;
        this.params = params;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        HomeFragment.forwardMarginAnimation(fragment, params, animation);
    }
}
