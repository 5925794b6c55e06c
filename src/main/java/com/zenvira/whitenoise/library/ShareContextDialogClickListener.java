/*
 * A dialog click listener that stores a context. Every click is forwarded, with its dialog and
 * button index, to WhiteNoiseShare.openMarketStoreFromDialog.
 */
package com.zenvira.whitenoise.library;

import android.content.Context;
import android.content.DialogInterface;

public final class ShareContextDialogClickListener implements DialogInterface.OnClickListener {
    public final Context context;

    public ShareContextDialogClickListener(Context context) {
        this.context = context;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        WhiteNoiseShare.openMarketStoreFromDialog(this.context, dialogInterface, which);
    }
}
