/*
 * A dialog click listener that stores a CoreActivity. Every click is forwarded, with its dialog
 * and button index, to CoreActivity.openAppUpgradeUrl.
 */
package com.zenvira.whitenoise.library;

import android.content.DialogInterface;

public final class CoreActivityClickListener implements DialogInterface.OnClickListener {
    public final CoreActivity activity;

    public CoreActivityClickListener(CoreActivity coreActivity) {
        this.activity = coreActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        CoreActivity.openAppUpgradeUrl(this.activity, dialogInterface, i);
    }
}
