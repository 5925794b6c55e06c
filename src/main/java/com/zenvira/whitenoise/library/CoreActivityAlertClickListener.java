/*
 * A dialog click listener that stores a CoreActivity. Every click is forwarded, with its dialog
 * and button index, to CoreActivity.openProAppUrl.
 */
package com.zenvira.whitenoise.library;

import android.content.DialogInterface;

public final class CoreActivityAlertClickListener implements DialogInterface.OnClickListener {
    public final CoreActivity activity;

    public CoreActivityAlertClickListener(CoreActivity coreActivity) {
        this.activity = coreActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        CoreActivity.openProAppUrl(this.activity, dialogInterface, i);
    }
}
