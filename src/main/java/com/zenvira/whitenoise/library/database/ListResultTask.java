/*
 * Holds a results callback and a list as a Runnable whose run passes them to
 * WhiteNoiseDBAsync.deliverTimersResult, so the delivery can be posted as a task.
 */
package com.zenvira.whitenoise.library.database;

import java.util.List;

public final class ListResultTask implements Runnable {
    public final WhiteNoiseDBAsync.DatabaseResultsCallback callback;
    public final List list;

    public ListResultTask(WhiteNoiseDBAsync.DatabaseResultsCallback databaseResultsCallback, List list) {
        super();
        this.callback = databaseResultsCallback;
        this.list = list;
    }

    @Override
    public final void run() {
        WhiteNoiseDBAsync.deliverTimersResult(this.callback, this.list);
    }
}
