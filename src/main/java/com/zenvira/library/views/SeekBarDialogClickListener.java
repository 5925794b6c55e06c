/*
 * Dialog button listener that sends each click, with its dialog and which-button code, to
 * SeekBarDialog.Builder.onButtonClicked for the builder captured at construction.
 */
package com.zenvira.library.views;

import android.content.DialogInterface;

public final class SeekBarDialogClickListener implements DialogInterface.OnClickListener {
    public final SeekBarDialog.Builder builder;

    public SeekBarDialogClickListener(SeekBarDialog.Builder builder) {
        this.builder = builder;
    }

    @Override public final void onClick(DialogInterface dialog, int which) {
        SeekBarDialog.Builder.onButtonClicked(this.builder, dialog, which);
    }
}
