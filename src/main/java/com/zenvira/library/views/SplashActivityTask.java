/*
 * Runnable that calls SplashActivity.onTransitionTimeout on the activity it holds, so that call
 * happens whenever the Runnable runs.
 */
package com.zenvira.library.views;

public final class SplashActivityTask implements Runnable {

    public final SplashActivity activity;

    public SplashActivityTask(SplashActivity activity) {
        this.activity = activity;
    }

    @Override public final void run() {
        SplashActivity.onTransitionTimeout(this.activity);
    }
}
