/*
 * A dialog click listener that stores a CoreActivity and one import config. On any click, it
 * passes both, with the dialog and the button index, to CoreActivity.advanceImport, so the same
 * config object reaches that step unchanged.
 */
package com.zenvira.whitenoise.library;

import android.content.DialogInterface;

public final class CoreActivityImportConfigCancelClickListener implements DialogInterface.OnClickListener {
    public final CoreActivity activity;
    public final WhiteNoiseShare.ImportConfig config;

    public CoreActivityImportConfigCancelClickListener(CoreActivity coreActivity, WhiteNoiseShare.ImportConfig importConfig) {
        this.activity = coreActivity;
        this.config = importConfig;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        CoreActivity.advanceImport(this.activity, this.config, dialogInterface, i);
    }
}
