/*
 * Holds a result callback and an id as a Runnable whose run hands them to
 * WhiteNoiseDBAsync.deliverPutTimerResult, so the delivery can be posted as a task.
 */
package com.zenvira.whitenoise.library.database;

public final class IdResultTask implements Runnable {
    public final WhiteNoiseDBAsync.DatabaseResultCallback callback;
    public final long id;

    public IdResultTask(WhiteNoiseDBAsync.DatabaseResultCallback databaseResultCallback, long id) {
        super();
        this.callback = databaseResultCallback;
        this.id = id;
    }

    @Override
    public final void run() {
        WhiteNoiseDBAsync.deliverPutTimerResult(this.callback, this.id);
    }
}
