/*
 * A dialog click listener that stores an activity. Every click is forwarded, with its dialog and
 * button index, to WhiteNoiseShare.openMarketAppFromUpdateDialog.
 */
package com.zenvira.whitenoise.library;

import android.app.Activity;
import android.content.DialogInterface;

public final class ShareDialogClickListener2 implements DialogInterface.OnClickListener {
    public final Activity activity;

    public ShareDialogClickListener2(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        WhiteNoiseShare.openMarketAppFromUpdateDialog(this.activity, dialog, which);
    }
}
