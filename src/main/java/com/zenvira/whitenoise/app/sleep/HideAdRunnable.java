/*
 * Calls the wrapped task's hideAd on whichever thread runs it, here the UI thread.
 */
package com.zenvira.whitenoise.app.sleep;

public final class HideAdRunnable implements Runnable {
    private final HideAdTask task;

    public HideAdRunnable(HideAdTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        task.hideAd();
    }
}
