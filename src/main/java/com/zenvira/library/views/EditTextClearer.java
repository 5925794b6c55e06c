/*
 * Runnable that, when run, passes the EditText captured at construction to
 * InputDialog.Builder.focusInput, so the call waits for whatever runs it.
 */
package com.zenvira.library.views;

import android.widget.EditText;

public final class EditTextClearer implements Runnable {
    public final EditText editText;

    public EditTextClearer(EditText editText) {
        this.editText = editText;
    }

    @Override public final void run() {
        InputDialog.Builder.focusInput(this.editText);
    }
}
