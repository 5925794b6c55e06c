/*
 * Keeps the Activity the share dialog was built for and, on a button click, hands it with the
 * dialog and button id to WhiteNoiseShare.openMarketAppFromShareDialog.
 */
package com.zenvira.whitenoise.library;

import android.app.Activity;
import android.content.DialogInterface;

public final class ShareDialogClickListener implements DialogInterface.OnClickListener{
    public final Activity activity;

    public ShareDialogClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id) {
        WhiteNoiseShare.openMarketAppFromShareDialog(this.activity, dialog, id);
    }
}
