/*
 * Animator update listener that, on every frame of the ValueAnimator it is added to, passes the
 * stored container and the animator to MediaBarLayout.applyAnimatedHeight. MediaBarSlideListener
 * differs only in the method it calls.
 */
package app.generator;

import android.animation.ValueAnimator;
import android.view.ViewGroup;

import com.zenvira.whitenoise.generator.MediaBarLayout;

public final class MediaBarFadeListener implements ValueAnimator.AnimatorUpdateListener {
    public final ViewGroup container;

    public MediaBarFadeListener(ViewGroup container) {
        this.container = container;
    }

    @Override // android.animation.ValueAnimator.AnimatorUpdateListener
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        MediaBarLayout.applyAnimatedHeight(this.container, valueAnimator);
    }
}
