/*
 * Holds a result callback and a long value as a Runnable whose run passes them to
 * WhiteNoiseDBAsync.deliverPutStatsResult, so the delivery can be posted later.
 */
package com.zenvira.whitenoise.library.database;

public final class ValueCallbackTask implements Runnable {
    public final WhiteNoiseDBAsync.DatabaseResultCallback callback;
    public final long value;

    public ValueCallbackTask(WhiteNoiseDBAsync.DatabaseResultCallback databaseResultCallback, long value) {
        super();
        this.callback = databaseResultCallback;
        this.value = value;
    }

    @Override
    public final void run() {
        WhiteNoiseDBAsync.deliverPutStatsResult(this.callback, this.value);
    }
}
