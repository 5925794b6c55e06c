/*
 * Turns a dialog dismissal into a call to MainActivityBase.dispatchRestrictionDismissed, passing
 * the stored activity and the dismissed dialog.
 */
package app.main;

import android.content.DialogInterface;

public final class DialogCancelDismissAction implements DialogInterface.OnDismissListener {
    public final MainActivityBase dialog;

    public DialogCancelDismissAction(MainActivityBase dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        MainActivityBase.dispatchRestrictionDismissed(dialog, dialogInterface);
    }
}
