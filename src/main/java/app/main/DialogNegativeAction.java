/*
 * Forwards a dialog button click to MainActivityBase.dispatchTimerButton, passing the stored
 * activity, the dialog and the clicked button's identifier.
 */
package app.main;

import android.content.DialogInterface;

public final class DialogNegativeAction implements DialogInterface.OnClickListener {
    public final MainActivityBase dialog;

    public DialogNegativeAction(MainActivityBase dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        MainActivityBase.dispatchTimerButton(dialog, dialogInterface, which);
    }
}
