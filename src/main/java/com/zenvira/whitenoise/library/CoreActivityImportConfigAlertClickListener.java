/*
 * A dialog click listener that stores a CoreActivity and one import config. On any click, it
 * passes both, with the dialog and the button index, to CoreActivity.resumeImport, so each button
 * tied to an import uses its own instance.
 */
package com.zenvira.whitenoise.library;

import android.content.DialogInterface;

public final class CoreActivityImportConfigAlertClickListener implements DialogInterface.OnClickListener {
    public final CoreActivity activity;
    public final WhiteNoiseShare.ImportConfig config;

    public CoreActivityImportConfigAlertClickListener(CoreActivity coreActivity, WhiteNoiseShare.ImportConfig importConfig) {
        this.activity = coreActivity;
        this.config = importConfig;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        CoreActivity.resumeImport(this.activity, this.config, dialogInterface, i);
    }
}
