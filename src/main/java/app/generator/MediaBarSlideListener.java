/*
 * Animator update listener that, on every frame of its ValueAnimator, passes the stored container
 * and the animator to MediaBarLayout.applyAnimatedHeightCopy. Apart from that target it is
 * identical to MediaBarFadeListener.
 */
package app.generator;

import android.animation.ValueAnimator;
import android.view.ViewGroup;

import com.zenvira.whitenoise.generator.MediaBarLayout;

public final class MediaBarSlideListener implements ValueAnimator.AnimatorUpdateListener {
    public final ViewGroup container;

    public MediaBarSlideListener(ViewGroup container) {
        this.container = container;
    }

    @Override // android.animation.ValueAnimator.AnimatorUpdateListener
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        MediaBarLayout.applyAnimatedHeightCopy(this.container, valueAnimator);
    }
}
