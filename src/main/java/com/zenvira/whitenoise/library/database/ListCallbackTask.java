/*
 * Holds a results callback and a list as a Runnable whose run passes them to
 * WhiteNoiseDBAsync.deliverStatsByIdResult, so the delivery can be posted as a task.
 */
package com.zenvira.whitenoise.library.database;

import java.util.List;

public final class ListCallbackTask implements Runnable {
    public final WhiteNoiseDBAsync.DatabaseResultsCallback callback;
    public final List list;

    public ListCallbackTask(WhiteNoiseDBAsync.DatabaseResultsCallback databaseResultsCallback, List list) {
        super();
        this.callback = databaseResultsCallback;
        this.list = list;
    }

    @Override
    public final void run() {
        WhiteNoiseDBAsync.deliverStatsByIdResult(this.callback, this.list);
    }
}
