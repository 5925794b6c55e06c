/*
 * A dialog click listener that stores a CoreActivity. Every click is forwarded, with the dialog
 * and the pressed button index, to CoreActivity.openProAppUrlFromDialog.
 */
package com.zenvira.whitenoise.library;

import android.content.DialogInterface;

public final class CoreActivityPromptClickListener implements DialogInterface.OnClickListener {
    public final CoreActivity activity;

    public CoreActivityPromptClickListener(CoreActivity coreActivity) {
        this.activity = coreActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        CoreActivity.openProAppUrlFromDialog(this.activity, dialogInterface, i);
    }
}
