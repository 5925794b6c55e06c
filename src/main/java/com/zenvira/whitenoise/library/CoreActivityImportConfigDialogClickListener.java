/*
 * A dialog click listener that stores a CoreActivity and one import config. On any click, it
 * passes both, with the dialog and the button index, to CoreActivity.overwriteImport, so the
 * decision applies to that specific config.
 */
package com.zenvira.whitenoise.library;

import android.content.DialogInterface;

public final class CoreActivityImportConfigDialogClickListener implements DialogInterface.OnClickListener {
    public final CoreActivity activity;
    public final WhiteNoiseShare.ImportConfig config;

    public CoreActivityImportConfigDialogClickListener(CoreActivity coreActivity, WhiteNoiseShare.ImportConfig importConfig) {
        this.activity = coreActivity;
        this.config = importConfig;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        CoreActivity.overwriteImport(this.activity, this.config, dialogInterface, i);
    }
}
