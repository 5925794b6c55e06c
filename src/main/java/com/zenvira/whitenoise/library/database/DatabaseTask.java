/*
 * Wraps a WhiteNoiseDBAsync instance and a result callback as a Runnable whose run passes both to
 * WhiteNoiseDBAsync.runGetTypeCounts, so the call can be queued and run later.
 */
package com.zenvira.whitenoise.library.database;

public final class DatabaseTask implements Runnable {
    public final WhiteNoiseDBAsync db;
    public final WhiteNoiseDBAsync.DatabaseResultCallback callback;

    public DatabaseTask(WhiteNoiseDBAsync whiteNoiseDBAsync, WhiteNoiseDBAsync.DatabaseResultCallback databaseResultCallback) {
        super();
        this.db = whiteNoiseDBAsync;
        this.callback = databaseResultCallback;
    }

    @Override
    public final void run() {
        WhiteNoiseDBAsync.runGetTypeCounts(this.db, this.callback);
    }
}
