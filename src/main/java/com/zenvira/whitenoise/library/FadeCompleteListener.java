/*
 * Routes the end of a fade-in to WhiteNoiseEngine$12.invokeFadeInComplete for the stored task,
 * which finishes the crossfade and refreshes views.
 */
package com.zenvira.whitenoise.library;

public final class FadeCompleteListener implements WhiteNoiseEngine.CrossFadeListener {
    public final WhiteNoiseEngine$12 task;

    public FadeCompleteListener(WhiteNoiseEngine$12 task) {
        this.task = task;
    }

    @Override
    public final void onFadeComplete() {
        WhiteNoiseEngine$12.invokeFadeInComplete(this.task);
    }
}
