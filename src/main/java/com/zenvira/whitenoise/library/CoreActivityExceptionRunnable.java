/*
 * A Runnable that stores an activity and an exception when it is built. Whenever it runs, it hands
 * both to CoreActivity.handleException on the running thread.
 */
package com.zenvira.whitenoise.library;

public final class CoreActivityExceptionRunnable implements Runnable {
    public final CoreActivity activity;
    public final Exception exception;

    public CoreActivityExceptionRunnable(CoreActivity coreActivity, Exception exc) {
        this.activity = coreActivity;
        this.exception = exc;
    }

    @Override
    public final void run() {
        CoreActivity.handleException(this.activity, this.exception);
    }
}
