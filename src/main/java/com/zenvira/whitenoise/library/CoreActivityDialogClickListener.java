/*
 * A dialog click listener that stores a CoreActivity. Every click is forwarded, with its dialog
 * and button index, to CoreActivity.openAppUrl.
 */
package com.zenvira.whitenoise.library;

import android.content.DialogInterface;

public final class CoreActivityDialogClickListener implements DialogInterface.OnClickListener {
    public final CoreActivity activity;

    public CoreActivityDialogClickListener(CoreActivity coreActivity) {
        this.activity = coreActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        CoreActivity.openAppUrl(this.activity, dialogInterface, i);
    }
}
