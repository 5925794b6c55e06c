/*
 * A Runnable that stores a CoreActivity and an import config. Whenever it runs, it passes both to
 * CoreActivity.relayImportComplete on the thread that runs it.
 */
package com.zenvira.whitenoise.library;

public final class CoreActivityImportConfigRunnable implements Runnable {
    public final CoreActivity activity;
    public final WhiteNoiseShare.ImportConfig config;

    public CoreActivityImportConfigRunnable(CoreActivity coreActivity, WhiteNoiseShare.ImportConfig importConfig) {
        this.activity = coreActivity;
        this.config = importConfig;
    }

    @Override
    public final void run() {
        CoreActivity.relayImportComplete(this.activity, this.config);
    }
}
