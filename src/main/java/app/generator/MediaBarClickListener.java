/*
 * Click listener that forwards the clicked view, with the MediaBarLayout it was built for, to the
 * static MediaBarLayout.handleGestureClick.
 */
package app.generator;

import android.view.View;

import com.zenvira.whitenoise.generator.MediaBarLayout;

public final class MediaBarClickListener implements View.OnClickListener {
    public final MediaBarLayout bar;

    public MediaBarClickListener(MediaBarLayout bar) {
        this.bar = bar;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        MediaBarLayout.handleGestureClick(this.bar, view);
    }
}
