/*
 * A dialog click listener that stores a CoreActivity. It forwards every click, with the dialog and
 * the pressed button index, to CoreActivity.openFullAppUrl.
 */
package com.zenvira.whitenoise.library;

import android.content.DialogInterface;

public final class CoreActivityConfirmClickListener implements DialogInterface.OnClickListener {
    public final CoreActivity activity;

    public CoreActivityConfirmClickListener(CoreActivity coreActivity) {
        this.activity = coreActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        CoreActivity.openFullAppUrl(this.activity, dialogInterface, i);
    }
}
