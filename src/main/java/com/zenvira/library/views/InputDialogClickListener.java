/*
 * Dialog button listener that forwards every click to the static
 * InputDialog.Builder.sendInputText, together with the builder and EditText captured at
 * construction.
 */
package com.zenvira.library.views;

import android.content.DialogInterface;
import android.widget.EditText;

public final class InputDialogClickListener implements DialogInterface.OnClickListener {
    public final InputDialog.Builder builder;
    public final EditText editText;

    public InputDialogClickListener(InputDialog.Builder builder, EditText editText) {
        this.builder = builder;
        this.editText = editText;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The dialog and the which-button code are passed through unchanged.
        InputDialog.Builder.sendInputText(this.builder, this.editText, dialog, which);
    }
}
