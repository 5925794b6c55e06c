/*
 * Runnable that calls InputDialog.Builder.moveCursorToDefaultTextEnd with the builder and EditText
 * it was given, so the call happens whenever the Runnable is executed.
 */
package com.zenvira.library.views;

import android.widget.EditText;

public final class InputDialogUpdater implements Runnable {
    public final InputDialog.Builder builder;
    public final EditText editText;

    public InputDialogUpdater(InputDialog.Builder builder, EditText editText) {
        this.builder = builder;
        this.editText = editText;
    }

    @Override public final void run() {
        InputDialog.Builder.moveCursorToDefaultTextEnd(this.builder, this.editText);
    }
}
