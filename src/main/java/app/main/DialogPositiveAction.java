/*
 * Forwards a dialog button click to MainActivityBase.dispatchRestrictionButton, passing the stored
 * activity, the dialog and the clicked button's identifier.
 */
package app.main;

import android.content.DialogInterface;

public final class DialogPositiveAction implements DialogInterface.OnClickListener {
    public final MainActivityBase dialog;

    public DialogPositiveAction(MainActivityBase dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        MainActivityBase.dispatchRestrictionButton(dialog, dialogInterface, which);
    }
}
