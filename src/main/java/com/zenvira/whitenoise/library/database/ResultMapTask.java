/*
 * Holds a result callback and a map as a Runnable whose run passes them to
 * WhiteNoiseDBAsync.deliverUploadStatsResult, so the delivery can be posted as a task.
 */
package com.zenvira.whitenoise.library.database;

import java.util.Map;

public final class ResultMapTask implements Runnable {
    public final WhiteNoiseDBAsync.DatabaseResultCallback callback;
    public final Map map;

    public ResultMapTask(WhiteNoiseDBAsync.DatabaseResultCallback databaseResultCallback, Map map) {
        super();
        this.callback = databaseResultCallback;
        this.map = map;
    }

    @Override
    public final void run() {
        WhiteNoiseDBAsync.deliverUploadStatsResult(this.callback, this.map);
    }
}
