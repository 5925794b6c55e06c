/*
 * A dialog click listener that stores a CoreActivity and one import config. On any click, it
 * passes both, with the dialog and the button index, to CoreActivity.retryImport, so a retry
 * reuses the original config object.
 */
package com.zenvira.whitenoise.library;

import android.content.DialogInterface;

public final class CoreActivityImportConfigUpdateClickListener implements DialogInterface.OnClickListener {
    public final CoreActivity activity;
    public final WhiteNoiseShare.ImportConfig config;

    public CoreActivityImportConfigUpdateClickListener(CoreActivity coreActivity, WhiteNoiseShare.ImportConfig importConfig) {
        this.activity = coreActivity;
        this.config = importConfig;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        CoreActivity.retryImport(this.activity, this.config, dialogInterface, i);
    }
}
