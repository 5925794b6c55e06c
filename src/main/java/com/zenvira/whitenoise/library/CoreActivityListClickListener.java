/*
 * A dialog click listener that keeps a CoreActivity and a raw List, held by reference rather than
 * copied. Every click passes both, with the dialog and the button index, to
 * CoreActivity.confirmBatchImport.
 */
package com.zenvira.whitenoise.library;

import android.content.DialogInterface;

import java.util.List;

public final class CoreActivityListClickListener implements DialogInterface.OnClickListener {
    public final CoreActivity activity;
    public final List list;

    public CoreActivityListClickListener(CoreActivity coreActivity, List list) {
        this.activity = coreActivity;
        this.list = list;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        CoreActivity.confirmBatchImport(this.activity, this.list, dialogInterface, i);
    }
}
