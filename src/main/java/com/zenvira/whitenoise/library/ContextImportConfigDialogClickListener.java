/*
 * A dialog button listener that stores a context and an import config when it is built. On any
 * click, it passes both, with the dialog and the button index, to
 * CoreActivity.cancelImportArchive.
 */
package com.zenvira.whitenoise.library;

import android.content.Context;
import android.content.DialogInterface;

public final class ContextImportConfigDialogClickListener implements DialogInterface.OnClickListener {
    public final Context context;
    public final WhiteNoiseShare.ImportConfig config;

    public ContextImportConfigDialogClickListener(Context context, WhiteNoiseShare.ImportConfig importConfig) {
        this.context = context;
        this.config = importConfig;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        CoreActivity.cancelImportArchive(this.context, this.config, dialogInterface, i);
    }
}
