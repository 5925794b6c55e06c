/*
 * Calls the wrapped task's showAd on whichever thread runs it, here the UI thread.
 */
package com.zenvira.whitenoise.app.sleep;

public final class ShowAdRunnable implements Runnable {
    private final ShowAdTask task;

    public ShowAdRunnable(ShowAdTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        task.showAd();
    }
}
