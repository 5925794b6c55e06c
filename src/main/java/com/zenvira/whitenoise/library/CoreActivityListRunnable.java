/*
 * A Runnable that stores a CoreActivity and a raw List. Whenever it runs, it hands both to
 * CoreActivity.relayImportBatchComplete on the running thread.
 */
package com.zenvira.whitenoise.library;

import java.util.List;

public final class CoreActivityListRunnable implements Runnable {
    public final CoreActivity activity;
    public final List list;

    public CoreActivityListRunnable(CoreActivity coreActivity, List list) {
        this.activity = coreActivity;
        this.list = list;
    }

    @Override
    public final void run() {
        CoreActivity.relayImportBatchComplete(this.activity, this.list);
    }
}
