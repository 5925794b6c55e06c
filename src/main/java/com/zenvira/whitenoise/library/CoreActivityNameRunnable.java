/*
 * A Runnable that stores a CoreActivity and a message string. Whenever it runs, it passes both to
 * CoreActivity.showImportProgressDialog on the running thread.
 */
package com.zenvira.whitenoise.library;

public final class CoreActivityNameRunnable implements Runnable {
    public final CoreActivity activity;
    public final String message;

    public CoreActivityNameRunnable(CoreActivity coreActivity, String str) {
        this.activity = coreActivity;
        this.message = str;
    }

    @Override
    public final void run() {
        CoreActivity.showImportProgressDialog(this.activity, this.message);
    }
}
